/*
 * Holds one notification's message text and its creation time as a string.
 */
package com.example.sarayeshahzadeh

data class notifList(val message:String,val created_at_str:String) {
}
