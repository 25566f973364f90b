/*
 * Opens the card payment web page for the amount passed in the "payment" extra, with JavaScript on
 * and MyJavaScriptInterface exposed to pages as Android. After each page finishes loading, it
 * injects a jQuery script tag and defines window.changeActivity, which forwards to
 * Android.changeActivity so page scripts can call back into the app.
 */
package com.example.sarayeshahzadeh

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class onlinePaymentForCard : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_payment_for_card)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        val webView = findViewById<WebView>(R.id.onlinePaymentForCard)
        val amount=intent.getStringExtra("payment")
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(MyJavaScriptInterface(this), "Android")

        webView.webViewClient = object : WebViewClient() {
            // Fires for every finished page, including redirects, so both injections repeat on
            // each one.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                webView.loadUrl("javascript:(function() { var script = document.createElement('script'); script.src = 'https://code.jquery.com/jquery-3.6.0.min.js'; script.integrity = 'sha256-/xUj+3OJU5yExlq6GSYGSHk7tPXikynS7ogEvDej/m4='; script.crossOrigin = 'anonymous'; script.onload = function() { window.jqueryLoaded = true; }; document.head.appendChild(script); })();")
                webView.loadUrl("javascript:(function() { function changeActivity() { Android.changeActivity(); } window.changeActivity = changeActivity; })();")

            }
        }
        // The amount goes straight into the URL path, and a missing extra puts the text "null"
        // there.
        webView.loadUrl("https://www.shop.example/api/v3/cardOnlinePayment/paid/${amount}")
    }
}
