/*
 * Queries the notification count and drives the badge made of app.counterPlace and
 * app.counterNumber. A positive count shows both with the number passed through app.EnumToPnum. A
 * zero count or a false status hides them. An HTTP failure or an exception leaves them unchanged.
 * View changes go through runOnUiThread because this work runs on the IO dispatcher.
 */
package com.example.sarayeshahzadeh

import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody

suspend fun loadNotifications(service: APIServices, requestBody: RequestBody, app: app) {
    try {
        val response = service.getNotificationResponse(requestBody)
        withContext(Dispatchers.IO) {
            if (response.isSuccessful) {
                val body = response.body()
                val jsonElement = JsonParser.parseString(body?.string())
                val notificationResponse = Gson().fromJson(jsonElement,
                    getNotificationResponse::class.java)
                if (notificationResponse.status == "true") {
                    // count is text. "3" shows the badge with app.EnumToPnum("3") and "0" hides
                    // it. Non-numeric text throws NumberFormatException, which lands in the catch
                    // below.
                    if (notificationResponse.count.toInt() > 0) {
                        app.runOnUiThread {
                            app.counterPlace.visibility = View.VISIBLE
                            app.counterNumber.visibility = View.VISIBLE
                            app.counterNumber.text = app.EnumToPnum(notificationResponse.count)
                        }
                    } else {
                        app.runOnUiThread {
                            app.counterPlace.visibility = View.GONE
                            app.counterNumber.visibility = View.GONE
                        }
                    }
                } else {
                    app.runOnUiThread {
                        app.counterPlace.visibility = View.GONE
                        app.counterNumber.visibility = View.GONE
                    }
                    app.showSnackBar(notificationResponse.message)
                }
            } else {
                // An unsuccessful HTTP status shows a snackbar but leaves the badge's visibility
                // as it was.
                app.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
            }
        }
    }
    catch (e: Exception) {
        app.showSnackBar("پیامی برای شما وجود ندارد")
    }
}
