package com.example.sarayeshahzadeh

/**
 * uid and hash are typed non-null, but nothing here checks they are present.
 */
data class loginResponse (
    val status : String,
    val message : String,
    val uid : String,
    val hash : String
)
