/*
 * Holds one row's drawable resource id and preformatted display strings, which CustomAdapter binds
 * as they are.
 */
package com.example.sarayeshahzadeh

data class ItemsViewModel(val arrow: Int, val amount: String, val time: String, val date: String, val total: String, val action: String)
