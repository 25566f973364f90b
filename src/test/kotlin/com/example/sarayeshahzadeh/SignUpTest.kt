/*
 * Follows the sign-up and login paths that succeed, and defines the helpers the other screen tests
 * share: the code and password field lists, type, click, text and launch. A new number gets a
 * code, registers and sees its recovery code. An existing one logs in by password or through the
 * login screen, and resend, the verification code and the recovery code each lead on. Tests check
 * the server's state and the loginDetails.txt file the app writes in its cache, in the form
 * saveLogin imitates.
 */
package com.example.sarayeshahzadeh

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The four-digit code row; the six-digit first password row reuses these same four fields plus two
 * more.
 */
val OTP = listOf(R.id.digit1Input, R.id.digit2Input, R.id.digit3Input, R.id.digit4Input)
val FIRST = OTP + listOf(R.id.digit5Input, R.id.digit6Input)
val SECOND = listOf(R.id.digit1InputTwo, R.id.digit2InputTwo, R.id.digit3InputTwo, R.id.digit4InputTwo, R.id.digit5InputTwo, R.id.digit6InputTwo)

/** Types one character into each field. */
fun Activity.type(ids: List<Int>, text: String) = ids.zip(text.toList()).forEach { (id, c) -> findViewById<EditText>(id).setText("$c") }

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Extras are strings only; setup drives the activity through create, start and resume, so it is on
 * screen when returned.
 */
