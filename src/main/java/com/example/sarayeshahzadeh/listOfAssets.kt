/*
 * Holds one entry's local date, local time, amount and availability strings.
 */
package com.example.sarayeshahzadeh

data class listOfAssets(
    val local_date : String,
    val local_time : String,
    val amount : String,
    val available: String
)
