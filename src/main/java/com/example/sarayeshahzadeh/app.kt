package com.example.sarayeshahzadeh

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import retrofit2.Response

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
    // Only a 2xx reply reaches the parsing code. Any other code shows the retry view.
    if (httpResponse.isSuccessful) {
        val JsonOutput: ResponseBody? = httpResponse.body()
        // string() reads the whole body and closes it, so the body can be read only once.
        // Malformed JSON makes parseString throw, and nothing here catches it.
        val element = JsonParser.parseString(JsonOutput?.string())
        val response: getCardDetailResponse = Gson().fromJson(element, getCardDetailResponse::class.java)
        // Only status 1, 2 and 3 are handled. Any other status, or an unlisted cardStatus or
        // authStatus, changes nothing, so the loading view stays visible.
        if (response.status == 1) {
            if (response.cardStatus == 0) {
                // EnumToPnum runs before the "****" suffix is added, and spacing comes last. For
                // example, "123456789012" becomes "123456789012****" and then "1234 5678 9012
                // ****".
                val cardNumberMask: String = app.insertSpaceEveryFourCharacters(
                    app.EnumToPnum(response.cardNumber) + "****"
                )
                // View changes are posted to the UI thread, but the setters after each block run
                // on the calling thread and may finish before the views update.
                app.runOnUiThread{
                    register.setVisibility(View.GONE)
                    loading.setVisibility(View.GONE)
                    requestForCard.setVisibility(View.GONE)
                    addNewCard.setVisibility(View.GONE)
                    // cardStatus 0 shows the auth form with submitAuthForCard as the only enabled
                    // control. Every navigation item and the request and add buttons are disabled.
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
                // In this state the global gets the raw number and setCardNumberGlobalNotSpace is
                // not called. States 1 and 2 store the spaced number in the global and the raw
                // number separately.
                app.setCardNumberGlobal(response.cardNumber)
            }else if (response.cardStatus == 1){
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
                    // The balance is narrowed with toInt, passed through rialToFunction, then
                    // formatPrice, then EnumToPnum. Digit conversion therefore applies to the
                    // already formatted string, between the label and the unit.
                    assetBalance.setText(
                        " موجودی : " +
                            app.EnumToPnum(app.formatPrice(app.rialToFunction(response.balance.toInt()).toDouble())) +
                            " تومان "
                    )
                    showCardNumber.setText(cardNumberMask)
                    showTextMessage.setText(response.message)
                }
                app.setCardNumberGlobal(cardNumberMask)
                app.setCardNumberGlobalNotSpace(response.cardNumber)
            }else if (response.cardStatus == 2) {
                val cardNumberMask: String =
                    app.insertSpaceEveryFourCharacters(app.EnumToPnum(response.cardNumber))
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
                app.setCardNumberGlobal(cardNumberMask)
                app.setCardNumberGlobalNotSpace(response.cardNumber)
            }
        }else if (response.status == 2) {
            // authStatus 0 means the requested card is under review. The request button is drawn
            // as an outline and disabled.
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
                    // parseColor accepts the name "black" as well as hex strings like "#caab6b".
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
                // The payment and amount are kept for the payment step that the enabled request
                // button leads to. authStatus 0 and 2 leave these stored values and the button
                // status as they were.
                app.setRequestForCardButtenStatus(1)
                app.setPayment(response.payment)
                app.setAmount(response.amount)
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
                // A button status of 0 here pairs with 1 for the payment state.
                app.setRequestForCardButtenStatus(0)
            }
        } else if (response.status == 3){
            app.showSnackBar(response.message)
        }
    } else {
        // Both card sections are hidden so that only the retry view is left.
        app.runOnUiThread{
            cardSection.setVisibility(View.GONE)
            cardShow.setVisibility(View.GONE)
            register.setVisibility(View.GONE)
            loading.setVisibility(View.GONE)
            retryAgain.setVisibility(View.VISIBLE)
        }
        // The message asks the user to try again in a few minutes.
        app.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
    }
}
