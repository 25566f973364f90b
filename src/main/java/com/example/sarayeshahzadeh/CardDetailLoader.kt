/*
 * Fetches card details through APIServices and hands the response, along with every view the card
 * screen uses, to CardDetailUpdate. Any exception along that path ends in a snackbar asking the
 * user to retry later instead of propagating.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody

suspend fun loadCardDetail(
    service: APIServices,
    requestBody: RequestBody,
    app: app,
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
    try {
        // The suspend request runs in the caller's context, and only the processing below moves to
        // the IO dispatcher.
        val response = service.getCardDetailResponse(requestBody)
        withContext(Dispatchers.IO) {
            CardDetailUpdate(response, app, register, loading, requestForCard, addNewCard, authForCard, cardShow,
                cardSection, asset, wallet, transfer, witdrawItem, submitAuthForCard, assetBalance, showCardNumber,
                showTextMessage, cardUserName, cardViewText, plus, retryAgain)
        }
    }
    catch (e: Exception) {
        // Catches failures from both the request and CardDetailUpdate, so neither exception
        // reaches the caller.
        app.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
    }
}
