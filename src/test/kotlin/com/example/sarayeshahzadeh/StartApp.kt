/*
 * Starts the app as a device would and prints what its first screen shows, rather than asserting
 * it. It runs its own StandInServer instead of extending ServerTest, and stops it in finally even
 * when a step throws. The splash is built from the manifest's launch intent, and whatever activity
 * it starts next is built from the very intent it started.
 */
package com.example.sarayeshahzadeh

import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * The app's start, run in Robolectric with the stand-in server: the launcher activity from the
 * manifest on a device with Wi-Fi, then the screen the splash moves on to and what it shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer()
        server.start()
        try {
            val application = RuntimeEnvironment.getApplication()
            val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
            // Set before the splash is built, so it finds Wi-Fi when it checks.
            setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
            val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
            println("launched ${splash.javaClass.simpleName}")
            var next: android.content.Intent? = null
            // Waits for the splash to start its next activity and keeps that intent.
            idleMainLooperUntil { next = shadowOf(splash).nextStartedActivity; next != null }
            val screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<android.app.Activity>, next).setup().get()
            val support = screen.findViewById<TextView>(R.id.supportNumber)
            // Only a screen that has a support number waits for it to load; other screens go on at
            // once.
            idleMainLooperUntil { support == null || support.text.isNotEmpty() }
            println("screen: ${screen.javaClass.simpleName}")
            printTexts(screen.findViewById(android.R.id.content))
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        // Recurses depth-first and prints each visible TextView with its class name; buttons are
        // TextViews, so their labels print too.
        if (view is TextView && view.visibility == View.VISIBLE) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
