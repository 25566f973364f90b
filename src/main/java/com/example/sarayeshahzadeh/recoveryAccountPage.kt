/*
 * Drives an account-recovery screen that takes a four-part recovery code and a mobile number and
 * posts them to the backend. onCreate wires four code boxes with text watchers that move focus
 * between them and split a pasted hyphenated code across all four. The submit handler checks
 * lengths, disables the button, then sends a JSON body on an IO coroutine. On a reply whose status
 * is "true" it opens changePassWord with the returned uid and hash; any other outcome re-enables
 * the button and shows a snackbar. The back arrow returns to the password screen with the same
 * number.
 */
package com.example.sarayeshahzadeh

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit

@Suppress("DEPRECATION", "NAME_SHADOWING")
class recoveryAccountPage : AppCompatActivity()
{
    /**
     * Filled once in onCreate from the launching intent and reused by the back button. A missing
     * extra becomes the literal text "null", because Kotlin's toString on a null String? returns
     * that.
     */
    lateinit var mobile : String

    @SuppressLint("CutPasteId", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery_account_page)

        window?.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        mobile = intent.getStringExtra("mobile").toString()

        val backButton = findViewById<ImageView>(R.id.backToNumber)

        val recoverOne = findViewById<EditText>(R.id.recoverOne)
        val recoverTwo = findViewById<EditText>(R.id.recoverTwo)
        val recoverTree = findViewById<EditText>(R.id.recoverTree)
        val recoverFour = findViewById<EditText>(R.id.recoverFour)
        val username = findViewById<EditText>(R.id.username)

        val submitButton = findViewById<Button>(R.id.submited)

        // Called from onCreate on the main thread, so runOnUiThread runs this block at once and
        // the field already holds the number before the watchers and the click handler are
        // attached.
        runOnUiThread {
            username.setText(mobile)
        }

        // Captured once, outside the click handler. Each click reads this Editable's current
        // contents rather than calling findViewById again.
        val usernameText = username.text

        // Local flag shared by all four watchers through their closures. It is set around
        // programmatic focus changes and setText calls, but only recoverOne's length check reads
        // it.
        var ignoreTextChange = false

