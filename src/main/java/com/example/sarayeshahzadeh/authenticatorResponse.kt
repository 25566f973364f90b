/*
 * Holds a status string and a message string, compared by value.
 */
package com.example.sarayeshahzadeh

data class authenticatorResponse(
    val status: String,
    val message: String,
)
