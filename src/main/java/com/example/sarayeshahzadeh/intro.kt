/*
 * Checks whether the active network uses cellular, Wi-Fi or Ethernet, first on start and again on
 * each tap of the retry button. On a match it starts a background timer that opens
 * loginOrRegister; otherwise it shows the retry button again. isOnline owns the swap between the
 * button and the progress bar, and it starts the timer.
 */
package com.example.sarayeshahzadeh

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class intro : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        val btnCOnnect = findViewById<Button>(R.id.tryToConnect)
        // The click handler below runs this same check. isOnline hides the button first, so once a
        // check succeeds no further tap can start a second timer.
        isOnline(this)
        btnCOnnect.setOnClickListener {
            isOnline(this)
        }
    }

    // Opens the login page about five seconds after a connection is found
    fun isOnline(context: Context) : Boolean {
        // The spinner replaces the button before the check. The two are swapped back only on the
        // fall-through path at the end, so on success the spinner stays visible until the login
        // page opens.
        val btnCOnnect = findViewById<Button>(R.id.tryToConnect)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        btnCOnnect.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is null when there is no active network. That case, and a network with none of
            // the three transports below, both fall through to return false.
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                // The first matching transport wins, in the order cellular, Wi-Fi, Ethernet. Each
                // branch logs its transport, starts the same timer and returns true.
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                        // Each pass posts a UI task and then sleeps one second. The tasks for i 0
                        // to 3 do nothing, and the i == 4 task that opens the login page is posted
                        // after four sleeps, about four seconds after the check.
                        Thread {
                            for (i in 0..4) {
                                runOnUiThread {
                                    if (i == 4) goToLoginPage()
                                }
                                Thread.sleep(1000)
                            }
                        }.start()
                        return true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                        Thread {
                            for (i in 0..4) {
                                runOnUiThread {
                                    if (i == 4) goToLoginPage()
                                }
                                Thread.sleep(1000)
                            }
                        }.start()
                        return true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                        Thread {
                            for (i in 0..4) {
                                runOnUiThread {
                                    if (i == 4) goToLoginPage()
                                }
                                Thread.sleep(1000)
                            }
                        }.start()
                        return true
                    }
                }
            }
        } else {
            TODO("VERSION.SDK_INT < M")
        }
        // This runs only when no supported transport matched, so the user can tap to retry.
        btnCOnnect.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        return false
    }

    /**
     * finish is never called here, so intro stays on the back stack beneath the new screen.
     */
    private fun goToLoginPage(){
        val intent = Intent(this, loginOrRegister::class.java)
        startActivity(intent)
    }
}
