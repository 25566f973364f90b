/*
 * Checks the refusals on the mobile number, code, password, login and recovery screens. Some come
 * from the screen itself before any request, which the empty server outbox proves. Others come
 * back from the StandInServer, so the test waits on the looper for them, and one comes from the
 * server being stopped. After each refusal the button stays enabled so the user can try again.
 */
package com.example.sarayeshahzadeh

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignUpRulesTest : ServerTest() {
    private val mobile = "09351112233"

    @Test
    fun mobileNumberIsCheckedHereThenByTheServerAndAnUnreachableServerAsksToRetry() {
        val screen = launch<mobileNumber>()
        val field = screen.findViewById<EditText>(R.id.mobineNewNumber)
        // Seven digits fail the local length check, so no code is sent.
        field.setText("0912123")
        screen.click(R.id.nweNumber)
        assertEquals("شماره موبایل باید حداقل شامل یازده رقم باشد", snackbarText(screen))
        assertTrue(server.outbox.isEmpty())
        // Eleven digits pass the local check, and this number is then refused after the request.
        field.setText("12345678901")
        screen.click(R.id.nweNumber)
        idleMainLooperUntil { snackbarText(screen) == "شماره موبایل معتبر نیست" }
        // With the server stopped the request fails, and the screen asks to retry later instead of
        // moving on.
        server.stop()
        field.setText(mobile)
        screen.click(R.id.nweNumber)
        idleMainLooperUntil { snackbarText(screen) == "دقایقی دیگر مجدد تلاش کنید" }
        assertTrue(screen.findViewById<Button>(R.id.nweNumber).isEnabled)
    }

    @Test
    fun passwordScreenRefusesAShortCodeAWrongCodeAndAWrongPassword() {
        // Creates the code on the server that the code screen then checks.
        post("loginWithOtp", "mobileNumber" to mobile)
        val otp = launch<password>("mobileNumber" to mobile, "hasUser" to "false")
        // Fills only three of the four code fields, since type stops at the shorter list.
        otp.type(OTP, "123")
        otp.click(R.id.signin)
        assertEquals("کد تایید باید شامل چهار رقم باشد", dialogMessage())
        // Picks a four-digit code that is sure to differ from the one sent.
        otp.type(OTP, if (server.lastCode(mobile) == "0000") "1111" else "0000")
        otp.click(R.id.signin)
        idleMainLooperUntil { snackbarText(otp) == "کد تایید اشتباه است" }
        // hasUser true makes the screen check a password, and 010101 is not the 101010 set here.
        signedUp("09130001122", "101010")
        val pass = launch<password>("mobileNumber" to "09130001122", "hasUser" to "true")
        pass.type(SECOND, "010101")
        pass.click(R.id.signin)
        idleMainLooperUntil { snackbarText(pass) == "رمز عبور اشتباه است" }
        assertTrue(pass.findViewById<Button>(R.id.signin).isEnabled)
    }

    @Test
    fun passwordsMustBeSixDigitsAndEqual() {
        val register = launch<register>("mobile" to mobile)
        // Five digits leave the sixth field empty, which fails the six-digit check in a dialog.
        register.type(FIRST, "12345")
        register.type(SECOND, "123456")
        register.click(R.id.registBtn)
        assertEquals("ورودی باید شش رقم باشد", dialogMessage())
        // Six digits each but unequal, so the passwords are refused with a snackbar.
        register.type(FIRST, "123457")
        register.click(R.id.registBtn)
        assertEquals("رمز عبور یکسان نمی باشد", snackbarText(register))
        assertTrue(register.findViewById<Button>(R.id.registBtn).isEnabled)
        // Equal and valid, but this number never passed the code check on the server, so
        // registration is refused.
        register.type(FIRST, "123456")
        register.click(R.id.registBtn)
        idleMainLooperUntil { snackbarText(register) == "ابتدا شماره موبایل خود را تایید کنید" }
        // A letter among the digits is refused as invalid input, again without disabling the
        // button.
        register.type(FIRST, "12a456")
        register.type(SECOND, "12a456")
        register.click(R.id.registBtn)
        assertTrue(register.findViewById<Button>(R.id.registBtn).isEnabled)
        assertEquals("ورودی نامعتبر", dialogMessage())
        // With made-up hash and uid, matching passwords get past the local checks and end in a
        // request to log in again.
        val change = launch<changePassWord>("hash" to "none", "uid" to "none")
        change.type(FIRST, "11a111")
        change.type(SECOND, "11a111")
        change.click(R.id.registBtn)
        assertTrue(change.findViewById<Button>(R.id.registBtn).isEnabled)
        change.type(FIRST, "111111")
        change.type(SECOND, "222222")
        change.click(R.id.registBtn)
        assertEquals("رمز عبور یکسان نمی باشد", snackbarText(change))
        change.type(SECOND, "111111")
        change.click(R.id.registBtn)
        idleMainLooperUntil { snackbarText(change) == "دوباره وارد شوید" }
    }

    @Test
    fun loginCodesAndRecoveryCodesAreChecked() {
        val user = signedUp(mobile, "424242")
        val login = launch<MainActivity>()
        // A username that is too short is refused locally; the right number with the wrong
        // password is refused by the server.
        login.findViewById<EditText>(R.id.userName).setText("0912")
        login.click(R.id.login)
        assertEquals("نام کاربری باید حداقل شامل یازده رقم باشد", snackbarText(login))
        login.findViewById<EditText>(R.id.userName).setText(mobile)
        login.findViewById<EditText>(R.id.password).setText("000000")
        login.click(R.id.login)
        idleMainLooperUntil { snackbarText(login) == "نام کاربری یا رمز عبور اشتباه است" }
        val verify = launch<veryficationCode>("mobileNumber" to mobile, "uid" to user.uid)
        // The verification screen wants five digits, so four are refused before any request.
        verify.findViewById<EditText>(R.id.otp).setText("1234")
        verify.click(R.id.signin)
        assertEquals("کد تایید باید شامل پنج رقم باشد", snackbarText(verify))
        val recovery = launch<recoveryAccountPage>("mobile" to mobile)
        // Each recovery part must be six English letters.
        recovery.findViewById<EditText>(R.id.recoverOne).setText("ABCDE")
        recovery.click(R.id.submited)
        assertEquals("کد بازیابی هر بخش باید شامل شش حرف انگلیسی باشد", snackbarText(recovery))
        // A full code of four six-letter parts passes the local check, and the server refuses it
        // as wrong.
        recovery.findViewById<EditText>(R.id.recoverOne).setText("AAAAAA-BBBBBB-CCCCCC-DDDDDD")
        recovery.click(R.id.submited)
        idleMainLooperUntil { snackbarText(recovery) == "کد بازیابی اشتباه است" }
    }
}
