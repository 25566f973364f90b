/*
 * Captures the views and card-detail response that CardDetailUpdate.resetCardState needs and
 * replays them in that fixed order when run, so the reset can be posted as a Runnable.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

class ResetCardStateRunnable(
    private val register: RelativeLayout,
    private val loading: RelativeLayout,
    private val requestForCard: Button,
    private val addNewCard: RelativeLayout,
    private val authForCard: RelativeLayout,
    private val cardSection: RelativeLayout,
    private val submitAuthForCard: Button,
    private val assetBalance: TextView,
    private val retryAgain: RelativeLayout,
    private val cardUserName: TextView,
    private val plus: ImageView,
    private val response: getCardDetailResponse,
    private val asset: CardView,
    private val wallet: CardView,
    private val transfer: CardView,
    private val witdrawItem: CardView
) : Runnable {
    /**
     * The parameter list matches HideCardStateRunnable exactly, and only the CardDetailUpdate
     * function called differs. Each run repeats the call with the same captured response.
     */
    override fun run() {
        CardDetailUpdate.resetCardState(register, loading, requestForCard, addNewCard, authForCard, cardSection,
            submitAuthForCard, assetBalance, retryAgain, cardUserName, plus, response, asset, wallet, transfer,
            witdrawItem)
    }
}
