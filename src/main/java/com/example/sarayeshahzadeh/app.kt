/*
 * Runs the app's main screen: an activity whose card panel, service tiles and withdraw sheet
 * change with whether the user is registered and what the server reports about their card. On
 * create it reads the hasUser and phoneNumber extras. For a registered user it reads credentials
 * from a cached JSON file and posts them with a token to the backend on IO coroutines, for card
 * detail and for notifications, while a loading panel is shown. handleCardDetail turns a
 * card-detail reply into one of several view states. It also stores the card number, payment,
 * amount and request-button mode in activity fields that later click handlers read. Helpers format
 * numbers, convert ASCII digits to Persian digits and post snackbars and dialogs through
 * runOnUiThread, so background code can call them.
 */
package com.example.sarayeshahzadeh

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import ir.alirezaivaz.numberstoletters.PersianNumbersToLettersConverter
import java.io.File
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Updates the card section of the screen from the card detail response.
 */
fun handleCardDetail(
    app: app,
    httpResponse: Response<ResponseBody>,
    register: RelativeLayout,
    loading: RelativeLayout,
    requestForCard: Button,
    addNewCard: RelativeLayout,
    authForCard: RelativeLayout,
    cardShow: RelativeLayout,
    cardSection: RelativeLayout,
    asset: CardView,
    wallet: CardView,
    transfer: CardView,
    witdrawItem: CardView,
    submitAuthForCard: Button,
    assetBalance: TextView,
    showCardNumber: TextView,
    showTextMessage: TextView,
    cardUserName: TextView,
    cardViewText: TextView,
    plus: ImageView,
    retryAgain: RelativeLayout
) {
    // A reply outside the 2xx range skips parsing and goes to the else branch, which offers the
    // retry panel. A successful reply body is read once as a string, parsed into a JSON tree and
    // mapped by Gson onto getCardDetailResponse.
    if (httpResponse.isSuccessful) {
        val responseBody: ResponseBody? = httpResponse.body()
        val element = JsonParser.parseString(responseBody?.string())
        val response: getCardDetailResponse = Gson().fromJson(element, getCardDetailResponse::class.java)
        // status picks the top-level case: 1 shows the card panel (cardShow) and cardStatus picks
        // its variant, 2 shows cardSection and authStatus picks the request stage, and 3 only
        // shows the server message. Any other status, cardStatus or authStatus changes no view, so
        // whatever was visible before, such as the loading panel, stays on screen.
        if (response.status == 1) {
            if (response.cardStatus == 0) {
                // The mask adds four asterisks to the received digits before grouping. A 12-digit
                // value such as 111122223333 becomes ۱۱۱۱ ۲۲۲۲ ۳۳۳۳ **** after the Persian-digit
                // conversion and spacing.
                val cardNumberMask: String = app.insertSpaceEveryFourCharacters(
                    app.EnumToPnum(response.cardNumber) + "****"
                )
                // cardStatus 0 shows the card panel and authForCard with submitAuthForCard
                // enabled, and disables every service tile and the add and request controls, so
                // the auth submission is the only action left. showTextMessage gets the server
                // message, but its visibility is not set in this branch.
                app.runOnUiThread{
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.GONE)
                    addNewCard.setVisibility(View.GONE)
                    authForCard.setVisibility(View.VISIBLE)
                    cardShow.setVisibility(View.VISIBLE)
                    cardSection.setVisibility(View.GONE)
                    requestForCard.setClickable(false)
                    requestForCard.setEnabled(false)
                    addNewCard.setClickable(false)
                    addNewCard.setEnabled(false)
                    asset.setClickable(false)
                    asset.setEnabled(false)
                    wallet.setClickable(false)
                    wallet.setEnabled(false)
                    transfer.setClickable(false)
                    transfer.setEnabled(false)
                    witdrawItem.setClickable(false)
                    witdrawItem.setEnabled(false)
                    submitAuthForCard.setEnabled(true)
                    submitAuthForCard.setClickable(true)
                    submitAuthForCard.setVisibility(View.VISIBLE)
                    assetBalance.setVisibility(View.GONE)
                    showCardNumber.setVisibility(View.VISIBLE)
                    showCardNumber.setText(cardNumberMask)
                    showTextMessage.setText(response.message)
                }
                // In this state the global gets the raw number and cardNumberGlobalNotSpace is
                // not set. States 1 and 2 store the spaced number in the global and the raw
                // number separately.
                app.cardNumberGlobal = response.cardNumber
            }else if (response.cardStatus == 1){
                // cardStatus 1 is the only branch that enables the asset, wallet, transfer and
                // withdraw tiles and shows the balance and the card holder name.
                val cardNumberMask: String = app.insertSpaceEveryFourCharacters(app.EnumToPnum(response.cardNumber))
                app.runOnUiThread{
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.GONE)
                    addNewCard.setVisibility(View.GONE)
                    cardSection.setVisibility(View.GONE)
                    cardShow.setVisibility(View.VISIBLE)
                    submitAuthForCard.setVisibility(View.GONE)
                    showTextMessage.setVisibility(View.GONE)
                    authForCard.setVisibility(View.GONE)
                    requestForCard.setClickable(true)
                    requestForCard.setEnabled(true)
                    addNewCard.setClickable(true)
                    addNewCard.setEnabled(true)
                    asset.setClickable(true)
                    asset.setEnabled(true)
                    wallet.setClickable(true)
                    wallet.setEnabled(true)
                    transfer.setClickable(true)
                    transfer.setEnabled(true)
                    witdrawItem.setClickable(true)
                    witdrawItem.setEnabled(true)
                    submitAuthForCard.setEnabled(false)
                    submitAuthForCard.setClickable(false)
                    submitAuthForCard.setVisibility(View.GONE)
                    assetBalance.setVisibility(View.VISIBLE)
                    showCardNumber.setVisibility(View.VISIBLE)
                    cardUserName.setText(response.cardName)
                    // The balance is divided by 10 with integer division in rialToFunction,
                    // grouped by formatPrice and then given Persian digits. A balance of 1234567
                    // gives 123456, shown as ۱۲۳,۴۵۶ in a locale that groups with commas.
                    assetBalance.setText(
                        " موجودی : " +
                            app.EnumToPnum(app.formatPrice(app.rialToFunction(response.balance.toInt()).toDouble())) +
                            " تومان "
                    )
                    showCardNumber.setText(cardNumberMask)
                    showTextMessage.setText(response.message)
                }
                // goToAsset and goToTransferPage read cardNumberGlobalNotSpace, so those screens
                // receive the unspaced digits exactly as the server sent them.
                app.cardNumberGlobal = cardNumberMask
                app.cardNumberGlobalNotSpace = response.cardNumber
            }else if (response.cardStatus == 2) {
                val cardNumberMask: String =
                    app.insertSpaceEveryFourCharacters(app.EnumToPnum(response.cardNumber))
                // cardStatus 2 shows the card and authForCard as state 0 does, but hides
                // submitAuthForCard. The message is shown with no action available, and all tiles
                // stay disabled.
                app.runOnUiThread {
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.GONE)
                    addNewCard.setVisibility(View.GONE)
                    cardSection.setVisibility(View.GONE)
                    cardShow.setVisibility(View.VISIBLE)
                    submitAuthForCard.setVisibility(View.GONE)
                    showTextMessage.setVisibility(View.VISIBLE)
                    authForCard.setVisibility(View.VISIBLE)
                    requestForCard.setClickable(false)
                    requestForCard.setEnabled(false)
                    addNewCard.setClickable(false)
                    addNewCard.setEnabled(false)
                    asset.setClickable(false)
                    asset.setEnabled(false)
                    wallet.setClickable(false)
                    wallet.setEnabled(false)
                    transfer.setClickable(false)
                    transfer.setEnabled(false)
                    witdrawItem.setClickable(false)
                    witdrawItem.setEnabled(false)
                    assetBalance.setVisibility(View.GONE)
                    showCardNumber.setVisibility(View.VISIBLE)
                    showCardNumber.setText(cardNumberMask)
                    showTextMessage.setText(response.message)
                }
                app.cardNumberGlobal = cardNumberMask
                app.cardNumberGlobalNotSpace = response.cardNumber
            }
        }else if (response.status == 2) {
            // All four authStatus branches show cardSection with the request button visible and
            // hide cardShow. They differ in whether requestForCard is enabled, its style and text,
            // the cardViewText label and icon, and whether addNewCard is enabled.
            if (response.authStatus == 0){
                app.runOnUiThread{
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.VISIBLE)
                    addNewCard.setVisibility(View.VISIBLE)
                    cardSection.setVisibility(View.VISIBLE)
                    cardShow.setVisibility(View.GONE)
                    submitAuthForCard.setVisibility(View.GONE)
                    showTextMessage.setVisibility(View.GONE)
                    authForCard.setVisibility(View.GONE)
                    requestForCard.setClickable(false)
                    requestForCard.setEnabled(false)
                    // authStatus 1 is the one waiting stage that uses the filled style and keeps
                    // the button clickable. The other waiting stages, 0 and 2, use this disabled
                    // outlined look.
                    requestForCard.setBackgroundResource(R.drawable.button_outline)
                    requestForCard.setTextColor(Color.parseColor("#caab6b"))
                    cardViewText.setText("وضعیت کارت درخواستی شما در حال بررسی می باشد")
                    plus.setImageResource(R.drawable.card)
                    requestForCard.setText(response.message)
                    addNewCard.setClickable(false)
                    addNewCard.setEnabled(false)
                    asset.setClickable(false)
                    asset.setEnabled(false)
                    wallet.setClickable(false)
                    wallet.setEnabled(false)
                    transfer.setClickable(false)
                    transfer.setEnabled(false)
                    witdrawItem.setClickable(false)
                    witdrawItem.setEnabled(false)
                }
            } else if (response.authStatus == 1){
                app.runOnUiThread {
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.VISIBLE)
                    addNewCard.setVisibility(View.VISIBLE)
                    cardSection.setVisibility(View.VISIBLE)
                    cardShow.setVisibility(View.GONE)
                    submitAuthForCard.setVisibility(View.GONE)
                    showTextMessage.setVisibility(View.GONE)
                    authForCard.setVisibility(View.GONE)
                    requestForCard.setClickable(true)
                    requestForCard.setEnabled(true)
                    requestForCard.setBackgroundResource(R.drawable.button_fill)
                    requestForCard.setTextColor(Color.parseColor("black"))
                    cardViewText.setText("وضعیت کارت درخواستی شما در انتظار پرداخت شما می باشد")
                    plus.setImageResource(R.drawable.card)
                    requestForCard.setText(response.message)
                    addNewCard.setClickable(false)
                    addNewCard.setEnabled(false)
                    asset.setClickable(false)
                    asset.setEnabled(false)
                    wallet.setClickable(false)
                    wallet.setEnabled(false)
                    transfer.setClickable(false)
                    transfer.setEnabled(false)
                    witdrawItem.setClickable(false)
                    witdrawItem.setEnabled(false)
                }
                // Mode 1 makes a requestForCard click open the payment-method sheet instead of the
                // request page. payment and amount are kept for openOnlinePayment and
                // goToReciptPage. authStatus 0 and 2 leave all three fields at their earlier
                // values.
                app.requestForCardButtenStatus = 1
                app.payment = response.payment
                app.amount = response.amount
            }else if (response.authStatus == 2) {
                app.runOnUiThread{
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.VISIBLE)
                    addNewCard.setVisibility(View.VISIBLE)
                    cardSection.setVisibility(View.VISIBLE)
                    cardShow.setVisibility(View.GONE)
                    submitAuthForCard.setVisibility(View.GONE)
                    showTextMessage.setVisibility(View.GONE)
                    authForCard.setVisibility(View.GONE)
                    requestForCard.setClickable(false)
                    requestForCard.setEnabled(false)
                    requestForCard.setBackgroundResource(R.drawable.button_outline)
                    requestForCard.setTextColor(Color.parseColor("#caab6b"))
                    cardViewText.setText("وضعیت کارت درخواستی شما در انتظار تایید پرداخت شما می باشد")
                    plus.setImageResource(R.drawable.card)
                    requestForCard.setText(response.message)
                    addNewCard.setClickable(false)
                    addNewCard.setEnabled(false)
                    asset.setClickable(false)
                    asset.setEnabled(false)
                    wallet.setClickable(false)
                    wallet.setEnabled(false)
                    transfer.setClickable(false)
                    transfer.setEnabled(false)
                    witdrawItem.setClickable(false)
                    witdrawItem.setEnabled(false)
                }
            }else if (response.authStatus == -1) {
                // authStatus -1 enables both requestForCard and addNewCard and switches the icon
                // to the add drawable. Resetting the mode to 0 makes the request button open the
                // card request page again.
                app.runOnUiThread(){
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.VISIBLE)
                    addNewCard.setVisibility(View.VISIBLE)
                    cardSection.setVisibility(View.VISIBLE)
                    cardShow.setVisibility(View.GONE)
                    submitAuthForCard.setVisibility(View.GONE)
                    showTextMessage.setVisibility(View.GONE)
                    authForCard.setVisibility(View.GONE)
                    requestForCard.setClickable(true)
                    requestForCard.setEnabled(true)
                    requestForCard.setBackgroundResource(R.drawable.button_outline)
                    requestForCard.setTextColor(Color.parseColor("#caab6b"))
                    cardViewText.setText("افزودن کارت جدید")
                    plus.setImageResource(R.drawable.add)
                    requestForCard.setText(response.message)
                    addNewCard.setClickable(true)
                    addNewCard.setEnabled(true)
                    asset.setClickable(false)
                    asset.setEnabled(false)
                    wallet.setClickable(false)
                    wallet.setEnabled(false)
                    transfer.setClickable(false)
                    transfer.setEnabled(false)
                    witdrawItem.setClickable(false)
                    witdrawItem.setEnabled(false)
                }
                app.requestForCardButtenStatus = 0
            }
        } else if (response.status == 3){
            // status 3 only reports the message and changes no view, so a loading panel shown
            // beforehand stays.
            app.showSnackBar(response.message)
        }
    } else {
        // On an HTTP failure every card panel is hidden and only retryAgain is shown. Its click
        // listener in onCreate repeats both requests.
        app.runOnUiThread{
            cardSection.setVisibility(View.GONE)
            cardShow.setVisibility(View.GONE)
            register.setVisibility(View.GONE)
            loading.setVisibility(View.GONE)
            retryAgain.setVisibility(View.VISIBLE)
        }
        app.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
    }
}

