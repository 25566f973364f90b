/*
 * Parses a successful response body with Gson into getMoneyResponse and shows its message through
 * app. A status of "true" dismisses the open dialog first. Any other status, or an HTTP error,
 * re-enables submit on the UI thread and then shows an error dialog.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun handleMoneyResponse(response: Response<ResponseBody>, app: app, submit: Button) {
    if (response.isSuccessful){
        val jsonString = response.body()?.string()
        val jsonElement = JsonParser.parseString(jsonString)
        val gson = Gson()
        val moneyResponse = gson.fromJson(jsonElement,getMoneyResponse::class.java)
        if(moneyResponse.status=="true"){
            // The !! throws if app.dialog is null here.
            app.dialog!!.dismiss()
            app.dialog("موفق",moneyResponse.message)
        }else{
            app.runOnUiThread {
                submit.isClickable = true
                submit.isEnabled = true
            }
            app.dialog("خطا",moneyResponse.message)
        }
    }else{
        app.runOnUiThread {
            submit.isClickable = true
            submit.isEnabled = true
        }
        app.dialog("خطا","دقایقی دیگر مجدد تلاش کنید")
    }
}
