package com.example.sarayeshahzadeh

/**
 * payment is the id of the pending transfer that transferPort opens.
 */
data class transferMoneyResponse(
    val status: String,
    val message: String,
    val payment: String,
)
