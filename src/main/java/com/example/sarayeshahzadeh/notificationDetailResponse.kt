/*
 * Gson parses the notification reply into this: status, message, count and a list of notifList
 * items.
 */
package com.example.sarayeshahzadeh

data class notificationDetailResponse(val status:String,val message:String,val count:String,val list:ArrayList<notifList>)