/**
 * The main activity. Its public fields carry state from handleCardDetail to the click handlers:
 * the card number in two forms, the request-button mode and the payment values. Network calls run
 * on new IO coroutine scopes, while coroutineScope on the main dispatcher is used only for the
 * back-press timer and is cancelled in onDestroy.
 */
@Suppress("DEPRECATION")
class app : AppCompatActivity() {


    /**
     * Holds the withdraw bottom sheet most recently built by showDialogOne; each call replaces it.
     */
    var dialog: BottomSheetDialog? = null
    private val PICK_CONTACT_REQUEST = 1
    /**
     * Taken from the launching intent and passed on unchanged to the register screen.
     */
    var phoneNumber: String? = null
    /**
     * True only during the two-second window after a first back press.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * 0 makes requestForCard open the request page and 1 opens the payment-method sheet; any other
     * value makes the click do nothing. handleCardDetail sets it for authStatus 1 and -1 only.
     */
    var requestForCardButtenStatus = 0
    private val PICK_CONTACT = 1
    /**
     * Filled from an authStatus 1 reply and 0 until one arrives; both are passed as strings to the
     * payment screens.
     */
    var payment = 0
    var amount = 0
    var cardNumberGlobal: String? = null
    var cardNumberGlobalNotSpace: String? = null
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Assigned in onCreate before getNotifications runs. That method hides both views first, so
     * calling it before they are assigned would throw UninitializedPropertyAccessException.
     */
    lateinit var counterPlace: RelativeLayout
    lateinit var counterNumber: TextView
    lateinit var cardUserName: TextView
    /**
     * Compared with the literal text "true". Null or any other value is treated as an unregistered
     * user everywhere in this class.
     */
    var hasUser: String? = null

