/*
 * Handles the OkHttp result of an invoice upload for a submitReciptPage activity. A successful
 * response body is read to a string and parsed with Gson into invoiceSubmitResponsse; a status of
 * "true" opens the app screen through goToApp, while the other handled outcomes turn sendDocs back
 * on so the user can send again. OkHttp runs both callbacks off the main thread, so button changes
 * are posted with runOnUiThread.
 */
package com.example.sarayeshahzadeh

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InvoiceSubmitCallback(private val activity: submitReciptPage) : Callback{
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            activity.sendDocs.isEnabled = true
            activity.sendDocs.isClickable = true
        }
        activity.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
    }
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val responseBody = response.body
            // The body can be read only once, so it is copied to a string and closed at once; a
            // null body skips parsing.
            val responseData = responseBody?.string()
            responseBody?.close()
            responseData?.let {
                val responseJsonElement = JsonParser.parseString(responseData)
                val invoiceResponse =
                        Gson().fromJson(
                                responseJsonElement,
                                invoiceSubmitResponsse::class.java
                        )
                // Status is compared as the string "true", not as a boolean.
                if (invoiceResponse.status == "true") {
                    activity.goToApp("true")
                } else {
                    activity.runOnUiThread {
                        activity.sendDocs.isEnabled = true
                        activity.sendDocs.isClickable = true
                    }
                }
            }
        } else {
            response.close()
            activity.runOnUiThread {
                activity.sendDocs.isEnabled = true
                activity.sendDocs.isClickable = true
            }
            activity.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
        }
    }
}
