/*
 * Holds status, message and an amount that stays a String, not a number.
 */
package com.example.sarayeshahzadeh

data class getAssetResponse(
    val status: String,
    val message: String,
    val amount: String,
)
