/*
 * Immutable pair of a status and a number, both stored as text.
 */
package com.example.sarayeshahzadeh

data class getSupportNumberResponse(
    val status: String,
    val number: String
)
