/*
 * Holds status, message and a charge identifier, all kept as strings.
 */
package com.example.sarayeshahzadeh

data class chargeWalletResponse(
    val status: String,
    val message: String,
    val chargeId: String,
)
