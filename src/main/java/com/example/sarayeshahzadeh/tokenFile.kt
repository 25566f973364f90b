package com.example.sarayeshahzadeh

/**
 * Holds the push token sent with every request. Nothing in the app sets one, so it stays empty.
 * A field rather than a property, so that token and getToken() do not clash on the JVM.
 */
object tokenFile {
    @JvmField
    val token: String = ""

    fun getToken(): String = token
}
