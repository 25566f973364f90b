/*
 * Drives the card statement, wallet and card-to-card transfer screens against the StandInServer,
 * checking both what the screens show and what the server then holds. Cards come from
 * withActiveCard, whose balance is in rial, while screens show toman, a tenth of it, in Persian
 * digits with grouping commas. Each test reaches a screen from the dashboard or by launch with
 * string extras, then follows the activity it starts with next, so an intent counts only once the
 * looper has run. pickToday drives the date sheet, and rows reads the statement list once it is
 * laid out.
 */
package com.example.sarayeshahzadeh

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Opens the date picker from the field and takes the date it starts at (today). */
fun pickToday(screen: asset, field: Int) {
    screen.click(field)
    // The cast fails if the latest dialog is not a bottom sheet, and first throws when no button
    // carries the confirm label, so a changed picker fails here rather than later.
    val picker = latestDialog() as BottomSheetDialog
    (picker.findViewById<View>(android.R.id.content) as android.view.ViewGroup).touchables.first { (it as? Button)?.text == "انتخاب" }.performClick()
    // Idling lets the picked date be written into the field before the caller reads it.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** The statement rows an assetList screen shows: amount, balance, date, time. */
fun rows(screen: assetList): List<List<String>> {
    val list = screen.findViewById<RecyclerView>(R.id.recyclerview)
    // The list is filled asynchronously and shown only once loaded, so reading earlier would give
    // no rows.
    idleMainLooperUntil { list.visibility == View.VISIBLE }
    // RecyclerView makes child views only during layout, so without this childCount stays zero;
    // the 2000-pixel height bounds how many rows get views, enough for the few rows these tests
    // expect.
    list.measure(0, 0); list.layout(0, 0, 1000, 2000)
    // Each row becomes its four texts in the order amount, balance, date, time.
    return (0 until list.childCount).map { row ->
        listOf(R.id.amount, R.id.total, R.id.date, R.id.time).map { list.getChildAt(row).findViewById<TextView>(it).text.toString() }
    }
}

@RunWith(RobolectricTestRunner::class)
class MoneyTest : ServerTest() {
    private val mobile = "09151230000"

    @Test
    fun statementListsTheCardsTransactionsOfThePickedDaysWithTheirOwnTime() {
        // 2,000,000 rial, which the screens show as 200,000 toman.
        val card = withActiveCard(mobile, 2_000_000)
        dashboard().click(R.id.asset)
        val screen = next(dashboard(), asset::class.java)
        // The account number is shown in groups of four digits separated by spaces.
        assertEquals(card.number.chunked(4).joinToString(" "), screen.text(R.id.accountNumber))
        screen.click(R.id.submit)
        // Submitting before any date is picked must start nothing.
        assertNull(shadowOf(screen).nextStartedActivity)
        pickToday(screen, R.id.fromDate)
        pickToday(screen, R.id.toDate)
        assertTrue(screen.text(R.id.fromDate).isNotEmpty())
        // fromDateForSend holds the date in the form sent to the server; it dates the transaction
        // below and, since both picks took today, is also the to-date passed on.
        val today = screen.text(R.id.fromDateForSend)
        // Dated today at 10:15:30: -500,000 rial with 1,500,000 rial left, expected as -50,000 and
        // 150,000 toman.
        card.transactions += StandInServer.Transaction(today, "101530", -500_000, 1_500_000)
        // Dated outside the picked day, so the statement must leave it out and show a single row.
        card.transactions += StandInServer.Transaction("000101", "090000", 2_000_000, 2_000_000)
        screen.click(R.id.submit)
        val list = next(screen, assetList::class.java)
        assertEquals(today, list.intent.getStringExtra("toDate"))
        // Shifts each character of today by its distance from '0' into the Persian digits, so '1'
        // becomes '۱'.
        val date = today.map { '۰' + (it - '0') }.joinToString("")
        // The time 101530 is shown as 10:15:30 with its digits left in ASCII, unlike the amount
        // and date columns.
        assertEquals(listOf(listOf("-۵۰,۰۰۰ تومان ", "۱۵۰,۰۰۰ تومان ", date, "10:15:30")), rows(list))
    }

    @Test
    fun walletShowsItsBalanceChargesThroughTheGatewayAndWithdrawsToTheCard() {
        // The card starts empty, so its balance after the withdrawal shows exactly what was paid
        // into it.
        val card = withActiveCard(mobile, 0)
        val user = server.users.getValue(mobile)
        val screen = launch<wallet>()
        val spinner = screen.findViewById<Spinner>(R.id.spinner)
        // The five amounts arrive asynchronously; nothing is chosen until one is selected, as the
        // next test shows.
        idleMainLooperUntil { spinner.count == 5 }
        assertEquals("۱۰۰,۰۰۰ تومان ", spinner.adapter.getItem(2))
        spinner.setSelection(2)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Paying opens chargeWallet with a charge id, whose WebView loads the server's payment
        // page for that id; the page gives the amount in plain digits.
        screen.click(R.id.paid)
        val gateway = next(screen, chargeWallet::class.java)
        val chargeId = gateway.intent.getStringExtra("chargeId")
        val url = shadowOf(gateway.findViewById<WebView>(R.id.onlinePaymentForCard)).lastLoadedUrl
        assertEquals("https://www.shop.example/api/v3/chargeWallet/$chargeId", url)
        assertTrue(get(url).contains("100000 تومان"))
        // Marks the charge paid on the server as the gateway page would, so the wallet then shows
        // 100,000 toman.
        server.payCharge(chargeId!!)
        // The first tap reveals the balance, which comes from the server, so the test waits for
        // it; the second tap hides it again behind six asterisks.
        screen.click(R.id.eyeIcon)
        idleMainLooperUntil { screen.text(R.id.amount) == "۱۰۰,۰۰۰ تومان " }
        screen.click(R.id.eyeIcon)
        assertEquals("******", screen.text(R.id.amount))
        spinner.setSelection(1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Withdrawing item 1 moves 50,000 toman: the wallet, kept in toman, drops from 100,000 to
        // 50,000, and the card, kept in rial, rises from 0 to 500,000.
        screen.click(R.id.witdraw)
        idleMainLooperUntil { snackbarText(screen) == "مبلغ به کارت شما واریز شد" }
        assertEquals(50_000L, user.wallet)
        assertEquals(500_000L, card.balance)
        screen.click(R.id.backToApp)
        // Leaving the wallet opens the dashboard as a signed-in user.
        assertEquals("true", started(screen, app::class.java).getStringExtra("hasUser"))
    }

    @Test
    fun walletRefusesThePromptAndMoreThanItHolds() {
        withActiveCard(mobile, 0)
        val screen = launch<wallet>()
        val spinner = screen.findViewById<Spinner>(R.id.spinner)
        idleMainLooperUntil { spinner.adapter.count == 5 }
        // No amount is selected yet, so paying is refused with a prompt to choose one.
        screen.click(R.id.paid)
        idleMainLooperUntil { snackbarText(screen) == "مبلغ شارژ را انتخاب کنید" }
        // Index 4 is more than the empty wallet holds, so the withdrawal is refused with an
        // insufficient-balance message.
        spinner.setSelection(4)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        screen.click(R.id.witdraw)
        idleMainLooperUntil { snackbarText(screen) == "موجودی کیف پول کافی نیست" }
    }

    @Test
    fun transferFindsTheHolderPaysThroughThePortAndShowsInBothStatements() {
        // Card numbers end with the owner's last six mobile digits, so the two users get different
        // cards; withActiveCard gives every card the same holder name.
        val recipient = withActiveCard("09160000001", 0)
        val recipientUser = server.users.getValue("09160000001")
        val card = withActiveCard(mobile, 1_000_000)
        val screen = launch<transferMoney>("cardNumber" to card.number)
        // Typing the recipient's number shows it grouped by four and looks up its holder's name on
        // the server.
        screen.findViewById<EditText>(R.id.cardNumberInput).setText(recipient.number)
        assertEquals(recipient.number.chunked(4).joinToString(" "), screen.text(R.id.showCardNumber))
        idleMainLooperUntil { screen.text(R.id.nameOfCard) == "نگار احمدی" }
        screen.findViewById<EditText>(R.id.amount).setText("30000")
        // The amount field regroups what is typed with commas and spells it out below in words.
        assertEquals("30,000", screen.text(R.id.amount))
        assertEquals("سی هزار تومان ", screen.text(R.id.amountLetters))
        screen.findViewById<EditText>(R.id.description).setText("قسط")
        screen.click(R.id.submit)
        val port = next(screen, transferPort::class.java)
        // payment identifies the transfer on the server; payTransfer below settles it as the port
        // page would.
        val payment = port.intent.getStringExtra("payment")!!
        val url = shadowOf(port.findViewById<WebView>(R.id.onlinePaymentForCard)).lastLoadedUrl
        assertEquals("https://www.shop.example/api/v3/transferPort/$payment", url)
        assertTrue(get(url).contains("30000 تومان"))
        server.payTransfer(payment)
        // single fails unless the transfer is the payer's only transaction; its date is the day
        // both statements then cover.
        val today = card.transactions.single().date
        // Each call launches a new statement screen, which reads whatever login is saved at that
        // moment.
        val statement = { of: StandInServer.Card -> launch<assetList>("cardNumber" to of.number, "fromDate" to today, "toDate" to today) }
        assertEquals("-۳۰,۰۰۰ تومان ", rows(statement(card)).single()[0])
        // The recipient's statement is fetched only after the saved login is switched to the
        // recipient.
        saveLogin(recipientUser)
        // The payer sees the amount as negative and the recipient sees it as positive.
        assertEquals("۳۰,۰۰۰ تومان ", rows(statement(recipient)).single()[0])
    }

    @Test
    fun transferRefusesTheOwnCardAmountsOutOfRangeAndEmptyFields() {
        val card = withActiveCard(mobile, 1_000_000)
        val screen = launch<transferMoney>("cardNumber" to card.number)
        val number = screen.findViewById<EditText>(R.id.cardNumberInput)
        // Entering one's own card number is refused at once in a dialog, before any submit.
        number.setText(card.number)
        assertEquals("به کارت خودتان نمی توانید انتقال وجه انجام دهید", dialogMessage())
        screen.findViewById<EditText>(R.id.description).setText("قسط")
        val amount = screen.findViewById<EditText>(R.id.amount)
        // 19999 is below the minimum; 50000001 is above the maximum, and 3000000000 is also past
        // the Int limit of 2,147,483,647, yet it must get the same message. After each refusal the
        // dialog is dismissed and submit must stay enabled.
        for ((typed, message) in listOf("19999" to "مبلغ انتقال وجه حداقل باید بیست هزار تومان باشد",
                "50000001" to "مبلغ انتقال وجه حداکثر باید پنجاه میلیون تومان باشد",
                "3000000000" to "مبلغ انتقال وجه حداکثر باید پنجاه میلیون تومان باشد")) {
            amount.setText(typed)
            screen.click(R.id.submit)
            assertEquals(message, dialogMessage())
            latestDialog().dismiss()
            assertTrue(screen.findViewById<View>(R.id.submit).isEnabled)
        }
        // With a valid amount, an empty card number is refused next with a snackbar, then an empty
        // description.
        amount.setText("20000")
        number.setText("")
        screen.click(R.id.submit)
        assertEquals("لطفا شماره کارت را وارد کنید", snackbarText(screen))
        // Any sixteen digits other than the payer's own card pass this check.
        number.setText("6037997512345678")
        screen.findViewById<EditText>(R.id.description).setText("")
        screen.click(R.id.submit)
        assertEquals("لطفا توضیحات را وارد کنید", snackbarText(screen))
        assertTrue(screen.findViewById<View>(R.id.submit).isEnabled)
    }
}
