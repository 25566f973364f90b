/*
 * Only inflates the receipt layout and tints the status bar with the orginal color; every view
 * keeps what the layout sets.
 */
package com.example.sarayeshahzadeh

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * The transfer receipt screen; nothing passes it data.
 */
class transfer_recipt : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_recipt)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
    }
}
