/*
 * Fetches the response through getMoneyResponse in the caller's context, then passes it with the
 * bottom sheet, app and submit button to updateMoneyRequest on the IO dispatcher.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

suspend fun requestMoney(services: APIServices,body: RequestBody,dialog: BottomSheetDialog,app: app,submit: Button){
    val response : Response<ResponseBody> = services.getMoneyResponse(body)
    withContext(Dispatchers.IO){
        updateMoneyRequest(response,dialog,app,submit)
    }
}
