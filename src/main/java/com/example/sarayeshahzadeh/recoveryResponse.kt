/*
 * Holds a status, a message, a uid and a hash, all as strings.
 */
package com.example.sarayeshahzadeh

data class recoveryResponse(val status:String,val message:String,val uid:String,val hash:String) {
}