    companion object {
        /**
         * The loading state that onCreate and the retry button set: only loading is shown.
         */
        fun updateLayouts(register: RelativeLayout, loading: RelativeLayout, addNewCard: RelativeLayout, authForCard: RelativeLayout, cardShow: RelativeLayout) {
            // Hides register, addNewCard, authForCard and cardShow, and shows loading. cardSection
            // and retryAgain are left as they are, unlike the inline loading blocks in onCreate
            // and the retry listener, which hide those two as well.
            for (layout in listOf(register, addNewCard, authForCard, cardShow)) layout.visibility = GONE
            loading.visibility = VISIBLE
        }
    }

    /**
     * Binds the views, chooses the first panel from hasUser and attaches the click handlers. For a
     * registered user both requests start before the loading state is set. Because onCreate runs
     * on the main thread, runOnUiThread applies that state at once, before any reply is handled.
     */
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        // Either extra may be absent, which leaves its field null.
        hasUser = intent.getStringExtra("hasUser")
        phoneNumber =  intent.getStringExtra("phoneNumber")
        val submitAuthForCard=findViewById<Button>(R.id.submitAuthForCard)
        val requestForCard=findViewById<Button>(R.id.request)
        val addNewCard=findViewById<RelativeLayout>(R.id.addNewCard)
        val withdraw=findViewById<CardView>(R.id.withdraw)
        val transfer=findViewById<CardView>(R.id.transfer)
        val wallet=findViewById<CardView>(R.id.wallet)
        val asset=findViewById<CardView>(R.id.asset)
        val bellincludedClicked=findViewById<RelativeLayout>(R.id.openNotifPage)
        val retryAgain=findViewById<RelativeLayout>(R.id.retryAgain)
        val registerCard=findViewById<RelativeLayout>(R.id.register)
        val loadingCard=findViewById<RelativeLayout>(R.id.loading)
        val specialServices=findViewById<CardView>(R.id.specialservices)
        val shop=findViewById<CardView>(R.id.shop)
        val cardSection=findViewById<RelativeLayout>(R.id.cardSection)
        val cardShow=findViewById<RelativeLayout>(R.id.cardShow)
        val charge=findViewById<CardView>(R.id.charge)
        val interent=findViewById<CardView>(R.id.internet)
        val bills=findViewById<CardView>(R.id.bill)
        counterPlace=findViewById(R.id.counterPlace)
        counterNumber=findViewById(R.id.counterNumber)


