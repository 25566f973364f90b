/*
 * Robolectric tests that drive the card screens against the server object inherited from
 * ServerTest. They cover requesting a card, paying or uploading a receipt for its fee, adding and
 * authenticating a card, refused or failed replies, and camera photos. Each test signs the user
 * up, launches a screen, works its views, and then checks what the server stored and what a
 * freshly loaded dashboard shows. pickFromGallery answers a gallery intent with an 8×8 PNG served
 * from a registered content URI. takePhoto answers a camera intent by writing a file at the
 * activity's own photo path.
 */
package com.example.sarayeshahzadeh

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Answers the gallery pick that [activity] started with a small image that its content resolver serves. */
fun pickFromGallery(activity: Activity) {
    shadowOf(activity).nextStartedActivity
    val pick = shadowOf(activity).nextStartedActivityForResult
    // The pick must carry the external images URI as its data, which ties it to the gallery.
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
    // An 8×8 bitmap compressed to PNG at quality 100 gives real image bytes the screen can decode.
    val image = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = Uri.parse("content://gallery.test/images/7")
    // The supplier builds a new stream on every open, so the screen can read the URI more than
    // once.
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image.toByteArray()) }
    // The result is RESULT_OK with the image URI as its data, the same shape as a gallery reply.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, android.content.Intent().setData(uri))
}

/** Opens the camera-or-gallery sheet from the photo card and picks from the gallery. */
fun choosePhoto(activity: Activity) {
    // The photo card opens a bottom sheet, and its gallery row starts the pick that
    // pickFromGallery then answers.
    activity.click(R.id.identifyImage)
    (latestDialog() as BottomSheetDialog).findViewById<RelativeLayout>(R.id.rl_gallery)!!.performClick()
    pickFromGallery(activity)
}

@RunWith(RobolectricTestRunner::class)
class CardTest : ServerTest() {
    /**
     * The server keys its users by this mobile number, as server.users.getValue(mobile) shows.
     */
    private val mobile = "09187654321"

    @Test
    fun cardRequestShowsThePolicyAndUploadsAddressAndPhoto() {
        signedUp(mobile)
        val screen = launch<requestForCreaditCard>()
        screen.click(R.id.policy)
        // The policy text begins with a newline, so the prefix check includes it.
        assertTrue(dialogMessage().startsWith("\nکارت به نام متقاضی"))
        val submit = screen.findViewById<Button>(R.id.submitRequest)
        // Submit stays disabled until the policy checkbox is ticked.
        assertFalse(submit.isEnabled)
        screen.findViewById<CheckBox>(R.id.checkBox).performClick()
        assertTrue(submit.isEnabled)
        val address = screen.findViewById<EditText>(R.id.address)
        address.setText("تهران، خیابان ولیعصر")
        submit.performClick()
        // The photo check comes first: an address with no photo gets the missing-document message.
        assertEquals("لطفا تصویر مدرک خود را انتخاب کنید", snackbarText(screen))
        address.setText("")
        choosePhoto(screen)
        submit.performClick()
        // With a photo chosen but an empty address, the second message is the one shown.
        assertEquals("لطفا نام خود را وارد کنید", snackbarText(screen))
        address.setText("تهران، خیابان ولیعصر")
        submit.performClick()
        // On success the screen returns to the dashboard with hasUser "true". The request button
        // then shows the label DashboardTest expects for requestStatus 0.
        assertEquals("true", started(screen, app::class.java).getStringExtra("hasUser"))
        assertEquals("تهران، خیابان ولیعصر", server.users.getValue(mobile).address)
        assertEquals("در حال بررسی", dashboard().text(R.id.request))
    }

    @Test
    fun onlinePaymentLoadsTheGatewayWhoseBridgeReturnsToTheApp() {
        signedUp(mobile)
        // approveRequest returns the payment id, which the gateway screen receives as its payment
        // extra.
        val payment = server.approveRequest(mobile, 300000)
        val gateway = launch<onlinePaymentForCard>("payment" to "$payment")
        val web = gateway.findViewById<WebView>(R.id.onlinePaymentForCard)
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("https://www.shop.example/api/v3/cardOnlinePayment/paid/$payment", url)
        // get fetches the loaded page from the test server, and the page must name the 300000 fee.
        assertTrue(get(url).contains("300000 تومان"))
        (shadowOf(web).getJavascriptInterface("Android") as MyJavaScriptInterface).changeActivity()
        assertEquals("true", started(gateway, app::class.java).getStringExtra("hasUser"))
        server.payCardFee(payment, "سارا کریمی")
        // Once the fee is recorded as paid, the dashboard shows a card number whose last group is
        // masked.
        assertTrue(dashboard().text(R.id.showCardNumber).endsWith("****"))
    }

