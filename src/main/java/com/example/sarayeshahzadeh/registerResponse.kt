package com.example.sarayeshahzadeh

/**
 * Reply to the registration; recoverCode is handed on to the recovery-code screen.
 */
data class registerResponse(
    val status: String,
    val message: String,
    val hash: String,
    val uid: String,
    val recoverCode: String,
)
