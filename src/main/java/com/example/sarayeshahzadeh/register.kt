/*
 * Runs a registration screen that reads a six-digit password twice, from two rows of
 * single-character fields, and posts it with the phone number to a backend. onCreate wires both
 * rows and the register button. The click handler checks the two entries, builds a JSON body and
 * sends it on an IO coroutine. On success it stores the returned hash and uid in a cache file and
 * opens the recover-code screen. The button is disabled when a submission starts, and the failure
 * paths re-enable it.
 */
package com.example.sarayeshahzadeh

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit

class register : AppCompatActivity() {
    /**
     * Assigned in onCreate. The click handler, its coroutine and every failure path toggle its
     * enabled and clickable state through runOnUiThread.
     */
    lateinit var regist: Button
    /**
     * Read from the "mobile" extra. If that extra is absent this stays null, and
     * phoneNumber.toString() then puts the text "null" into the request.
     */
    var phoneNumber: String? = null

    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        regist = findViewById<Button>(R.id.registBtn)
        var backToPrev = findViewById<ImageView>(R.id.backToNumber)
        phoneNumber = intent.getStringExtra("mobile")
        val digit1Input = findViewById<EditText>(R.id.digit1Input)
        val digit2Input = findViewById<EditText>(R.id.digit2Input)
        val digit3Input = findViewById<EditText>(R.id.digit3Input)
        val digit4Input = findViewById<EditText>(R.id.digit4Input)
        val digit5Input = findViewById<EditText>(R.id.digit5Input)
        val digit6Input = findViewById<EditText>(R.id.digit6Input)

        // Each field's watcher gets the field after it. The sixth field gets no watcher of its
        // own.
        digit1Input.addTextChangedListener(DigitTextWatcher(digit1Input, digit2Input))
        digit2Input.addTextChangedListener(DigitTextWatcher(digit2Input, digit3Input))
        digit3Input.addTextChangedListener(DigitTextWatcher(digit3Input, digit4Input))
        digit4Input.addTextChangedListener(DigitTextWatcher(digit4Input, digit5Input))
        digit5Input.addTextChangedListener(DigitTextWatcher(digit5Input, digit6Input))

