/*
 * Plain data holder pairing a status string with a message string.
 */
package com.example.sarayeshahzadeh

data class invoiceSubmitResponsse (
    val status : String,
    val message : String
)
