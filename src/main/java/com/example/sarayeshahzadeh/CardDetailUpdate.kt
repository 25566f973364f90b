/*
 * Turns a card detail reply into the dashboard's card section: constructing the class runs
 * handleCardDetail once, from init, with every view it was given. The companion functions each put
 * the section into one fixed state through two private helpers: setVisibility sets one visibility
 * on a list of views, and setEnabled sets both clickability and enabled state. The states need no
 * call order, because each one sets only the views it lists. Any view a state leaves out keeps
 * whatever an earlier state gave it.
 */
package com.example.sarayeshahzadeh

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Updates the card section from the card detail response; the work is handleCardDetail's. The
 * companion functions set the views they get to single states that handleCardDetail also sets.
 */
class CardDetailUpdate(
    response: Response<ResponseBody>,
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
    /**
     * The class keeps no fields, so constructing it is its whole use.
     */
    init {
        handleCardDetail(app, response, register, loading, requestForCard, addNewCard, authForCard, cardShow,
            cardSection, asset, wallet, transfer, witdrawItem, submitAuthForCard, assetBalance, showCardNumber,
            showTextMessage, cardUserName, cardViewText, plus, retryAgain)
    }

    companion object {
        /** The active card of cardStatus 1: the card shown, every item usable. */
        fun showCardState(register: RelativeLayout, loading: RelativeLayout, requestForCard: Button, addNewCard: RelativeLayout,
                          authForCard: RelativeLayout, assetBalance: TextView, plus: ImageView, cardShow: RelativeLayout,
                          submitAuthForCard: Button, showCardNumber: TextView, retryAgain: RelativeLayout,
                          response: getCardDetailResponse, asset: CardView, wallet: CardView, transfer: CardView,
                          witdrawItem: CardView) {
            setVisibility(View.GONE, register, loading, requestForCard, addNewCard, authForCard, submitAuthForCard, retryAgain)
            setVisibility(View.VISIBLE, cardShow, assetBalance, showCardNumber)
            // requestForCard and addNewCard are enabled even though they were hidden above, so a
            // later state that shows them again finds them usable.
            setEnabled(true, requestForCard, addNewCard, asset, wallet, transfer, witdrawItem)
            // submitAuthForCard is disabled as well as hidden, so it cannot take a click while
            // gone.
            setEnabled(false, submitAuthForCard)
        }

        /** The card-request section of status 2 with no request yet: the items need a card. */
        fun hideCardState(register: RelativeLayout, loading: RelativeLayout, requestForCard: Button, addNewCard: RelativeLayout,
                          authForCard: RelativeLayout, cardSection: RelativeLayout, submitAuthForCard: Button,
                          assetBalance: TextView, retryAgain: RelativeLayout, cardUserName: TextView, plus: ImageView,
                          response: getCardDetailResponse, asset: CardView, wallet: CardView, transfer: CardView,
                          witdrawItem: CardView) {
            // cardShow is not a parameter here, so whatever showCardState set on it stays as it
            // was.
            setVisibility(View.GONE, register, loading, authForCard, submitAuthForCard, retryAgain)
            setVisibility(View.VISIBLE, requestForCard, addNewCard, cardSection)
            setEnabled(true, requestForCard, addNewCard)
            // The four action cards are disabled but not hidden, so they stay on screen and reject
            // clicks.
            setEnabled(false, asset, wallet, transfer, witdrawItem)
        }

        /** The retry view of a failed reply. */
        fun resetCardState(register: RelativeLayout, loading: RelativeLayout, requestForCard: Button, addNewCard: RelativeLayout,
                           authForCard: RelativeLayout, cardSection: RelativeLayout, submitAuthForCard: Button,
                           assetBalance: TextView, retryAgain: RelativeLayout, cardUserName: TextView, plus: ImageView,
                           response: getCardDetailResponse, asset: CardView, wallet: CardView, transfer: CardView,
                           witdrawItem: CardView) {
            // Only visibility changes here; enabled flags from an earlier state are kept, and
            // retryAgain is the one view this state shows.
            setVisibility(View.GONE, cardSection, register, loading)
            retryAgain.visibility = View.VISIBLE
        }

        /**
         * Applies one View visibility constant to each view in turn; an empty vararg does nothing.
         */
        private fun setVisibility(visibility: Int, vararg views: View) {
            for (view in views) view.visibility = visibility
        }

        private fun setEnabled(enabled: Boolean, vararg views: View) {
            for (view in views) {
                // isClickable and isEnabled are separate flags, so both are set to keep them in
                // step.
                view.isClickable = enabled
                view.isEnabled = enabled
            }
        }
    }
}