    @Test
    fun receiptShowsTheCardToPayAndUploadsThePickedReceipt() {
        signedUp(mobile)
        val payment = server.approveRequest(mobile, 250000)
        val screen = launch<submitReciptPage>("amount" to "250000", "payment" to "$payment")
        // The card number arrives from the server, so the test idles the main looper until the
        // field is filled.
        idleMainLooperUntil { screen.text(R.id.cardNumber).isNotEmpty() }
        assertEquals("6037 9975 1234 5678", screen.text(R.id.cardNumber))
        assertEquals("فروشگاه سرای شاهزاده", screen.text(R.id.cardNumberName))
        // The amount extra 250000 is shown grouped with a comma, in Persian digits, and with a
        // trailing space.
        assertEquals("۲۵۰,۰۰۰ تومان ", screen.text(R.id.amount))
        screen.click(R.id.gallery)
        pickFromGallery(screen)
        screen.click(R.id.sendDocs)
        started(screen, app::class.java)
        // After sending, the dashboard shows the same text that DashboardTest expects for
        // requestStatus 2.
        assertEquals("وضعیت کارت درخواستی شما در انتظار تایید پرداخت شما می باشد", dashboard().text(R.id.cardViewText))
    }

    @Test
    fun addingACardShowsItsHolderAndUploadsItForReview() {
        signedUp(mobile)
        server.openCard("5022291012345678", "علی رضایی", 0)
        val screen = launch<addNewCard>()
        screen.findViewById<EditText>(R.id.cardNumberInput).setText("5022291012345678")
        // The 16 typed digits are shown in groups of four, which makes 19 characters with the
        // spaces.
        assertEquals("5022 2910 1234 5678", screen.text(R.id.showCardNumber))
        // The holder name comes from a server lookup, so the test waits until it appears.
        idleMainLooperUntil { screen.text(R.id.cardName) == "علی رضایی" }
        choosePhoto(screen)
        screen.click(R.id.sendDocs)
        started(screen, app::class.java)
        // The dashboard shows the message that DashboardTest expects for a card of status 2.
        assertEquals("کارت شما در حال بررسی است", dashboard().text(R.id.showTextMessage))
    }

    @Test
    fun issuedCardIsAuthenticatedWithItsFullNumberThenApproved() {
        signedUp(mobile)
        val number = server.issueCard(server.approveRequest(mobile, 250000), "سارا کریمی")
        // The screen gets only the first 12 digits and shows them in groups of four, followed by
        // four asterisks for the hidden group.
        val screen = launch<goToAuthAndComplateCardNumber>("cardNumber" to number.take(12))
        assertEquals(number.take(12).chunked(4).joinToString(" ") + " ****", screen.text(R.id.showCardNumber))
        screen.findViewById<EditText>(R.id.cardNumberInput).setText(number)
        choosePhoto(screen)
        screen.click(R.id.online)
        started(screen, app::class.java)
        // Sending moves the card to status 2 on the server; after approval, the holder name shows
        // on the dashboard.
        assertEquals(2, server.users.getValue(mobile).card!!.status)
        server.approveCard(mobile)
        assertEquals("سارا کریمی", dashboard().text(R.id.cardUserName))
    }

