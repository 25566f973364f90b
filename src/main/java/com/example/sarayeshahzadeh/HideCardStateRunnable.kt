/*
 * Captures the views and card-detail response that CardDetailUpdate.hideCardState needs and
 * replays them in that fixed argument order when run. This lets the hide step be handed to a
 * thread or handler as a Runnable.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

class HideCardStateRunnable(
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
     * The only state is the constructor values, so running it again repeats the same call with the
     * same captured response.
     */
    override fun run() {
        CardDetailUpdate.hideCardState(register, loading, requestForCard, addNewCard, authForCard, cardSection,
            submitAuthForCard, assetBalance, retryAgain, cardUserName, plus, response, asset, wallet, transfer,
            witdrawItem)
    }
}
