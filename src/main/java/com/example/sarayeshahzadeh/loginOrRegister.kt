/*
 * Shows a support number fetched from the backend on an IO coroutine, or a Snackbar if the fetch
 * fails. The login button opens mobileNumber. The back button moves the app to the background
 * instead of closing this screen.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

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

import org.json.JSONObject

import retrofit2.Retrofit

class loginOrRegister : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_or_register)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val btnLogin = findViewById<Button>(R.id.login)
        val tvSupportNumber = findViewById<TextView>(R.id.supportNumber)

        // No converter factory is added, so the call returns a raw ResponseBody that is parsed by
        // hand with Gson below.
        val service = Retrofit.Builder().baseUrl("https://backend.example/")
            .build().create(APIServices::class.java)

        // JSONObject().toString() yields "{}", so the request sends an empty JSON object with an
        // application/json type.
        val jsonString = JSONObject().toString()

        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())

        // The call runs off the main thread, so every view change below goes through
        // runOnUiThread, either directly or through showSnackBar.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = service.getSupportNumberResponse(requestBody)
                withContext(Dispatchers.IO) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        // The body text is parsed into a JsonElement and then mapped onto
                        // getSupportNumberResponse, whose number field fills the TextView.
                        val supportNumber: getSupportNumberResponse =
                            Gson().fromJson(JsonParser.parseString(responseBody?.string()), getSupportNumberResponse::class.java)
                        runOnUiThread {
                            tvSupportNumber.text = supportNumber.number
                        }
                    } else {
                      showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            } catch (e: Exception) {
                // A thrown exception, from the network or from parsing, shows the same message as
                // a non-success response.
                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
            }
        }

        btnLogin.setOnClickListener {
            val intent = Intent(this, mobileNumber::class.java)
            startActivity(intent)
        }
    }

    /**
     * This posts to the UI thread so background coroutines can call it. The Snackbar is anchored
     * to the activity's root content view.
     */
    internal fun showSnackBar(message: String) {
        runOnUiThread {
            Snackbar.make(
                findViewById(android.R.id.content),
                message, Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * super is not called, so back never finishes this screen. moveTaskToBack(false) sends the
     * task to the background only when this activity is the task root.
     */
    override fun onBackPressed() {
        moveTaskToBack(false)
    }
}
