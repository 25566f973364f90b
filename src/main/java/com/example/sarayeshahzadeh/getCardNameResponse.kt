/*
 * Immutable record pairing a status reply with a card's name and id.
 */
package com.example.sarayeshahzadeh

data class getCardNameResponse(
    val status: String,
    val message: String,
    val name: String,
    val cardId: String
)