inline fun <reified T : Activity> launch(vararg extras: Pair<String, String>): T =
    Robolectric.buildActivity(T::class.java, Intent().apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

@RunWith(RobolectricTestRunner::class)
class SignUpTest : ServerTest() {
    private val mobile = "09121234567"

    // Submitting a number asks the server for a code, which lands in its outbox, and the password
    // screen opens with the number and whether a user exists.
    private fun passwordScreen(number: String = mobile): password {
        val screen = launch<mobileNumber>()
        screen.findViewById<EditText>(R.id.mobineNewNumber).setText(number)
        screen.click(R.id.nweNumber)
        return next(screen, password::class.java)
    }

    @Test
    fun newNumberGetsACodeThenRegistersAndSeesItsRecoveryCode() {
        val passwordScreen = passwordScreen()
        // A number with no account gets the code form, not the password form.
        assertEquals("false", passwordScreen.intent.getStringExtra("hasUser"))
        // The code last sent to this number, read from the server.
        passwordScreen.type(OTP, server.lastCode(mobile))
        passwordScreen.click(R.id.signin)
        val register = next(passwordScreen, register::class.java)
        register.type(FIRST, "246810")
        register.type(SECOND, "246810")
        register.click(R.id.registBtn)
        val recovery = next(register, reCoverCode::class.java)
        val user = server.users.getValue(mobile)
        assertEquals(user.recoverCode, recovery.text(R.id.recoverCode))
        // The app saves the login with the new uid in the single-quoted form that saveLogin also
        // writes.
        assertTrue(File(register.cacheDir, "loginDetails.txt").readText().contains("'uid':'${user.uid}'"))
        recovery.click(R.id.CopyReCoverCode)
        val clipboard = recovery.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts exactly the recovery code on the clipboard.
        assertEquals(user.recoverCode, clipboard.primaryClip!!.getItemAt(0).text.toString())
        recovery.click(R.id.goToApp)
        // Going on opens the dashboard as a signed-in user.
        assertEquals("true", started(recovery, app::class.java).getStringExtra("hasUser"))
    }

    @Test
    fun existingUserLogsInWithPasswordAndTheDashboardReadsTheSavedLogin() {
        signedUp(mobile, "135791")
        // Deleting the login that signedUp saved makes the dashboard depend on the one this login
        // writes.
        File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "loginDetails.txt").delete()
        val passwordScreen = passwordScreen()
        // For a known number the password form is shown.
        assertEquals(View.VISIBLE, passwordScreen.findViewById<View>(R.id.password).visibility)
        passwordScreen.type(SECOND, "135791")
        passwordScreen.click(R.id.signin)
        val dashboard = next(passwordScreen, app::class.java)
        assertEquals("true", dashboard.intent.getStringExtra("hasUser"))
        val request = dashboard.findViewById<Button>(R.id.request)
        // The label appears only after the dashboard has read the saved login and heard back about
        // the user's card; with no request made, it offers to request one.
        idleMainLooperUntil { request.text.toString() == "درخواست کارت" }
    }

    @Test
    fun resendAfterTheCountdownSendsANewCodeAndForgotPasswordOpensRecovery() {
        val passwordScreen = passwordScreen()
        // Two minutes run out the countdown: resend appears and sign-in stays disabled until a new
        // code is sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(View.VISIBLE, passwordScreen.findViewById<View>(R.id.reSend).visibility)
        assertTrue(!passwordScreen.findViewById<Button>(R.id.signin).isEnabled)
        passwordScreen.click(R.id.reSend)
        // The second message in the outbox is the new code.
        idleMainLooperUntil { server.outbox.size == 2 }
        idleMainLooperUntil { passwordScreen.findViewById<Button>(R.id.signin).isEnabled }
        passwordScreen.click(R.id.changePass)
        // Forgot password opens recovery with the mobile number passed on.
        assertEquals(mobile, started(passwordScreen, recoveryAccountPage::class.java).getStringExtra("mobile"))
    }

    @Test
    fun loginScreenSavesTheLoginAndOpensTheApp() {
        signedUp(mobile, "112233")
        // An approved card request changes the dashboard's label to paying the issue fee.
        server.approveRequest(mobile, 250000)
        val login = launch<MainActivity>()
        login.findViewById<EditText>(R.id.userName).setText(mobile)
        login.findViewById<EditText>(R.id.password).setText("112233")
        login.click(R.id.login)
        val dashboard = next(login, app::class.java)
        idleMainLooperUntil { dashboard.text(R.id.request) == "پرداخت هزینه صدور" }
        val saved = File(login.cacheDir, "loginDetails.txt").readText()
        // The saved file must hold one of the sessions the server gave this user.
        assertTrue(server.users.getValue(mobile).sessions.any { saved.contains(it) })
    }

    @Test
    fun verificationCodeFromResendOpensTheRecoveryCode() {
        val user = signedUp(mobile)
        server.approveRequest(mobile, 250000)
        val screen = launch<veryficationCode>("mobileNumber" to mobile, "uid" to user.uid)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        screen.click(R.id.reSend)
        // signedUp already left one code in the outbox, so a count of two means the resend added
        // one.
        idleMainLooperUntil { server.outbox.size == 2 }
        // This screen's codes are five digits, unlike the four-digit sign-up code.
        assertEquals(5, server.lastCode(mobile).length)
        idleMainLooperUntil { screen.findViewById<Button>(R.id.signin).isEnabled }
        screen.findViewById<EditText>(R.id.otp).setText(server.lastCode(mobile))
        screen.click(R.id.signin)
        val recovery = next(screen, reCoverCode::class.java)
        // The recovery screen gets the code as an extra, equal to the server's.
        assertEquals(user.recoverCode, recovery.intent.getStringExtra("recoverCode"))
        recovery.click(R.id.goToApp)
        val dashboard = next(recovery, app::class.java)
        idleMainLooperUntil { dashboard.text(R.id.request) == "پرداخت هزینه صدور" }
    }

    @Test
    fun recoveryCodeSetsANewPasswordThatThenLogsIn() {
        val user = signedUp(mobile)
        val recovery = launch<recoveryAccountPage>("mobile" to mobile)
        // Pasting the whole dashed code into the second field spreads its four parts over all four
        // fields in order, once the looper has run.
        recovery.findViewById<EditText>(R.id.recoverTwo).setText(user.recoverCode)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(user.recoverCode.split("-"), listOf(R.id.recoverOne, R.id.recoverTwo, R.id.recoverTree, R.id.recoverFour).map { recovery.text(it) })
        recovery.click(R.id.submited)
        val change = next(recovery, changePassWord::class.java)
        assertEquals(user.uid, change.intent.getStringExtra("uid"))
        change.type(FIRST, "975311")
        change.type(SECOND, "975311")
        change.click(R.id.registBtn)
        // Saving the new password sends the user back to enter the mobile number.
        started(change, mobileNumber::class.java)
        // The server accepts the new password at login.
        assertEquals("true", post("login", "username" to mobile, "password" to "975311").getString("status"))
    }
}
