package com.example.sarayeshahzadeh

/**
 * Holds the push token sent with every request. Nothing in the app sets one, so it stays empty.
 */
object tokenFile {
    val token: String = ""
}
