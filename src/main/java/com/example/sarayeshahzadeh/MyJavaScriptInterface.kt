/*
 * Exposes a script-callable method that starts app with hasUser set to "true" from the given
 * context.
 */
package com.example.sarayeshahzadeh

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

class MyJavaScriptInterface(private val context: Context) {

    @JavascriptInterface
    fun changeActivity() {
        val intent = Intent(context, app::class.java)
        intent.putExtra("hasUser","true")
        context.startActivity(intent)
    }
}