        if (hasUser == "true"){
            // send request to server to get card detail
            getCardDetail()

            // Notifications load alongside the card detail; neither request waits for the other.
            getNotifications()
            runOnUiThread {
                cardSection.visibility = GONE
                cardShow.visibility=GONE
                registerCard.visibility=GONE
                loadingCard.visibility=VISIBLE
                retryAgain.visibility=GONE
            }
        }else{
            // Unregistered user: only cardSection is shown, and the tile handlers below show an
            // error dialog instead of navigating.
            runOnUiThread {
                cardSection.visibility=VISIBLE
                cardShow.visibility=GONE
                registerCard.visibility=GONE
                loadingCard.visibility=GONE
                retryAgain.visibility=GONE
            }
        }

        // Retry repeats both requests and returns to the loading state; the next card-detail reply
        // decides which panel replaces it.
        retryAgain.setOnClickListener{
            getCardDetail()
            getNotifications()
            runOnUiThread {
                cardSection.visibility = GONE
                cardShow.visibility=GONE
                registerCard.visibility=GONE
                loadingCard.visibility=VISIBLE
                retryAgain.visibility=GONE
            }
        }

        registerCard.setOnClickListener {
            goToRegister()
        }

        // These five tiles have no screen yet and only show a fixed notice dialog, for registered
        // and unregistered users alike.
        specialServices.setOnClickListener {
            dialog("بزودی","سرویس ویژه بزودی فعال میگردد")
        }
        shop.setOnClickListener {
            dialog("بزودی","فروشگاه بزودی فعال میگردد")
        }
        charge.setOnClickListener {
            dialog("بزودی","خرید شارژ بزودی فعال میگردد")
        }
        interent.setOnClickListener {
            dialog("بزودی","خرید بسته اینترنت بزودی فعال میگردد")
        }
        bills.setOnClickListener {
            dialog("بزودی","پرداخت قبض بزودی فعال میگردد")
        }

