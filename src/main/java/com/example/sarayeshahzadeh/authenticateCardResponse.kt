/*
 * Holds a status text and a message text, both declared non-null.
 */
package com.example.sarayeshahzadeh

data class authenticateCardResponse(
    val status: String,
    val message: String,
)
