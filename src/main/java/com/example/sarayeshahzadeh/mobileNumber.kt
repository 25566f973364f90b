/*
 * Gathers a mobile number, posts it with a stored token as JSON to the OTP login endpoint, and on
 * success opens the password screen. The click handler checks the input, then builds the request
 * on the main thread. It then runs the call on an IO coroutine and switches back to Main to read
 * the reply. The button stays disabled from the request until a reply or error arrives, so each
 * path through the handler re-enables it.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit

class mobileNumber : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_number)


        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val button: Button = findViewById(R.id.nweNumber)
        val mobileNumber: EditText = findViewById(R.id.mobineNewNumber)

        button.setOnClickListener {
            if (mobileNumber.text == null) {
                showSnackBar("شماره موبایل خود را وارد کنید")
                return@setOnClickListener
            }

            // Input shorter than eleven characters, such as a four-digit entry, only shows a
            // snackbar and sends nothing.
            if (mobileNumber.text.length < 11) {
                showSnackBar("شماره موبایل باید حداقل شامل یازده رقم باشد")
            } else {

                // Disabling the button blocks repeat taps from sending duplicate requests while
                // one is in flight. Each outcome below turns it back on.
                runOnUiThread {
                    button.isEnabled = false
                    button.isClickable = false
                }

                val token: String = tokenFile.token

                val retrofit = Retrofit.Builder()
                    .baseUrl("https://api.example/")
                    .build()
                    .create(APIServices::class.java)

                // The JSON body carries two fields, the number as typed and the token read from
                // tokenFile.
                val body = JSONObject()
                body.put("mobileNumber", mobileNumber.text)
                body.put("token", token)

                val mediaType = "application/json".toMediaType()
                val requestBody = body.toString().toRequestBody(mediaType)

                // The request runs on the IO dispatcher so it does not block the UI thread. The
                // reply is handled after switching back to Main.
                CoroutineScope(Dispatchers.IO).launch {

                    try {
                        val response = retrofit.loginWithOtpResponse(requestBody)
                        withContext(Dispatchers.Main) {
                            if (response.isSuccessful) {
                                val responseBody: ResponseBody? = response.body()

                                // The raw body text becomes a JSON tree, which Gson then maps onto
                                // loginWithOtpResponse. A parse failure here is thrown out of
                                // withContext and lands in the catch below.
                                val jsonElement: JsonElement =
                                    JsonParser.parseString(responseBody?.string())

                                val otpResponse: loginWithOtpResponse = Gson().fromJson(
                                    jsonElement,
                                    loginWithOtpResponse::class.java
                                )

                                // Status is compared as text, so only the exact string "true"
                                // counts as success. Any other value shows the server's message
                                // and keeps the user here.
                                if (otpResponse.status == "true") {

                                    showSnackBar(otpResponse.message)
                                    // The typed number and the server's hasUser string go to the
                                    // password screen as intent extras.
                                    goToPassPage(mobileNumber.text.toString(), otpResponse.hasUser)
                                    runOnUiThread {
                                        button.isEnabled = true
                                        button.isClickable = true
                                    }

                                }else{

                                    runOnUiThread {
                                        button.isEnabled = true
                                        button.isClickable = true
                                    }
                                    showSnackBar(otpResponse.message)
                                }


                            }else{
                                runOnUiThread {
                                    button.isEnabled = true
                                    button.isClickable = true
                                }
                                // A non-2xx HTTP reply gets a generic retry message, because its
                                // body is not parsed.
                                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }
                        }
                    } catch (e: Exception) {
                        // Network or parsing failure: let the user try again
                        runOnUiThread {
                            button.isEnabled = true
                            button.isClickable = true
                        }
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                    }

                }

        }

    }


    /**
     * Posting through runOnUiThread lets this be called from any thread. The snackbar attaches to
     * the activity's root content view.
     */
    fun showSnackBar(text: String) {
        runOnUiThread { Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show() }
    }

    /**
     * The password activity receives both values under the extra keys "mobileNumber" and
     * "hasUser".
     */
    fun goToPassPage(mobileNumber: String, hasUser: String) {
        val intent = Intent(this, password::class.java)
        intent.putExtra("mobileNumber", mobileNumber)
        intent.putExtra("hasUser", hasUser)
        startActivity(intent)
    }

}
