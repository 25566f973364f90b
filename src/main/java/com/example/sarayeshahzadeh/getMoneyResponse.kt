/*
 * Status and message pair; data class supplies equals, hashCode, toString and copy.
 */
package com.example.sarayeshahzadeh

data class getMoneyResponse(
    val status: String,
    val message: String
)
