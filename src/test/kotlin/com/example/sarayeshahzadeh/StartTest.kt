/*
 * Tests how the splash screen branches on network state. setNetwork fakes the connectivity the
 * splash reads. With Wi-Fi the splash moves on to loginOrRegister, whose support number is loaded
 * from the server, and without a network it shows a retry button and starts nothing.
 */
package com.example.sarayeshahzadeh

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Gives the device a network with that transport, or none. */
fun setNetwork(transport: Int?) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (transport == null) {
        // Leaves the device with no active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        return
    }
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    // Gives the active network only the one transport asked for.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

@RunWith(RobolectricTestRunner::class)
class StartTest : ServerTest() {
    @Test
    fun splashWithWifiOpensLoginOrRegisterShowingTheSupportNumber() {
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        val intro = Robolectric.buildActivity(intro::class.java).setup().get()
        val screen = next(intro, loginOrRegister::class.java)
        val number = screen.findViewById<TextView>(R.id.supportNumber)
        // The number arrives from the server after the screen opens.
        idleMainLooperUntil { number.text.isNotEmpty() }
        assertEquals("021-91009100", number.text.toString())
        // The login button leads on to entering the mobile number.
        screen.findViewById<Button>(R.id.login).performClick()
        next(screen, mobileNumber::class.java)
    }

    @Test
    fun splashWithoutNetworkShowsRetryAndStays() {
        setNetwork(null)
        val intro = Robolectric.buildActivity(intro::class.java).setup().get()
        assertEquals(View.VISIBLE, intro.findViewById<Button>(R.id.tryToConnect).visibility)
        // Gives any delayed or background work time to post, so the check that nothing started is
        // not merely early.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(intro).nextStartedActivity)
    }
}
