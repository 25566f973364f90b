/*
 * One list entry that pairs a numeric id with its fa_title string.
 */
package com.example.sarayeshahzadeh

data class identifyList(
    val id: Int,
    val fa_title: String,
)
