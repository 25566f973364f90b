/*
 * Settles a money request from its HTTP response. A status of "true" dismisses the dialog. Any
 * other status, or an HTTP failure, re-enables the request button on the UI thread so the user can
 * send again. Every path ends with a snackbar.
 */
package com.example.sarayeshahzadeh

import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonParser

import okhttp3.ResponseBody

import retrofit2.Response

fun updateMoneyRequest(response: Response<ResponseBody>, dialog: BottomSheetDialog, app: app, setRequestForMoney: Button) {
    if (response.isSuccessful) {
        val body = response.body()
        val jsonElement = JsonParser.parseString(body?.string())
        val moneyResponse = Gson().fromJson(jsonElement, getMoneyResponse::class.java)
        // Status is compared as the text "true", not as a boolean.
        if (moneyResponse.status == "true") {
            dialog.dismiss()
            app.showSnackBar(moneyResponse.message)
        } else {
            app.runOnUiThread {
                setRequestForMoney.isClickable = true
                setRequestForMoney.isEnabled = true
            }
            app.showSnackBar(moneyResponse.message)
        }
    } else {
        app.runOnUiThread {
            setRequestForMoney.isClickable = true
            setRequestForMoney.isEnabled = true
        }
        app.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
    }
}
