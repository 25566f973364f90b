/*
 * Holds verification result fields; hasUser is a String, not a Boolean.
 */
package com.example.sarayeshahzadeh

data class checkVerifyResponse(
    val status: String,
    val hasUser: String,
    val message: String,
    val hash: String,
    val uid: String,
    val reCoverCode: String,
)
