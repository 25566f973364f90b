/*
 * Holds status, message and a uid, each kept as a string.
 */
package com.example.sarayeshahzadeh

data class changeNumberResponse(
    val status: String,
    val message: String,
    val uid: String,
)