        recoverOne.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reaching exactly six characters moves focus to the next box. The flag stops this
                // jump while a paste is being spread across the boxes.
                if (!ignoreTextChange && s != null && s.length == 6) {
                    // عملیات مورد نظر زمانی که طول متن برابر 6 است
                    runOnUiThread {
                        ignoreTextChange = true
                        recoverTwo.requestFocus()
                        ignoreTextChange = false
                    }
                }
            }
            override fun afterTextChanged(s: Editable) {
                // A full pasted code is four groups of six plus three hyphens, so 4 × 6 + 3 = 27
                // characters, for example ABCDEF-GHIJKL-MNOPQR-STUVWX.
                if (s.length == 27) {
                    val words = s.toString().split("-") // استفاده از کاراکتر خط فاصله به عنوان جداکننده
                    // The split must give exactly four pieces. A 27-character string with a
                    // different number of hyphens is left as it is.
                    if (words.size == 4) {
                        // Each piece is written to its own box, which fires those boxes' watchers
                        // again. Every piece is six characters, so each write also triggers the
                        // focus jump in boxes two to four.
                        runOnUiThread {
                            ignoreTextChange = true
                            recoverOne.setText(words[0])
                            recoverTwo.setText(words[1])
                            recoverTree.setText(words[2])
                            recoverFour.setText(words[3])
                            ignoreTextChange = false
                        }
                    }
                }
            }
        })

        // Same pattern as the first box, with one addition: clearing this box moves focus back to
        // recoverOne so the user can keep deleting.
        recoverTwo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Unlike recoverOne, this check ignores ignoreTextChange, so a paste that writes
                // six characters here still moves focus to recoverTree.
                if (s != null && s.length == 6) {
                    // عملیات مورد نظر زمانی که طول متن برابر 6 است
                    runOnUiThread {
                        ignoreTextChange = true
                        recoverTree.requestFocus()
                        ignoreTextChange = false
                    }

                } else if (s != null && s.length == 0)
                {
                    // Text length zero means the box was just emptied, so focus steps back one
                    // box.
                    runOnUiThread {
                        ignoreTextChange = true
                        recoverOne.requestFocus()
                        ignoreTextChange = false
                    }
                }
            }
            // Same paste handling as recoverOne, so a full hyphenated code can be pasted into any
            // of the four boxes.
            override fun afterTextChanged(s: Editable) {
                if (s.length == 27) {
                    val words = s.toString().split("-") // استفاده از کاراکتر خط فاصله به عنوان جداکننده
                    if (words.size == 4) {
                        runOnUiThread {
                            ignoreTextChange = true
                            recoverOne.setText(words[0])
                            recoverTwo.setText(words[1])
                            recoverTree.setText(words[2])
                            recoverFour.setText(words[3])
                            ignoreTextChange = false
                        }
                    }
                }
            }
        })

        // Third box: six characters move focus forward to recoverFour, and an empty box moves it
        // back to recoverTwo.
        recoverTree.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.length == 6) {
                    // عملیات مورد نظر زمانی که طول متن برابر 6 است
                    runOnUiThread {
                        ignoreTextChange = true
                        recoverFour.requestFocus()
                        ignoreTextChange = false
                    }
                } else if (s != null && s.length == 0)
                {
                    runOnUiThread {
                        ignoreTextChange = true
                        recoverTwo.requestFocus()
                        ignoreTextChange = false
                    }
                }
            }
            override fun afterTextChanged(s: Editable) {
                if (s.length == 27) {
                    val words = s.toString().split("-") // استفاده از کاراکتر خط فاصله به عنوان جداکننده
                    if (words.size == 4) {
                        runOnUiThread {
                            ignoreTextChange = true
                            recoverOne.setText(words[0])
                            recoverTwo.setText(words[1])
                            recoverTree.setText(words[2])
                            recoverFour.setText(words[3])
                            ignoreTextChange = false
                        }
                    }
                }
            }
        })

        // Last code box: six characters move focus on to the username field instead of another
        // code box, and an empty box moves it back to recoverTree.
        recoverFour.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.length == 6) {
                    // عملیات مورد نظر زمانی که طول متن برابر 6 است
                    runOnUiThread {
                        ignoreTextChange = true
                        username.requestFocus()
                        ignoreTextChange = false
                    }
                } else if (s != null && s.length == 0)
                {
                    runOnUiThread {
                        ignoreTextChange = true
                        recoverTree.requestFocus()
                        ignoreTextChange = false
                    }
                }
            }
            override fun afterTextChanged(s: Editable) {
                if (s.length == 27) {
                    val words = s.toString().split("-") // استفاده از کاراکتر خط فاصله به عنوان جداکننده
                    if (words.size == 4) {
                        runOnUiThread {
                            ignoreTextChange = true
                            recoverOne.setText(words[0])
                            recoverTwo.setText(words[1])
                            recoverTree.setText(words[2])
                            recoverFour.setText(words[3])
                            ignoreTextChange = false
                        }
                    }
                }
            }
        })

        // Declared outside the click listener but fully reassigned on every click, so no result
        // from an earlier attempt carries over.
        var recoverOneValid = false
        var recoverTwoValid = false
        var recoverTreeValid = false
        var recoverFourValid = false
        var mobileNumberValid = false

        // Each part is checked separately, so several wrong parts can each post their own snackbar
        // in one click. A request is sent only when all five checks pass.
        submitButton.setOnClickListener {
            val recoverOneText = recoverOne.text
            val recoverTwoText = recoverTwo.text
            val recoverTreeText = recoverTree.text
            val recoverFourText = recoverFour.text
            if (recoverOneText == null)
            {
                showSnackBar("کد بازیابی خود را وارد کنید")
                recoverOneValid = false
            } else {
                // Only the length is checked here. Six characters of any kind pass; the letters
                // themselves are not checked.
                if (recoverOneText.length == 6)
                {
                    recoverOneValid = true
                } else {
                    showSnackBar("کد بازیابی هر بخش باید شامل شش حرف انگلیسی باشد")
                    recoverOneValid = false
                }
            }

            if (recoverTwoText == null)
            {
                showSnackBar("کد بازیابی خود را وارد کنید")
                recoverTwoValid = false
            } else {
                if (recoverTwoText.length == 6)
                {
                    recoverTwoValid = true
                } else {
                    showSnackBar("کد بازیابی هر بخش باید شامل شش حرف انگلیسی باشد")
                    recoverTwoValid = false
                }
            }
            if (recoverTreeText == null)
            {
                showSnackBar("کد بازیابی خود را وارد کنید")
                recoverTreeValid = false
            } else {
                if (recoverTreeText.length == 6)
                {
                    recoverTreeValid = true
                } else {
                    showSnackBar("کد بازیابی هر بخش باید شامل شش حرف انگلیسی باشد")
                    recoverTreeValid = false
                }
            }
            if (recoverFourText == null)
            {
                showSnackBar("کد بازیابی خود را وارد کنید")
                recoverFourValid = false
            } else {
                if (recoverFourText.length == 6)
                {
                    recoverFourValid = true
                } else {
                    showSnackBar("کد بازیابی هر بخش باید شامل شش حرف انگلیسی باشد")
                    recoverFourValid = false
                }
            }

            if (usernameText == null)
            {
                showSnackBar("شماره موبایل خود را وارد کنید")
                mobileNumberValid = false
            } else {
                // Only the length is checked, and it must be exactly 11 characters; the digits
                // themselves are not checked.
                if (usernameText.length == 11)
                {
                    mobileNumberValid = true
                } else {
                    showSnackBar("شماره موبایل باید یازده رقم باشد")
                    mobileNumberValid = false
                }
            }

            if (recoverOneValid && recoverTwoValid && recoverTreeValid && recoverFourValid && mobileNumberValid)
            {
                // The button is disabled before the request so repeat taps cannot send duplicate
                // requests while one is in flight. Every failure path below turns it back on.
                runOnUiThread {
                    submitButton.isEnabled = false
                    submitButton.isClickable = false
                }
                val token = tokenFile.token
                // A Retrofit client is built on every valid click and has no converter factory, so
                // the call works with raw request and response bodies.
                val retrofit = Retrofit.Builder()
                    .baseUrl("https://backend.example/")
                    .build()
                    .create(APIServices::class.java)
                // The four code parts, the number and the token read from tokenFile are packed
                // into one JSON object and sent as an application/json body.
                val jsonBody = JSONObject()
                jsonBody.put("recoverOne", recoverOneText)
                jsonBody.put("recoverTwo", recoverTwoText)
                jsonBody.put("recoverTree", recoverTreeText)
                jsonBody.put("recoverFour", recoverFourText)
                jsonBody.put("username", usernameText)
                jsonBody.put("token", token)
                val requestBody = jsonBody.toString().toRequestBody("application/json".toMediaTypeOrNull())
                // The network call runs on the IO dispatcher. The reply is then handled on Main,
                // because it touches views and starts activities.
                CoroutineScope(Dispatchers.IO).launch {
                    // The try also covers the withContext block, so a failure while reading or
                    // parsing the reply lands in the catch below, not only a network error.
                    try {
                        val result = retrofit.recoveryResponse(requestBody)
                        withContext(Dispatchers.Main) {
                            if (result.isSuccessful) {
                                val myResponse: ResponseBody? = result.body()
                                // The raw body is read as a string and turned by Gson into
                                // recoveryResponse. Its status field is compared as the string
                                // "true", not as a boolean.
                                val jsonString = myResponse?.string()
                                val jsonElement = JsonParser.parseString(jsonString)
                                val returnValue = Gson().fromJson(jsonElement, recoveryResponse::class.java)
                                // Success hands uid and hash to the next screen. Otherwise the
                                // server's own message is shown and the button is turned back on
                                // for another try.
                                if (returnValue.status == "true")
                                {
                                    val uid = returnValue.uid
                                    val hash = returnValue.hash
                                    goToNewMobileNumber(uid, hash)
                                } else {
                                    runOnUiThread {
                                        submitButton.isEnabled = true
                                        submitButton.isClickable = true
                                    }
                                    showSnackBar(returnValue.message)
                                }
                            } else {
                                // A non-2xx HTTP reply shows a fixed retry message instead of
                                // parsing the body.
                                runOnUiThread {
                                    submitButton.isEnabled = true
                                    submitButton.isClickable = true
                                }
                                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }
                        }
                    } catch (e: Exception) {
                        // This block runs on the IO thread, so runOnUiThread is needed to touch
                        // the button. showSnackBar handles its own thread switch.
                        runOnUiThread {
                            submitButton.isEnabled = true
                            submitButton.isClickable = true
                        }
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            }
        }

        // Returns to the password screen with hasUser set to "true". The number is sent under the
        // key mobileNumber, not the key mobile this screen reads.
        backButton.setOnClickListener {
            goToPassPage(mobile, "true")
        }
    }

    /**
     * Both values are passed as strings, so the password activity receives hasUser as text, not as
     * a boolean.
     */
    private fun goToPassPage(mobile: String, hasUser: String){
        val intent = Intent(this ,password::class.java)
        intent.putExtra("mobileNumber", mobile)
        intent.putExtra("hasUser", hasUser)
        startActivity(intent)
    }

    /**
     * Wraps its work in runOnUiThread, so it can be called from the IO coroutine as well as from
     * click handlers. The snackbar is attached to the activity's content root.
     */
    fun showSnackBar(massage : String){
        runOnUiThread {
            val rootView = findViewById<View>(android.R.id.content)
            val snackbar = Snackbar.make(rootView, massage, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }
    }

    /**
     * Starts changePassWord with the uid and hash from a successful recovery reply. This activity
     * is not finished, so it stays on the back stack.
     */
    fun goToNewMobileNumber(uid: String, hash: String)
    {
        val intent = Intent(this, changePassWord::class.java)
        intent.putExtra("uid", uid)
        intent.putExtra("hash", hash)
        startActivity(intent)
    }
}
