/*
 * Holds one mutable list of amountList entries behind a read-only reference.
 */
package com.example.sarayeshahzadeh

data class getDefaultAmountResponse(
    val results: ArrayList<amountList>
)