        submitAuthForCard.setOnClickListener {
            if (hasUser == "true"){

            // In cardStatus 0, cardNumberGlobal holds the raw number. If no reply has set it yet,
            // toString() on null yields the text "null", and that text is what the next screen
            // receives.
            goToAuthAndComplateCardNumber(cardNumberGlobal.toString())
            }else{
                dialog("خطا","ابتدا ثبت نام کنید")
            }

        }


        asset.setOnClickListener {
            if (hasUser == "true"){

            // cardNumberGlobalNotSpace is set only in cardStatus 1 and 2. Before that, toString()
            // passes the text "null".
            goToAsset(cardNumberGlobalNotSpace.toString())
            }else{
                dialog("خطا","ابتدا ثبت نام کنید")
            }

        }

        wallet.setOnClickListener {
            if (hasUser == "true"){

            goToWallet()
            }else{
                dialog("خطا","ابتدا ثبت نام کنید")
            }

        }

        transfer.setOnClickListener {
            if (hasUser == "true"){

            goToTransferPage()
            }else{
                dialog("خطا","ابتدا ثبت نام کنید")
            }

        }

        withdraw.setOnClickListener {
            if (hasUser == "true"){

            // Withdraw opens the bottom sheet built in showDialogOne rather than a new screen.
            showDialogOne()
            }else{
                dialog("خطا","ابتدا ثبت نام کنید")
            }

        }


        addNewCard.setOnClickListener {
            if (hasUser == "true"){

              goToAddCard()
            }else{
                dialog("خطا","ابتدا ثبت نام کنید")
            }

        }


        // Unlike the other controls, this listener does not check hasUser. It follows
        // requestForCardButtenStatus, which starts at 0, so an unregistered user reaches the
        // request page.
        requestForCard.setOnClickListener{

            if (requestForCardButtenStatus==1){


               dialogForChoosePaymentMethod()

            }else if (requestForCardButtenStatus ==0) {

                goToRequestForCardPage()
            }
        }

