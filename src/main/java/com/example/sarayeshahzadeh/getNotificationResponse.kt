/*
 * Status reply with notifList entries; count is text, unchecked against list size.
 */
package com.example.sarayeshahzadeh

data class getNotificationResponse(
    val status: String,
    val message: String,
    val count: String,
    val list: ArrayList<notifList>
)
