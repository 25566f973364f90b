/*
 * Captures the views and card-detail response that CardDetailUpdate.showCardState needs and
 * replays them when run, so showing the card can be posted as a Runnable.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

class ShowCardStateRunnable(
    private val register: RelativeLayout,
    private val loading: RelativeLayout,
    private val requestForCard: Button,
    private val addNewCard: RelativeLayout,
    private val authForCard: RelativeLayout,
    private val assetBalance: TextView,
    private val plus: ImageView,
    private val cardShow: RelativeLayout,
    private val submitAuthForCard: Button,
    private val showCardNumber: TextView,
    private val retryAgain: RelativeLayout,
    private val response: getCardDetailResponse,
    private val asset: CardView,
    private val wallet: CardView,
    private val transfer: CardView,
    private val witdrawItem: CardView
) : Runnable {
    /**
     * Unlike the hide and reset runnables, this one passes cardShow and showCardNumber and omits
     * cardSection and cardUserName. Its argument order also differs, so it cannot reuse their
     * constructor call.
     */
    override fun run() {
        CardDetailUpdate.showCardState(register, loading, requestForCard, addNewCard, authForCard, assetBalance,
            plus, cardShow, submitAuthForCard, showCardNumber, retryAgain, response, asset, wallet, transfer,
            witdrawItem)
    }
}
