/*
 * Fetches the response through getMoneyResponse, then runs handleMoneyResponse on the IO
 * dispatcher, which reports the outcome and re-enables submit on failure.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun requestMoneyAndHandle(services: APIServices, body: RequestBody, app: app, submit: Button){
    val response : Response<ResponseBody> = services.getMoneyResponse(body)
    withContext(Dispatchers.IO){
        handleMoneyResponse(response,app,submit)
    }
}
