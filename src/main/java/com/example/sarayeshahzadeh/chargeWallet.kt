/*
 * Shows the web payment page for one charge inside a WebView and lets that page call back into the
 * app. The charge id comes from an intent extra and is appended to the page URL. The JavaScript
 * bridge named Android and the page client are set up before the first load. After each finished
 * page load, the client injects jQuery and then a global changeActivity() that forwards to the
 * bridge.
 */
package com.example.sarayeshahzadeh

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class chargeWallet : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge_wallet)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val chargeId = intent.getStringExtra("chargeId")
        val webView = findViewById<WebView>(R.id.onlinePaymentForCard)
        webView.settings.javaScriptEnabled = true
        // The bridge is registered before loadUrl, so the first page can already reach the Android
        // object.
        webView.addJavascriptInterface(MyJavaScriptInterface(this), "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Loads jQuery into the page, only if it matches its known hash, and exposes
                // changeActivity() to page scripts
                webView.loadUrl("javascript:(function() { " +
                        "var script = document.createElement('script'); " +
                        "script.src = 'https://code.jquery.com/jquery-3.6.0.min.js'; " +
                        "script.integrity = 'sha256-/xUj+3OJU5yExlq6GSYGSHk7tPXikynS7ogEvDej/m4='; " +
                        "script.crossOrigin = 'anonymous'; " +
                        "script.onload = function() { window.jqueryLoaded = true; }; " +
                        "document.head.appendChild(script); " +
                        "})();")
                // This script runs right after the jQuery injection and does not wait for its
                // onload. changeActivity() is therefore defined even if jQuery never loads.
                webView.loadUrl("javascript:(function() { " +
                        "function changeActivity() { Android.changeActivity(); } " +
                        "window.changeActivity = changeActivity; " +
                        "})();")
            }
        }
        webView.loadUrl("https://www.shop.example/api/v3/chargeWallet/" + chargeId)
    }
}
