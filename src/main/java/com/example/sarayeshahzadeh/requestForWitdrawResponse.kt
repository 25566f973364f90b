/*
 * Holds two strings, a status and a message, compared by value.
 */
package com.example.sarayeshahzadeh

data class requestForWitdrawResponse(
    val status: String,
    val message: String,
)
