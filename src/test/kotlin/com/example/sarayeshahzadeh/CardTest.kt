package com.example.sarayeshahzadeh

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Answers the gallery pick that [activity] started with a small image that its content resolver serves. */
fun pickFromGallery(activity: Activity) {
    shadowOf(activity).nextStartedActivity
    val pick = shadowOf(activity).nextStartedActivityForResult
    val image = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = Uri.parse("content://gallery.test/images/7")
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image.toByteArray()) }
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, android.content.Intent().setData(uri))
}

/** Opens the camera-or-gallery sheet from the photo card and picks from the gallery. */
fun choosePhoto(activity: Activity) {
    activity.click(R.id.identifyImage)
    (latestDialog() as BottomSheetDialog).findViewById<RelativeLayout>(R.id.rl_gallery)!!.performClick()
    pickFromGallery(activity)
}

@RunWith(RobolectricTestRunner::class)
class CardTest : ServerTest() {
    private val mobile = "09187654321"

    @Test
    fun cardRequestShowsThePolicyAndUploadsAddressAndPhoto() {
        signedUp(mobile)
        val screen = launch<requestForCreaditCard>()
        screen.click(R.id.policy)
        assertTrue(dialogMessage().startsWith("\nکارت به نام متقاضی"))
        val submit = screen.findViewById<Button>(R.id.submitRequest)
        assertFalse(submit.isEnabled)
        screen.findViewById<CheckBox>(R.id.checkBox).performClick()
        assertTrue(submit.isEnabled)
        submit.performClick()
        assertEquals("لطفا تصویر مدرک خود را انتخاب کنید", snackbarText(screen))
        screen.findViewById<EditText>(R.id.address).setText("تهران، خیابان ولیعصر")
        choosePhoto(screen)
        submit.performClick()
        assertEquals("true", started(screen, app::class.java).getStringExtra("hasUser"))
        assertEquals("تهران، خیابان ولیعصر", server.users.getValue(mobile).address)
        assertEquals("در حال بررسی", dashboard().text(R.id.request))
    }

    @Test
    fun onlinePaymentLoadsTheGatewayWhoseBridgeReturnsToTheApp() {
        signedUp(mobile)
        val payment = server.approveRequest(mobile, 300000)
        val gateway = launch<onlinePaymentForCard>("payment" to "$payment")
        val web = gateway.findViewById<WebView>(R.id.onlinePaymentForCard)
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("https://www.shop.example/api/v3/cardOnlinePayment/paid/$payment", url)
        assertTrue(get(url).contains("300000 تومان"))
        (shadowOf(web).getJavascriptInterface("Android") as MyJavaScriptInterface).changeActivity()
        assertEquals("true", started(gateway, app::class.java).getStringExtra("hasUser"))
        server.payCardFee(payment, "سارا کریمی")
        assertTrue(dashboard().text(R.id.showCardNumber).endsWith("****"))
    }

    @Test
    fun receiptShowsTheCardToPayAndUploadsThePickedReceipt() {
        signedUp(mobile)
        val payment = server.approveRequest(mobile, 250000)
        val screen = launch<submitReciptPage>("amount" to "250000", "payment" to "$payment")
        idleMainLooperUntil { screen.text(R.id.cardNumber).isNotEmpty() }
        assertEquals("6037 9975 1234 5678", screen.text(R.id.cardNumber))
        assertEquals("فروشگاه سرای شاهزاده", screen.text(R.id.cardNumberName))
        assertEquals("۲۵۰,۰۰۰ تومان ", screen.text(R.id.amount))
        screen.click(R.id.gallery)
        pickFromGallery(screen)
        screen.click(R.id.sendDocs)
        started(screen, app::class.java)
        assertEquals("وضعیت کارت درخواستی شما در انتظار تایید پرداخت شما می باشد", dashboard().text(R.id.cardViewText))
    }

    @Test
    fun addingACardShowsItsHolderAndUploadsItForReview() {
        signedUp(mobile)
        server.openCard("5022291012345678", "علی رضایی", 0)
        val screen = launch<addNewCard>()
        screen.findViewById<EditText>(R.id.cardNumberInput).setText("5022291012345678")
        assertEquals("5022 2910 1234 5678", screen.text(R.id.showCardNumber))
        idleMainLooperUntil { screen.text(R.id.cardName) == "علی رضایی" }
        choosePhoto(screen)
        screen.click(R.id.sendDocs)
        started(screen, app::class.java)
        assertEquals("کارت شما در حال بررسی است", dashboard().text(R.id.showTextMessage))
    }

    @Test
    fun issuedCardIsAuthenticatedWithItsFullNumberThenApproved() {
        signedUp(mobile)
        val number = server.issueCard(server.approveRequest(mobile, 250000), "سارا کریمی")
        val screen = launch<goToAuthAndComplateCardNumber>("cardNumber" to number.take(12))
        assertEquals(number.take(12).chunked(4).joinToString(" ") + " ****", screen.text(R.id.showCardNumber))
        screen.findViewById<EditText>(R.id.cardNumberInput).setText(number)
        choosePhoto(screen)
        screen.click(R.id.online)
        started(screen, app::class.java)
        assertEquals(2, server.users.getValue(mobile).card!!.status)
        server.approveCard(mobile)
        assertEquals("سارا کریمی", dashboard().text(R.id.cardUserName))
    }

    @Test
    fun unknownCardsAndRefusedUploadsLeaveTheButtonsUsable() {
        signedUp(mobile)
        val add = launch<addNewCard>()
        add.findViewById<EditText>(R.id.cardNumberInput).setText("1111222233334444")
        assertEquals("کارت یافت نشد", dialogMessage())
        server.issueCard(server.approveRequest(mobile, 250000), "سارا کریمی")
        val auth = launch<goToAuthAndComplateCardNumber>("cardNumber" to "636214480000")
        auth.findViewById<EditText>(R.id.cardNumberInput).setText("6362144800999999")
        choosePhoto(auth)
        val online = auth.findViewById<Button>(R.id.online)
        online.performClick()
        assertFalse(online.isEnabled)
        idleMainLooperUntil { online.isEnabled }
        assertEquals(0, server.users.getValue(mobile).card!!.status)
        val receipt = launch<submitReciptPage>("amount" to "250000", "payment" to "1")
        receipt.click(R.id.gallery)
        pickFromGallery(receipt)
        val send = receipt.findViewById<Button>(R.id.sendDocs)
        send.performClick()
        idleMainLooperUntil { send.isEnabled }
    }
}
