/*
 * Loads the transfer page for the id in the "payment" extra into a WebView, with JavaScript
 * enabled and a MyJavaScriptInterface bound under the name Android. Each time a page finishes
 * loading, a script is injected that defines window.changeActivity as a call to
 * Android.changeActivity(), so the page reaches the bridge through that name.
 */
package com.example.sarayeshahzadeh

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * The bank's transfer page for the payment that transferMoney got from the server; its script
 * calls changeActivity() to go back to the app.
 */
class transferPort : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_port)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        // getStringExtra gives null when the extra is absent, and string concatenation then puts
        // the text null into the URL.
        val payment = intent.getStringExtra("payment")
        val webView = findViewById<WebView>(R.id.onlinePaymentForCard)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(MyJavaScriptInterface(this), "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // This runs after every finished load, including navigations inside the page, so
                // each new page gets the function again.
                webView.loadUrl("javascript:(function() { " +
                        "function changeActivity() { Android.changeActivity(); } " +
                        "window.changeActivity = changeActivity; " +
                        "})();")
            }
        }
        webView.loadUrl("https://www.shop.example/api/v3/transferPort/" + payment)
    }
}