    @Test
    fun unknownCardsAndRefusedUploadsLeaveTheButtonsUsable() {
        signedUp(mobile)
        val add = launch<addNewCard>()
        add.click(R.id.sendDocs)
        // Sending with nothing filled in leaves the button enabled.
        assertTrue(add.findViewById<Button>(R.id.sendDocs).isEnabled)
        add.findViewById<EditText>(R.id.cardNumberInput).setText("1111222233334444")
        // An unknown card number is reported in a dialog, not a snackbar.
        assertEquals("کارت یافت نشد", dialogMessage())
        server.issueCard(server.approveRequest(mobile, 250000), "سارا کریمی")
        val auth = launch<goToAuthAndComplateCardNumber>("cardNumber" to "636214480000")
        auth.findViewById<EditText>(R.id.cardNumberInput).setText("6362144800999999")
        val online = auth.findViewById<Button>(R.id.online)
        online.performClick()
        // With no photo chosen, clicking changes nothing and the button stays enabled.
        assertTrue(online.isEnabled)
        choosePhoto(auth)
        online.performClick()
        // With a photo chosen, the button disables while the upload runs. It enables again after
        // the server refuses, and the card's status stays 0.
        assertFalse(online.isEnabled)
        idleMainLooperUntil { online.isEnabled }
        assertEquals(0, server.users.getValue(mobile).card!!.status)
        // Payment id 1 is used with no receipt picked at first; sending then leaves the button
        // enabled.
        val receipt = launch<submitReciptPage>("amount" to "250000", "payment" to "1")
        val send = receipt.findViewById<Button>(R.id.sendDocs)
        send.performClick()
        assertTrue(send.isEnabled)
        receipt.click(R.id.gallery)
        pickFromGallery(receipt)
        send.performClick()
        // With a receipt picked, the button disables until the reply and is enabled again
        // afterwards.
        idleMainLooperUntil { send.isEnabled }
    }

    @Test
    fun anUnreachableServerAsksToRetry() {
        signedUp(mobile)
        val request = launch<requestForCreaditCard>()
        val add = launch<addNewCard>()
        // Both screens are launched before the server stops, so only the requests made after this
        // point fail.
        server.stop()
        request.click(R.id.policy)
        assertEquals("دقایقی دیگر مجدد تلاش کنید", snackbarText(request))
        add.findViewById<EditText>(R.id.cardNumberInput).setText("5022291012345678")
        // The card lookup reports the failure in a dialog, while the policy request reports it in
        // a snackbar.
        assertEquals("دقایقی دیگر مجدد تلاش کنید", dialogMessage())
    }

    /** With the camera allowed, each photo card opens the camera, and the photo is sent as it is shown: upright. */
    @Test
    fun grantedCameraTakesAPhotoThatIsSentUpright() {
        signedUp(mobile)
        // Granting CAMERA and registering an activity for ACTION_IMAGE_CAPTURE lets the screen
        // find a camera, so the sheet's new-photo row starts it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.test"; name = "Camera" } })
        val auth = launch<goToAuthAndComplateCardNumber>("cardNumber" to "636214480000")
        auth.click(R.id.identifyImage)
        (latestDialog() as BottomSheetDialog).findViewById<RelativeLayout>(R.id.rl_new_photo)!!.performClick()
        // currentPhotoPath is where the screen expects the camera to write, and takePhoto writes
        // there.
        takePhoto(auth, auth.currentPhotoPath!!)
        // The sent bytes must equal the shown bitmap compressed as JPEG at quality 100, so what is
        // sent matches the rotated image on screen.
        assertArrayEquals(jpeg(auth.imageShow), auth.imageData)
        val receipt = launch<submitReciptPage>("amount" to "250000", "payment" to "1")
        // The receipt screen has its own camera button, with no sheet in between.
        receipt.click(R.id.camera)
        takePhoto(receipt, receipt.currentPhotoPath!!)
        assertArrayEquals(jpeg(receipt.imageShow), receipt.imageData)
    }

    /** Answers the camera that [activity] started with a landscape photo whose EXIF says to turn it upright. */
    private fun takePhoto(activity: Activity, path: String) {
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // A 16×8 landscape image; with the rotate-90 tag, the upright picture is 8×16.
        val photo = java.awt.image.BufferedImage(16, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(photo, "jpg", java.io.File(path))
        // The orientation tag is added to the written file through ExifInterface, and
        // saveAttributes rewrites the file with it.
        ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        // The camera reply carries an empty intent, so the photo can be found only through the
        // path.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Compresses the bitmap an ImageView shows to JPEG at quality 100 for comparison with
     * imageData. The cast throws if the drawable is not a BitmapDrawable.
     */
    private fun jpeg(shown: ImageView) = ByteArrayOutputStream().also {
        (shown.drawable as BitmapDrawable).bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
    }.toByteArray()
}
