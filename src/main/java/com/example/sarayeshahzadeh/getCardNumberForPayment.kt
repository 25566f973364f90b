/*
 * Immutable record carrying a status and a card number with its name.
 */
package com.example.sarayeshahzadeh

data class getCardNumberForPayment(
    val status: String,
    val cardNumber: String,
    val cardNumberName: String,
)
