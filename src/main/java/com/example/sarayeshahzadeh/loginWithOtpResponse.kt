/*
 * Holds the reply to an OTP login request, which Gson fills by field name.
 */
package com.example.sarayeshahzadeh

data class loginWithOtpResponse(
    val status: String,
    val hasUser: String,
    val message: String
)
