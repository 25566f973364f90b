/*
 * Holds status, message and a hash value, each kept as string.
 */
package com.example.sarayeshahzadeh

data class changePasswordResponse(
    val status: String,
    val message: String,
    val hash: String,
)
