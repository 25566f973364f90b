/*
 * Plain data holder for a hash string and a uid string.
 */
package com.example.sarayeshahzadeh

data class loginDetail (
    val hash : String,
    val uid : String
)
