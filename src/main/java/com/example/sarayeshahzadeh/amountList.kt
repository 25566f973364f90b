/*
 * Immutable value pairing an integer id with an amount held as text.
 */
package com.example.sarayeshahzadeh

data class amountList(
    val id: Int,
    val amount: String
)
