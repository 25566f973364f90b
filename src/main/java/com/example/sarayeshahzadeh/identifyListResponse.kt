/*
 * Wraps the results list of identifyList entries from a list reply.
 */
package com.example.sarayeshahzadeh

data class identifyListResponse(    
    val results: ArrayList<identifyList>
)