        // Action id 6 is the IME "done" action
        digit5Input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 6) {
                // "Done" on the fifth field only validates the six fields and shows a snackbar.
                // Registration starts only from the register button.
                processInput(
                    digit1Input,
                    digit2Input,
                    digit3Input,
                    digit4Input,
                    digit5Input,
                    digit6Input
                )
                true
            } else {
                false
            }
        }


        // A second row of six fields holds the confirmation copy and is wired the same way as the
        // first row.
        val digit1InputTwo = findViewById<EditText>(R.id.digit1InputTwo)
        val digit2InputTwo = findViewById<EditText>(R.id.digit2InputTwo)
        val digit3InputTwo = findViewById<EditText>(R.id.digit3InputTwo)
        val digit4InputTwo = findViewById<EditText>(R.id.digit4InputTwo)
        val digit5InputTwo = findViewById<EditText>(R.id.digit5InputTwo)
        val digit6InputTwo = findViewById<EditText>(R.id.digit6InputTwo)

        digit1InputTwo.addTextChangedListener(DigitTextWatcher(digit1InputTwo, digit2InputTwo))
        digit2InputTwo.addTextChangedListener(DigitTextWatcher(digit2InputTwo, digit3InputTwo))
        digit3InputTwo.addTextChangedListener(DigitTextWatcher(digit3InputTwo, digit4InputTwo))
        digit4InputTwo.addTextChangedListener(DigitTextWatcher(digit4InputTwo, digit5InputTwo))
        digit5InputTwo.addTextChangedListener(DigitTextWatcher(digit5InputTwo, digit6InputTwo))
        digit5InputTwo.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 6) {
                processInput(
                    digit1InputTwo,
                    digit2InputTwo,
                    digit3InputTwo,
                    digit4InputTwo,
                    digit5InputTwo,
                    digit6InputTwo
                )
                true
            } else {
                false
            }
        }

        regist.setOnClickListener {
            // The button is disabled before any check, so repeated taps cannot start parallel
            // requests. Each path that ends without navigating turns it back on.
            runOnUiThread {
                regist.isEnabled = false
                regist.isClickable = false
            }

            // The password is the six fields concatenated in order, so empty fields shorten it.
            // For example, 1, 2, empty, 4, 5, 6 gives "12456", which has length 5.
            val password =
                "${digit1Input.text}${digit2Input.text}${digit3Input.text}${digit4Input.text}${digit5Input.text}${digit6Input.text}"
            // Six characters always fit in an Int (at most 999999). The parsed value is thrown
            // away, so the call only detects non-numeric text: "12a456" throws, shows the dialog
            // and sends nothing.
            if (password.length == 6) {
                try {
                    password.toInt()
                } catch (e: NumberFormatException) {
                    dialog("خطا", "ورودی نامعتبر")
                    runOnUiThread {
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    return@setOnClickListener
                }
            } else if (password.length != 6) {
                // This branch neither returns nor re-enables the button, so execution continues.
                // For "12456" the length check further down fails, which re-enables the button and
                // shows a snackbar.
                dialog("خطا", "ورودی باید شش رقم باشد")
            }
            // The confirmation string is built from the second row and goes through the same parse
            // and length steps as the password.
            val passwordConfirm =
                "${digit1InputTwo.text}${digit2InputTwo.text}${digit3InputTwo.text}${digit4InputTwo.text}${digit5InputTwo.text}${digit6InputTwo.text}"
            if (passwordConfirm.length == 6) {
                try {
                    passwordConfirm.toInt()

                } catch (e: NumberFormatException) {
                    dialog("خطا", "ورودی نامعتبر")
                    runOnUiThread {
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    return@setOnClickListener
                }
            } else if (passwordConfirm.length != 6) {
                dialog("خطا", "ورودی باید شش رقم باشد")
            }
            var isDigitOneChecked = false
            var isDigitTwoChecked = false
            if (passwordConfirm == null) {
                showSnackBar("لطفا تکرار رمز عبور خود را وارد کنید")
            } else {
                // Spaces are removed before counting. A six-character entry containing a space has
                // already failed toInt above and returned.
                val digitTwo = passwordConfirm.replace(" ", "")
                if (digitTwo.length >= 6) {
                    isDigitTwoChecked = true
                } else {
                    runOnUiThread {
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    showSnackBar("تکرار رمز عبور شما باید حداقل شامل چهار رقم باشد")
                }
            }

            if (password == null) {
                showSnackBar("لطفا رمز عبور خود را وارد کنید")
            } else {
                val digitOne = password.replace(" ", "")
                if (digitOne.length >= 6) {
                    isDigitOneChecked = true
                } else {
                    runOnUiThread {
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    showSnackBar("رمز عبور شما باید حداقل شامل چهار رقم باشد")
                }
            }
            // The request is sent only when both lengths passed and the two strings are equal,
            // character for character.
            if (isDigitOneChecked && isDigitTwoChecked) {
                if (password == passwordConfirm) {
                    // The token is read from tokenFile at click time and sent as the "token"
                    // field.
                    val token = tokenFile.token
                    // A new Retrofit service is built on every accepted click. The response body
                    // is read as raw text and parsed with Gson below.
                    val retrofit = Retrofit.Builder()
                        .baseUrl("https://backend.example/")
                        .build()
                        .create(APIServices::class.java)

                    val jsonObject = JSONObject()
                    // The request is a JSON object with four string fields: mobile, password,
                    // passwordConfirm and token.
                    jsonObject.put("mobile", phoneNumber.toString())
                    jsonObject.put("password", password)
                    jsonObject.put("passwordConfirm", passwordConfirm)
                    jsonObject.put("token", token)
                    val jsonString = jsonObject.toString()
                    val registPass =
                        jsonString.toRequestBody("application/json".toMediaTypeOrNull())


                    // The network call runs on an IO-dispatched coroutine. UI work inside it goes
                    // through runOnUiThread, either directly or via showSnackBar.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val response = retrofit.registerResponse(registPass)
                            withContext(Dispatchers.IO) {
                                if (response.isSuccessful) {
                                    // If the body is missing or is not valid JSON, parsing throws.
                                    // The catch below then re-enables the button and shows the
                                    // retry message.
                                    val responseBody = response.body()
                                    val jsonElement: JsonElement =
                                        JsonParser.parseString(responseBody?.string())
                                    val gson = Gson()
                                    val registration =
                                        gson.fromJson(jsonElement, registerResponse::class.java)
                                    // Success is decided by the status field being the exact
                                    // string "true", not by the HTTP code alone.
                                    if (registration.status == "true") {
                                        showSnackBar(registration.message)
                                        // With hash "ab" and uid "7", this writes
                                        // {'hash':'ab','uid':'7'}. FileOutputStream without append
                                        // replaces any earlier loginDetails.txt.
                                        val jsonData: String = "{'hash':'" + registration.hash + "','uid':'" + registration.uid + "'}"
                                        val file = File(this@register.cacheDir, "loginDetails.txt")
                                        val stream = FileOutputStream(file)
                                        stream.write(jsonData.toByteArray())
                                        stream.close()
                                        // On success the button stays disabled, because the flow
                                        // moves on to the recover-code screen carrying the
                                        // server's recoverCode.
                                        goToRecoverPage(registration.recoverCode)

                                    } else {
                                        // A well-formed response with a status other than "true"
                                        // shows the server's own message.
                                        runOnUiThread {
                                            regist.isEnabled = true
                                            regist.isClickable = true
                                        }
                                        showSnackBar(registration.message)

                                    }
                                } else {
                                    // A non-2xx HTTP response falls here and shows a generic retry
                                    // message.
                                    runOnUiThread {
                                        regist.isEnabled = true
                                        regist.isClickable = true
                                    }
                                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")

                                }
                            }
                        } catch (e: Exception) {
                            // This catches any exception thrown by the call, parsing or file
                            // write.
                            runOnUiThread {
                                regist.isEnabled = true
                                regist.isClickable = true
                            }
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")

                        }
                    }
                } else {
                    // Both entries are valid but differ, so nothing is sent.
                    runOnUiThread {
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    showSnackBar("رمز عبور یکسان نمی باشد")
                }
            }

        }


        backToPrev.setOnClickListener {
            backToRegistOrLoginPage()
        }
    }

    /**
     * The fields are joined in argument order. The input counts as valid only when the result has
     * exactly six characters and parses as an Int. The outcome is reported only in a snackbar.
     */
    private fun processInput(vararg editTexts: EditText) {
        val concatenatedText = editTexts.joinToString("") { it.text.toString() }

        // Check if the concatenated text is a valid 6-digit number
        if (concatenatedText.length == 6) {
            try {
                val number = concatenatedText.toInt()
                showSnackBar("عدد شش رقمی وارد شده: $number")
            } catch (e: NumberFormatException) {
                showSnackBar("ورودی نامعتبر")
            }
        } else {
            showSnackBar("ورودی باید شش رقم باشد")
        }
    }

    internal fun showSnackBar(message: String) {
        // runOnUiThread lets the coroutine and other background code call this. The snackbar is
        // attached to the activity's content view.
        runOnUiThread { Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
    }

    /**
     * Passes mobileNumber and uid to the verification screen under the extra keys "mobileNumber"
     * and "uid".
     */
    private fun goToVerifyPage(mobileNumber: String?, uid: String?) {
        val intent = Intent(this, veryficationCode::class.java)
        intent.putExtra("mobileNumber", mobileNumber)
        intent.putExtra("uid", uid)
        startActivity(intent)
    }

    private fun backToRegistOrLoginPage() {
        // Starts the login-or-register screen without finishing this activity.
        val intent = Intent(this, loginOrRegister::class.java)
        startActivity(intent)
    }

    /**
     * The recover code travels under the "recoverCode" extra. A null code is put as a null extra.
     */
    internal fun goToRecoverPage(recoverCode: String?) {
        val intent = Intent(this, reCoverCode::class.java)
        intent.putExtra("recoverCode", recoverCode)
        startActivity(intent)
    }

    /**
     * A chunk is accepted only if every character is an ASCII letter or digit, a-z, A-Z or 0-9.
     * Returning "" drops the whole inserted chunk, and returning null keeps it unchanged.
     */
    fun setEnglishInputFilter(editText: EditText) {
        // Assigning filters replaces every filter already set on the field. Any length limit from
        // the layout is dropped along with the rest.
        editText.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            val pattern = Regex("[a-zA-Z0-9]+")

            // A dialog opens for every rejected chunk, so one paste of mixed text produces one
            // dialog.
            if (source != null) {
                val all = source.toString().all {
                    it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9'
                }

                if (!all) {
                    dialog("خطا", "فقط حروف و اعداد انگلیسی وارد کنید")
                    ""
                } else {
                    null
                }
            } else {
                null
            }
        })
    }

    private fun dialog(title: String, message: String) {
        // Posted to the UI thread, so the click handler and background code can both call it. The
        // single button only closes the dialog.
        runOnUiThread {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.apply {
                setTitle(title)
                setMessage(message)
                setPositiveButton("فهمیدم") { dialog, _ ->
                    dialog.dismiss()

                }
            }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }
    }

}
