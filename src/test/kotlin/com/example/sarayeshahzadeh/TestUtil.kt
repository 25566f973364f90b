package com.example.sarayeshahzadeh

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File

/** Runs the main looper until [done] holds: work posted from other threads (runOnUiThread) lands there. */
fun idleMainLooperUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val deadline = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        Snackbars.showQueued()
        if (done()) return
        if (System.nanoTime() > deadline) fail("condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/**
 * Material's SnackbarManager shows one snackbar at a time and holds the one queued behind it only weakly, so a
 * garbage collection can drop it unseen; Robolectric also drops the pending timeouts between tests, so a snackbar
 * would stay current for good. The tests forget the shown snackbar (its view stays, the newest last) and show a
 * queued one at once.
 */
private object Snackbars {
    private val type = Class.forName("com.google.android.material.snackbar.SnackbarManager")
    private val manager = type.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
    private val lock = field("lock").get(manager)
    private val current = field("currentSnackbar")
    private val next = field("nextSnackbar")
    private val showNext = type.getDeclaredMethod("showNextSnackbarLocked").apply { isAccessible = true }

    private fun field(name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    fun showQueued() = synchronized(lock) {
        current.set(manager, null)
        if (next.get(manager) != null) showNext.invoke(manager)
    }
}

/** Starts the stand-in server before each test and stops it after. */
abstract class ServerTest {
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer()
        server.start()
    }

    @After
    fun stopServer() = server.stop()

    /** A registered user, signed up on the server as the app does it, its login saved as the app saves it. */
    fun signedUp(mobile: String, password: String = "123456"): StandInServer.User {
        post("loginWithOtp", "mobileNumber" to mobile)
        post("checkOtp", "otp" to server.lastCode(mobile), "mobileNumber" to mobile)
        post("regist", "mobile" to mobile, "password" to password, "passwordConfirm" to password)
        return server.users.getValue(mobile).also { saveLogin(it) }
    }

    /** Saves the user's session as the app's login screens save it. */
    fun saveLogin(user: StandInServer.User) = File(RuntimeEnvironment.getApplication().cacheDir, "loginDetails.txt")
        .writeText("{'hash':'${user.sessions.last()}','uid':'${user.uid}'}")

    /** A signed-up user with an active card holding [balanceRial]. */
    fun withActiveCard(mobile: String, balanceRial: Long): StandInServer.Card {
        val user = signedUp(mobile)
        val number = "6362144800" + mobile.takeLast(6)
        server.openCard(number, "نگار احمدی", balanceRial)
        val card = server.cards.getValue(number)
        card.owner = user
        user.card = card
        return card
    }

    fun post(endpoint: String, vararg fields: Pair<String, String>): JSONObject {
        val body = JSONObject(fields.toMap()).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("https://backend.example/api/v3/$endpoint").post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    fun get(url: String): String =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
}

/** Waits for [from] to start a [type] and returns the intent it started. */
fun started(from: Activity, type: Class<*>): Intent {
    var intent: Intent? = null
    idleMainLooperUntil { intent = intent ?: shadowOf(from).nextStartedActivity; intent != null }
    if (intent!!.component?.className != type.name) fail("started ${intent!!.component?.className}, not ${type.name}")
    return intent!!
}

/** Waits for [from] to start a [type] and launches it with that intent. */
fun <T : Activity> next(from: Activity, type: Class<T>): T = Robolectric.buildActivity(type, started(from, type)).setup().get()

fun snackbarText(activity: Activity): String? {
    idleMainLooperUntil { snackbarView(activity) != null }
    return snackbarView(activity)?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

private fun snackbarView(activity: Activity): android.view.View? {
    val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
    return (0 until content.childCount).map { content.getChildAt(it) }.lastOrNull { it is Snackbar.SnackbarLayout }
}

/** Waits for a dialog and returns its message. */
fun dialogMessage(): String {
    idleMainLooperUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
