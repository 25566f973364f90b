/*
 * Value holder for a status string and message string, compared by value.
 */
package com.example.sarayeshahzadeh

data class creSendResponse(
    val status: String,
    val message: String,
)
