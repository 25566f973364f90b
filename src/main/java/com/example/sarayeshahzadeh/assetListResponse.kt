/*
 * Gson target for the asset list reply: status text, message and list of entries.
 */
package com.example.sarayeshahzadeh

data class assetListResponse (
    val status: String,
    val message: String,
    val list: ArrayList<listOfAssets>,
)
