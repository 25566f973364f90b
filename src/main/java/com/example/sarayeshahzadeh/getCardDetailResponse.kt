/*
 * Holds card details; numeric codes and amounts are Int, while balance stays String.
 */
package com.example.sarayeshahzadeh

data class getCardDetailResponse(
    val status: Int,
    val message: String,
    val cardNumber: String,
    val cardStatus: Int,
    val authStatus: Int,
    val amount: Int,
    val payment: Int,
    val balance: String,
    val cardName: String,
)
