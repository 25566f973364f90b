/*
 * Robolectric tests of the dashboard activity app against the test server. They cover the
 * card-request and card states, a refused session, a failed reply, a guest, the notification
 * badge, the withdraw sheet, and the coming-soon cards with double back to exit. dashboard
 * launches app with hasUser "true" and waits until the loading view is gone, so every later check
 * sees the state built from the card detail reply. Tests change the server's user or card records,
 * then call dashboard again to get a fresh screen for each state.
 */
package com.example.sarayeshahzadeh

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The dashboard of a signed-in user, once its card detail has arrived. */
fun dashboard(): app {
    val dashboard = launch<app>("hasUser" to "true")
    // All three CardDetailUpdate states set loading to GONE, so waiting for it keeps a test from
    // reading a half-built screen.
    idleMainLooperUntil { dashboard.findViewById<View>(R.id.loading).visibility == View.GONE }
    return dashboard
}

/**
 * Only VISIBLE counts; INVISIBLE and GONE both give false.
 */
fun app.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class DashboardTest : ServerTest() {
    private val mobile = "09124445566"

    @Test
    fun cardRequestStatesFollowTheServer() {
        val user = signedUp(mobile)
        var screen = dashboard()
        // A new user with no request sees the request label, and both request and addNewCard lead
        // to their screens.
        assertEquals("درخواست کارت", screen.text(R.id.request))
        screen.click(R.id.request)
        started(screen, requestForCreaditCard::class.java)
        screen.click(R.id.addNewCard)
        started(screen, addNewCard::class.java)

        user.address = "تهران"
        user.requestStatus = 0
        screen = dashboard()
        // An address with requestStatus 0 is a pending request, so the button is disabled.
        assertFalse(screen.findViewById<Button>(R.id.request).isEnabled)
        assertEquals("در حال بررسی", screen.text(R.id.request))

        val payment = server.approveRequest(mobile, 250000)
        screen = dashboard()
        assertEquals("پرداخت هزینه صدور", screen.text(R.id.request))
        // After approval the button opens a sheet with online and invoice rows.
        screen.click(R.id.request)
        (latestDialog() as BottomSheetDialog).findViewById<RelativeLayout>(R.id.online)!!.performClick()
        assertEquals("$payment", started(screen, onlinePaymentForCard::class.java).getStringExtra("payment"))
        screen.click(R.id.request)
        (latestDialog() as BottomSheetDialog).findViewById<RelativeLayout>(R.id.invoice)!!.performClick()
        val receipt = started(screen, submitReciptPage::class.java)
        assertEquals("250000", receipt.getStringExtra("amount"))
        // The online row passes only the payment id; the invoice row also passes the amount, both
        // as strings.
        assertEquals("$payment", receipt.getStringExtra("payment"))

        user.requestStatus = 2
        screen = dashboard()
        assertEquals("وضعیت کارت درخواستی شما در انتظار تایید پرداخت شما می باشد", screen.text(R.id.cardViewText))
        assertFalse(screen.findViewById<Button>(R.id.request).isEnabled)
    }

    @Test
    fun cardStatesFollowTheServer() {
        val user = signedUp(mobile)
        val number = server.issueCard(server.approveRequest(mobile, 250000), "سارا کریمی")
        var screen = dashboard()
        assertTrue(screen.visible(R.id.cardShow))
        assertTrue(screen.text(R.id.showCardNumber).endsWith("****"))
        screen.click(R.id.submitAuthForCard)
        // An issued card that is not yet authenticated shows its last group masked, and
        // submitAuthForCard passes on its first 12 digits.
        assertEquals(number.take(12), started(screen, goToAuthAndComplateCardNumber::class.java).getStringExtra("cardNumber"))

        user.card!!.status = 2
        screen = dashboard()
        assertEquals("کارت شما در حال بررسی است", screen.text(R.id.showTextMessage))
        // Card status 2 keeps wallet disabled.
        assertFalse(screen.findViewById<View>(R.id.wallet).isEnabled)

        server.approveCard(mobile)
        user.card!!.balance = 12345670
        screen = dashboard()
        // Each digit is mapped to its Persian digit by adding its value to '۰', so for example '5'
        // becomes '۵'.
        assertEquals(number.chunked(4).joinToString(" ").map { if (it.isDigit()) '۰' + (it - '0') else it }.joinToString(""), screen.text(R.id.showCardNumber))
        assertEquals("سارا کریمی", screen.text(R.id.cardUserName))
        // A stored balance of 12345670 shows as ۱,۲۳۴,۵۶۷, a tenth of it.
        assertEquals(" موجودی : ۱,۲۳۴,۵۶۷ تومان ", screen.text(R.id.assetBalance))
        assertTrue(screen.findViewById<View>(R.id.wallet).isEnabled)
    }

    @Test
    fun refusedSessionFailedReplyAndNoUser() {
        signedUp(mobile)
        server.users.getValue(mobile).sessions.clear()
        val refused = launch<app>("hasUser" to "true")
        // With the user's sessions cleared, the server refuses the stored login and the dashboard
        // shows the re-login snackbar.
        assertEquals("دوباره وارد شوید", snackbarText(refused))

        signedUp("09127778899")
        server.outOfService = true
        val failed = dashboard()
        // While the server is out of service the reply fails and retryAgain is shown.
        assertTrue(failed.visible(R.id.retryAgain))
        server.outOfService = false
        failed.click(R.id.retryAgain)
        // Clicking retryAgain fetches again, so the test waits for cardSection and the no-request
        // label.
        idleMainLooperUntil { failed.visible(R.id.cardSection) && failed.text(R.id.request) == "درخواست کارت" }

        val guest = launch<app>()
        assertTrue(guest.visible(R.id.cardSection))
        guest.click(R.id.wallet)
        // Without hasUser the dashboard treats the user as a guest: cardSection shows, and the
        // wallet card answers with a sign-up dialog.
        assertEquals("ابتدا ثبت نام کنید", dialogMessage())
    }

    @Test
    fun notificationBadgeCountsUnreadAndTheListMarksThemRead() {
        val user = signedUp(mobile)
        user.notifications += listOf("اول", "دوم").map { standin.StandInServer.Notification(it, "1403/1/2") }
        val screen = dashboard()
        idleMainLooperUntil { screen.visible(R.id.counterPlace) }
        // Two unread notifications give a badge of ۲, in Persian digits.
        assertEquals("۲", screen.text(R.id.counterNumber))
        screen.click(R.id.openNotifPage)
        val list = next(screen, notifications::class.java).findViewById<RecyclerView>(R.id.recyclerview)
        idleMainLooperUntil { list.adapter?.itemCount == 2 }
        // Robolectric does not lay out the list on its own, so measuring and laying it out creates
        // the child views.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // The notification added last is shown first.
        assertEquals("دوم", list.getChildAt(0).findViewById<TextView>(R.id.message).text.toString())
        val again = dashboard()
        // Opening the list marks the notifications read, so a fresh dashboard hides the badge.
        idleMainLooperUntil { !again.visible(R.id.counterPlace) }
        java.io.File(again.cacheDir, "loginDetails.txt").writeText("{")
        val corrupt = launch<notifications>()
        // A loginDetails.txt holding only "{" cannot be parsed, and the notifications screen
        // answers with the re-login snackbar.
        idleMainLooperUntil { snackbarText(corrupt) == "دوباره وارد شوید" }
    }

    @Test
    fun withdrawSheetSendsAValidRequest() {
        withActiveCard(mobile, 5_000_000)
        val screen = dashboard()
        screen.click(R.id.withdraw)
        val sheet = screen.dialog!!
        val amount = sheet.findViewById<EditText>(R.id.amount)!!
        amount.setText("250000")
        // The field regroups the typed 250000 as 250,000, and the letters view spells the amount
        // out.
        assertEquals("250,000", amount.text.toString())
        assertEquals("دویست و پنجاه هزار تومان ", sheet.findViewById<TextView>(R.id.amountLetters)!!.text.toString())
        sheet.findViewById<EditText>(R.id.mobileNumber)!!.setText("09350001122")
        sheet.findViewById<EditText>(R.id.description)!!.setText("هزینه سفر")
        sheet.findViewById<Button>(R.id.setRequestForMoney)!!.performClick()
        assertEquals("درخواست برداشت ثبت شد", dialogMessage())
        assertFalse(sheet.isShowing)
        // The request closes the sheet, and the server deducts ten times the typed amount:
        // 5,000,000 minus 2,500,000 leaves 2,500,000.
        assertEquals(2_500_000L, server.cards.values.single { it.owner != null }.balance)
    }

    @Test
    fun withdrawSheetRefusesEachBadFieldAndTooLittleMoney() {
        withActiveCard(mobile, 10_000)
        val screen = dashboard()
        screen.click(R.id.withdraw)
        val sheet = screen.dialog!!
        val send = sheet.findViewById<Button>(R.id.setRequestForMoney)!!
        val fields = mapOf(R.id.description to "هزینه", R.id.mobileNumber to "09350001122", R.id.amount to "5000")
        val messages = mapOf(R.id.description to "حتما توضیحات تراکنش را وارد کنید",
            R.id.mobileNumber to "شماره موبایل باید یازده رقم باشد", R.id.amount to "مبلغ درخواستی را وارد کنید")
        for ((bad, message) in messages) {
            // Every field gets a valid value except the one under test, which gets "12", so each
            // message belongs to one bad field.
            fields.forEach { (id, value) -> sheet.findViewById<EditText>(id)!!.setText(if (id == bad) "12" else value) }
            send.performClick()
            assertEquals(message, dialogMessage())
            latestDialog().dismiss()
            // The dialog is dismissed, and the button must be usable again before the next round.
            assertTrue(send.isEnabled)
        }
        fields.forEach { (id, value) -> sheet.findViewById<EditText>(id)!!.setText(value) }
        send.performClick()
        // With all fields valid, 5000 at the tenfold rate asks for 50,000 against a balance of
        // 10,000, so the balance message appears.
        idleMainLooperUntil { latestDialog().isShowing && dialogMessage() == "موجودی کارت کافی نیست" }
        assertTrue(send.isEnabled)
    }

    @Test
    fun comingSoonCardsAndDoubleBackToExit() {
        signedUp(mobile)
        val screen = dashboard()
        for ((id, message) in mapOf(R.id.specialservices to "سرویس ویژه بزودی فعال میگردد", R.id.shop to "فروشگاه بزودی فعال میگردد",
                R.id.charge to "خرید شارژ بزودی فعال میگردد", R.id.internet to "خرید بسته اینترنت بزودی فعال میگردد", R.id.bill to "پرداخت قبض بزودی فعال میگردد")) {
            screen.click(id)
            // Each of the five cards only shows its own coming-soon dialog.
            assertEquals(message, dialogMessage())
        }
        screen.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        // The first back press only shows a toast and keeps the activity; the second one finishes
        // it.
        assertTrue(screen.isFinishing)
    }
}
