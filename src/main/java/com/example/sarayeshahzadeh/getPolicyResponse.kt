/*
 * Status and message pair, same shape as getMoneyResponse but separate type.
 */
package com.example.sarayeshahzadeh

data class getPolicyResponse(
    val status: String,
    val message: String
)
