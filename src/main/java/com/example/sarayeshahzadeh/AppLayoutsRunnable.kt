/*
 * Wraps five layout references in a Runnable whose run hands them to app.updateLayouts, so that
 * update can be posted as one unit.
 */
package com.example.sarayeshahzadeh

import android.widget.RelativeLayout

class AppLayoutsRunnable(private val registerLayout: RelativeLayout, private val loadingLayout: RelativeLayout, private val addNewCardLayout: RelativeLayout, private val authForCardLayout: RelativeLayout, private val cardShowLayout: RelativeLayout) : Runnable {
    override fun run() {
        app.updateLayouts(registerLayout, loadingLayout, addNewCardLayout, authForCardLayout, cardShowLayout)
    }
}