        bellincludedClicked.setOnClickListener {
            if (hasUser == "true"){

                goToNotifications()
            }else{
                dialog("خطا","ابتدا ثبت نام کنید")
            }

        }

    }

    /**
     * Looks up every view the card states touch, builds the request body and hands both to
     * loadCardDetail on a new IO coroutine. The method returns before the network call finishes.
     */
    private fun getCardDetail() {

        val withdraw=findViewById<CardView>(R.id.withdraw)
        val transfer=findViewById<CardView>(R.id.transfer)
        val wallet=findViewById<CardView>(R.id.wallet)
        val asset=findViewById<CardView>(R.id.asset)
        val requestForCard=findViewById<Button>(R.id.request)
        val authForCard=findViewById<RelativeLayout>(R.id.authForCard)
        val addNewCard=findViewById<RelativeLayout>(R.id.addNewCard)
        val cardShow=findViewById<RelativeLayout>(R.id.cardShow)
        val showCardNumber=findViewById<TextView>(R.id.showCardNumber)
        val retryAgain=findViewById<RelativeLayout>(R.id.retryAgain)
        val cardView = findViewById<CardView>(R.id.addCard)
        val cardViewText=findViewById<TextView>(R.id.cardViewText)
        val plus = findViewById<ImageView>(R.id.plus)
        val submitAuthForCard = findViewById<Button>(R.id.submitAuthForCard)
        val showTextMessage=findViewById<TextView>(R.id.showTextMessage)
        val cardSection=findViewById<RelativeLayout>(R.id.cardSection)
        val assetBalance=findViewById<TextView>(R.id.assetBalance)
        val cardUserName = findViewById<TextView>(R.id.cardUserName)
        val  registerCard = findViewById<RelativeLayout>(R.id.register)
        val loadingCard = findViewById<RelativeLayout>(R.id.loading)
        var logindetail : loginDetail
        var uid : String ?
        var hash : String ?
        try {
            // Read from the file
            val file = File(this.cacheDir, "loginDetails.txt") // Update the file name and path as needed

            // Credentials come from loginDetails.txt in the cache directory, parsed as loginDetail
            // JSON. A missing file, unreadable content or any parse error shows the re-login
            // snackbar and leaves uid and hash null.
            if (file.exists()) {
                val content = file.readText()
                val gson = Gson()
                logindetail = gson.fromJson(content, loginDetail::class.java)
                hash = logindetail.hash
                uid = logindetail.uid
            } else {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                uid = null
                hash = null
            }

        }catch (e: Exception) {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                uid = null
                hash = null

            }
        // The token is read from tokenFile whether or not the credentials were found.
        val token = tokenFile.token
        // send request to server
        val retrofit = Retrofit.Builder()
            .baseUrl("https://backend.example/")
            .build()
        // A new Retrofit instance is built on every call. The body goes out as a raw RequestBody,
        // which Retrofit accepts without a converter factory.
        val usersServicess = retrofit.create(APIServices::class.java)
        val jsonObj = JSONObject()
        // A null hash or uid is written as the four-letter text "null", because toString() on a
        // null reference returns that string.
        jsonObj.put("hash",hash.toString())
        jsonObj.put("uid",uid.toString())
        jsonObj.put("token",token)
        val stringObj = jsonObj.toString()
        val jsonString = stringObj.toRequestBody("application/json".toMediaTypeOrNull())
        CoroutineScope(Dispatchers.IO).launch {

          loadCardDetail(usersServicess,jsonString,this@app,registerCard,loadingCard,requestForCard,addNewCard,authForCard,cardShow,cardSection,asset,wallet,
                transfer,withdraw,submitAuthForCard,assetBalance,showCardNumber,showTextMessage,cardUserName,cardViewText,plus,retryAgain)
        }


    }




    /**
     * Adds a space after every fourth character except the last, so there is never a trailing
     * space: 1234567890 becomes 1234 5678 90, and a 16-character input becomes four groups with
     * three spaces. An empty input returns an empty string.
     */
    fun insertSpaceEveryFourCharacters(input: String): String {
        val result = StringBuilder()
        val length = input.length

        for (index in 0 until length) {
            result.append(input[index])
            if ((index + 1) % 4 == 0 && index != input.length - 1) {
                result.append(' ')
            }
        }

        return result.toString()
    }




    /**
     * Replaces ASCII digits 0 to 9 with their Persian forms and copies every other character, so
     * commas, spaces and asterisks pass through: 12,500 becomes ۱۲,۵۰۰.
     */
    fun EnumToPnum(persianStr: String): String {
        var str = ""
        for (i in persianStr.indices) {
            str += when (persianStr[i]) {
                '0' -> '۰'
                '1' -> '۱'
                '2' -> '۲'
                '3' -> '۳'
                '4' -> '۴'
                '5' -> '۵'
                '6' -> '۶'
                '7' -> '۷'
                '8' -> '۸'
                '9' -> '۹'
                else -> persianStr[i]
            }
        }
        return str
    }




    /**
     * Uses the default-locale NumberFormat, so the grouping separator and any fraction digits
     * follow the device locale; in an English locale 12500.0 gives 12,500.
     */
    fun formatPrice(price: Double): String {
        val formatter = NumberFormat.getInstance()
        return formatter.format(price)
    }



    private fun goToAddCard() {
        val intent = Intent(this, addNewCard::class.java)
        startActivity(intent)
    }


    /**
     * The first press sets the flag, shows a toast and starts a two-second coroutine, and a second
     * press inside that window calls finishAffinity. When the delay ends, the coroutine moves the
     * task to the back and clears the flag.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finishAffinity() // Closes all activities in the app
        } else {
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

            coroutineScope.launch {
                delay(2000) // 2 seconds
                moveTaskToBack(false)
                doubleBackToExitPressedOnce = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling coroutineScope stops a pending back-press timer, so it cannot act on the
        // destroyed activity.
        coroutineScope.cancel() // Cancel all coroutines when the activity is destroyed
    }
    private fun goToAsset(cardNumber: String) {
        val intent = Intent(this, asset::class.java)
        // The asset screen receives the unspaced card number under the cardNumber extra.
        intent.putExtra("cardNumber",cardNumber)
        startActivity(intent)
    }
    private fun goToNotifications() {
        val intent = Intent(this, notifications::class.java)
        startActivity(intent)
    }


    private fun goToRegister() {
        val intent = Intent(this,register::class.java)
        intent.putExtra("phoneNumber",phoneNumber)
        startActivity(intent)
    }
    private fun goToRequestForCardPage() {
        val intent = Intent(this, requestForCreaditCard::class.java)
        startActivity(intent)
    }
    private fun goToTransferPage() {
        val intent = Intent(this, transferMoney::class.java)
        // cardNumberGlobalNotSpace may still be null here; it is put into the intent as is.
        intent.putExtra("cardNumber",cardNumberGlobalNotSpace)
        startActivity(intent)
    }
    private fun goToWallet() {
        val intent = Intent(this, wallet::class.java)
        startActivity(intent)}

    /**
     * The parameter shadows the field of the same name; the caller passes cardNumberGlobal already
     * converted to a string.
     */
    private fun goToAuthAndComplateCardNumber(cardNumberGlobal: String) {
        val intent = Intent(this, goToAuthAndComplateCardNumber::class.java)
        intent.putExtra("cardNumber",cardNumberGlobal)
        startActivity(intent)
    }





    /**
     * Drops every character that is not an ASCII digit, including commas and Persian digits. It
     * then groups from the right in threes by reversing, chunking and reversing again: 1234567
     * reverses to 7654321, chunks to 765,432,1 and reverses to 1,234,567. Input with no digits
     * gives an empty string.
     */
    fun formatNumber(input: String): String {
        val reversedInput = input.replace("[^0-9]".toRegex(), "").reversed()
        val formatted = reversedInput.chunked(3).joinToString(",").reversed()
        return formatted
    }

    /**
     * Removes the commas that formatNumber adds: 1,234,567 gives 1234567.
     */
    fun reverseFormatNumber(input: String): String {
        return input.replace(",", "")
    }


    /**
     * Builds the withdraw bottom sheet: an amount field formatted as the user types, with its
     * value spelled out in words, and a send button that checks all three fields before posting
     * through requestMoneyAndHandle. Every call creates a new sheet and new listeners.
     */
    private fun showDialogOne(){

        dialog = BottomSheetDialog(this) // or any other container class for your dialog

        // Inflate the layout of your dialog using the layout inflater
        dialog!!.setContentView(R.layout.dialog_withdraw)
        // Find the buttons in the inflated layout and set their click listeners
        val sendRequest = dialog!!.findViewById<Button>(R.id.setRequestForMoney)
        // get id of inputs
        val mobileNumberInput = dialog!!.findViewById<EditText>(R.id.mobileNumber)
        val amountInput = dialog!!.findViewById<EditText>(R.id.amount)
        val amountLetters = dialog!!.findViewById<TextView>(R.id.amountLetters)
        val descriptionInput = dialog!!.findViewById<EditText>(R.id.description)




        // findViewById on a dialog returns null when the id is not in the inflated layout, so each
        // control is used only after a null check.
        if (amountInput != null) {

            amountInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each change reformats the whole text. The listener is removed around setText,
                // because setText would otherwise call onTextChanged again and loop. Typing 12345
                // shows 12,345 with the cursor at the end.
                val formatted = formatNumber(s.toString())

                // Update the amount EditText without triggering the TextWatcher again
                amountInput.removeTextChangedListener(this)
                amountInput.setText(formatted)

                // Move the cursor to the end of input text
                amountInput.setSelection(formatted.length)

                amountInput.addTextChangedListener(this)

                // The words are built from the text with commas removed and written to
                // amountLetters, followed by the currency word.
                val converter = PersianNumbersToLettersConverter()
                val num = s.toString().replace(",","")
                val numLetter = converter.getParsedString(num)

                runOnUiThread {

                    // Use the cached reference instead of calling findViewById again
                    amountLetters?.setText("$numLetter تومان ")
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        }

          //Send Request
        if (sendRequest != null) {
            sendRequest.setOnClickListener {
                // Each flag is set true when its field passes, and all three must be true for the
                // request to go out. The button is disabled first, and any failing check enables
                // it again.
                var descriptionHasError = false
                var mobileNumberHasError = false
                var amountHasError = false

                runOnUiThread {
                    sendRequest.isClickable = false
                    sendRequest.isEnabled = false
                }

                // The description needs at least 3 characters. Each failing check shows its own
                // dialog, so two or three errors open two or three dialogs in a row.
                if (descriptionInput?.text?.length!! < 3) {
                    dialog("خطا","حتما توضیحات تراکنش را وارد کنید")
                    runOnUiThread {
                        sendRequest.isClickable = true
                        sendRequest.isEnabled = true
                    }
                    descriptionHasError = false
                }else{
                    descriptionHasError = true
                    runOnUiThread {
                        sendRequest.isClickable = false
                        sendRequest.isEnabled = false
                    }
                }

                // Only the length is checked: 11 or more characters pass, whatever they contain.
                if (mobileNumberInput?.text?.length!! < 11) {
                    dialog("خطا","شماره موبایل باید یازده رقم باشد")
                    runOnUiThread {
                        sendRequest.isClickable = true
                        sendRequest.isEnabled = true
                    }
                    mobileNumberHasError = false
                }else{
                    mobileNumberHasError = true
                    runOnUiThread {
                        sendRequest.isClickable = false
                        sendRequest.isEnabled = false
                    }
                }

                // The amount is counted without commas, so 1,000 (4 digits) passes and 999 fails.
                if (amountInput?.text.toString().replace(",", "").length < 4) {
                    // Display an error message to the user
                    dialog("خطا","مبلغ درخواستی را وارد کنید")
                    runOnUiThread {
                        sendRequest.isClickable = true
                        sendRequest.isEnabled = true
                    }
                    amountHasError = false
                }else{
                    amountHasError = true
                    runOnUiThread {
                        sendRequest.isClickable = false
                        sendRequest.isEnabled = false
                    }
                }

                // When all three checks pass, the button stays disabled and is handed to
                // requestMoneyAndHandle together with the request.
                if (descriptionHasError == true && mobileNumberHasError == true && amountHasError == true){
                    //send request to server
                    var logindetail : loginDetail
                    var uid : String ?
                    var hash : String ?
                    try {
                        // Read from the file
                        val file = File(this.cacheDir, "loginDetails.txt") // Update the file name and path as needed
                        // Same credential read as getCardDetail: a missing file or any exception
                        // shows the re-login snackbar, and the null values are then sent as the
                        // text "null".
                        if (file.exists()) {
                            val content = file.readText()
                            val gson = Gson()
                            logindetail = gson.fromJson(content, loginDetail::class.java)
                            hash = logindetail.hash
                            uid = logindetail.uid
                        } else {
                            showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                            uid = null
                            hash = null
                        }

                    }catch (e: Exception) {
                        showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                        uid = null
                        hash = null
                    }
                    val token = tokenFile.token



                    // send request to server
                    val retrofit = Retrofit.Builder()
                        .baseUrl("https://backend.example/")
                        .build()
                    val usersServicess = retrofit.create(APIServices::class.java)
                    val jsonObj = JSONObject()
                    jsonObj.put("hash",hash.toString())
                    jsonObj.put("uid",uid.toString())
                    jsonObj.put("mobileNumber",mobileNumberInput?.text.toString())
                    // The amount is sent without grouping commas; the mobile number and the
                    // description are sent as typed.
                    jsonObj.put("amount",amountInput?.text.toString().replace(",",""))
                    jsonObj.put("description",descriptionInput?.text.toString())
                    jsonObj.put("token",token)
                    val stringObj = jsonObj.toString()
                    val jsonString = stringObj.toRequestBody("application/json".toMediaTypeOrNull())
                    CoroutineScope(Dispatchers.IO).launch {

                        requestMoneyAndHandle(usersServicess,jsonString,this@app,sendRequest)

                    }
                    //end send request to server

                }else{
                    // This path runs when any check failed and enables the button again, as the
                    // failing check already did.
                    runOnUiThread {
                        sendRequest.isClickable = true
                        sendRequest.isEnabled =true
                    }
                }

            }
        }
        // show alert
        dialog!!.show()
    }

    /**
     * Offers two payment routes in a local bottom sheet that shadows the dialog field. Each choice
     * dismisses the sheet before starting its screen, and both screens get the payment value kept
     * from the last authStatus 1 reply.
     */
    @SuppressLint("MissingInflatedId", "CutPasteId")
    private fun dialogForChoosePaymentMethod(){
        val dialog = BottomSheetDialog(this)

        // inflate view
        dialog.setContentView(R.layout.payment_method)
        // end inflate view
        val online=dialog.findViewById<RelativeLayout>(R.id.online)
        val invoice=dialog.findViewById<RelativeLayout>(R.id.invoice)
        if (online != null) {
            online.setOnClickListener {

                dialog.dismiss()
                openOnlinePayment()
            }
        }

        if (invoice != null) {
            invoice.setOnClickListener {
                dialog.dismiss()
                goToReciptPage()
            }
        }

        //show dialog
        dialog.show()
    }


    /**
     * Posts a short snackbar on the activity's content view through runOnUiThread, so IO
     * coroutines and handleCardDetail can call it directly.
     */
    internal fun showSnackBar(message: String) {
        runOnUiThread {
            val snackBar = Snackbar.make(
                findViewById<View>(android.R.id.content),
                message,
                Snackbar.LENGTH_SHORT
            )

            snackBar.show()
        }
    }


    private fun goToReciptPage() {
        val intent = Intent(this@app, submitReciptPage::class.java)
        // amount and payment are sent as decimal strings; both are 0 if no authStatus 1 reply has
        // arrived.
        intent.putExtra("amount",amount.toString())
        intent.putExtra("payment",payment.toString())
        startActivity(intent)
    }

    private fun openOnlinePayment() {
        val intent = Intent(this@app, onlinePaymentForCard::class.java)
        // Only payment is passed to the online payment screen, not amount.
        intent.putExtra("payment",payment.toString())
        startActivity(intent)
    }



    /**
     * Hides the notification counter before the request, then sends the same hash, uid and token
     * body as getCardDetail to loadNotifications on a new IO coroutine. Nothing in this method
     * shows the counter again.
     */
    private fun getNotifications() {
        runOnUiThread {
            counterPlace.visibility=GONE
            counterNumber.visibility=GONE
        }
        var logindetail : loginDetail
        var uid : String ?
        var hash : String ?
        try {
            // Read from the file
            val file = File(this.cacheDir, "loginDetails.txt") // Update the file name and path as needed
            // A missing file or any exception while reading or parsing shows the re-login snackbar
            // and sends uid and hash as the text "null".
            if (file.exists()) {
                val content = file.readText()
                val gson = Gson()
                logindetail = gson.fromJson(content, loginDetail::class.java)
                hash = logindetail.hash
                uid = logindetail.uid
            } else {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                uid = null
                hash = null
            }

        }catch (e: Exception) {
            showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            uid = null
            hash = null
        }
        val token = tokenFile.token

        // send request to server
        val retrofit = Retrofit.Builder()
            .baseUrl("https://backend.example/")
            .build()
        val usersServicess = retrofit.create(APIServices::class.java)
        val jsonObj = JSONObject()
        jsonObj.put("hash",hash.toString())
        jsonObj.put("uid",uid.toString())
        jsonObj.put("token",token)
        val stringObj = jsonObj.toString()
        val jsonString = stringObj.toRequestBody("application/json".toMediaTypeOrNull())
        CoroutineScope(Dispatchers.IO).launch {

            loadNotifications(usersServicess,jsonString,this@app)

        }

    }

    /**
     * Integer division by 10 drops the last digit: 125009 gives 12500. Negative values truncate
     * toward zero, so -15 gives -1.
     */
    internal fun rialToFunction(amount:Int):String{
        val toman = amount/10
        val tomanString = toman.toString()
        return tomanString
    }

    /**
     * Builds and shows an alert with the given title and message and a single dismiss button. The
     * work is posted to the UI thread, so validation code and background coroutines can call it.
     */
    internal fun dialog(title:String,message:String){
        runOnUiThread{
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton("فهمیدم") { dialog, which ->
                dialog.dismiss()
            }

        val dialog = builder.create()
        dialog.show()
    }}



}
