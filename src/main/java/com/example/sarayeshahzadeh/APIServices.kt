/*
 * Declares the HTTP calls the app makes to its backend, for Retrofit to implement at runtime from
 * the annotations. Every method is a suspend function that POSTs a caller-built RequestBody to one
 * fixed path and returns the raw Response, with no converter involved. The caller therefore
 * chooses the media type and encoding of the payload and parses the reply itself. The interface
 * holds no state, and nothing here requires the methods to be called in a particular order.
 */
package com.example.sarayeshahzadeh

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every path starts with a slash, so Retrofit resolves it from the root of the base URL's host.
 * For example, a base URL whose path is /app/ still sends authResponse to /api/v3/auth, not
 * /app/api/v3/auth.
 */
interface APIServices {
    /**
     * Non-2xx replies come back as a Response rather than an exception, so callers check
     * isSuccessful or code before reading body or errorBody. I/O failures are thrown from the
     * suspend call itself.
     */
    @POST("/api/v3/regist")
    suspend fun registerResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/auth")
    suspend fun authResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/checkOtp")
    suspend fun checkVerifyResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/resendSms")
    suspend fun creSendResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/login")
    suspend fun loginResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/loginWithOtp")
    suspend fun loginWithOtpResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getSupportNumber")
    suspend fun getSupportNumberResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getPolicy")
    suspend fun getPolicyResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getAssetList")
    suspend fun assetListResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/giveMoney")
    suspend fun getMoneyResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/transferMoney")
    suspend fun transferMoneyResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getDefaultAmount")
    suspend fun getDefaultAmountResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getAsset")
    suspend fun getAssetResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/submitNewMobileNumber")
    suspend fun changeNumberResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/changePassword")
    suspend fun changePasswordResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/witdrawFromWallet")
    suspend fun requestForWitdrawResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getCardDetail")
    suspend fun getCardDetailResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getCardName")
    suspend fun getCardNameResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/recoverAccount")
    suspend fun recoveryResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getAuthIdentifyList")
    suspend fun identifyListResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getNotifications")
    suspend fun getNotificationResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/notificationDetail")
    suspend fun notificationDetailResponse(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/test")
    suspend fun responseCallback(@Body requestBody: RequestBody): Response<ResponseBody>

    @POST("/api/v3/getCardNumberForPayment")
    suspend fun getCardNumberForPayment(@Body requestBody: RequestBody): Response<ResponseBody>

    /**
     * As with the other calls, the body is sent unchanged, so the format of any amount or token
     * field is set entirely by the caller.
     */
    @POST("/api/v3/chargeWallet")
    suspend fun chargeWalletResponse(@Body requestBody: RequestBody): Response<ResponseBody>
}
