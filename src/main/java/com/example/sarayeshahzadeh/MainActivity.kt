/*
 * Runs the login screen. A tap on the login button disables it, checks the username length, then
 * posts a JSON body with the username, password and tokenFile.token to service.loginResponse
 * through Retrofit on an IO coroutine. If the reply is an HTTP success and its parsed status is
 * the string "true", it writes hash and uid to a cache file and starts app, leaving the button
 * disabled. Every other outcome turns the button back on and shows a snackbar. A separate text
 * view opens the recovery screen.
 */
package com.example.sarayeshahzadeh

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit

class MainActivity : AppCompatActivity() {
    /**
     * A field rather than a local because the coroutine branches re-enable it later; it is
     * assigned in onCreate before any listener can run.
     */
    lateinit var login: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        login = findViewById(R.id.login)
        val userName = findViewById<EditText>(R.id.userName)
        val password = findViewById<EditText>(R.id.password)
        val recoveryPage = findViewById<TextView>(R.id.recoveryPage)
        login.setOnClickListener {
            // The click listener already runs on the main thread, so this disables the button at
            // once and blocks repeated taps while a request is pending.
            runOnUiThread {
                login.isClickable = false
                login.isEnabled = false
            }
            // Validation happens before any network work: a username of 5 characters re-enables
            // the button and shows a snackbar without sending a request.
            if(userName.text == null){
                runOnUiThread {
                    login.isClickable = true
                    login.isEnabled = true
                }
                showSnackBar("نام کاربری خود را وارد کنید")
            } else if (userName.text.length < 6){
                runOnUiThread {
                    login.isClickable = true
                    login.isEnabled = true
                }
                showSnackBar("نام کاربری باید حداقل شامل یازده رقم باشد")
            }else {
                // The token is read at click time and travels in the same body as the credentials.
                val token = tokenFile.token
                // No converter is added, so the call returns a raw ResponseBody that is parsed by
                // hand below.
                val retrofit = Retrofit.Builder()
                    .baseUrl("https://app-server.example/")
                    .build()
                val service = retrofit.create(APIServices::class.java)
                val jsonObject = JSONObject()
                jsonObject.put("username", userName.text)
                jsonObject.put("password", password.text)
                jsonObject.put("token", token)
                val jsonObjectString = jsonObject.toString()
                // Create RequestBody
                val requestBody =
                    jsonObjectString.toRequestBody("application/json".toMediaTypeOrNull())

                // The request runs off the main thread in a new CoroutineScope that is not bound
                // to this activity.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response: retrofit2.Response<ResponseBody> =
                            service.loginResponse(requestBody)

                        withContext(Dispatchers.IO) {

                            // isSuccessful covers HTTP 2xx codes only; any other code gets the
                            // generic retry message.
                            if (response.isSuccessful) {
                                val responseBody = response.body()
                                // The body is read once as a string, parsed into a JSON tree, and
                                // then mapped by Gson onto loginResponse.
                                val jsonElement =
                                    JsonParser.parseString(responseBody?.string())
                                val data =
                                    Gson().fromJson(jsonElement, loginResponse::class.java)

                                // Only the exact string "true" counts as success; any other status
                                // shows the server's message and frees the button.
                                if (data.status == "true") {
                                    showSnackBar(data.message)
                                    var string = "{'hash':'${data.hash}','uid':'${data.uid}'}"
                                    val file = File(cacheDir, "loginDetails.txt")
                                    // Opening without append replaces any earlier
                                    // loginDetails.txt, and use closes the stream even if the
                                    // write throws.
                                    val fos: FileOutputStream = FileOutputStream(file)
                                    fos.use { it.write(string.toByteArray()) }
                                    // app is started only after the file has been written.
                                    openApp()
                                } else {
                                    runOnUiThread {
                                        login.isClickable = true
                                        login.isEnabled = true
                                    }
                                    showSnackBar(data.message)
                                }
                            } else {
                                // Handle error
                                runOnUiThread {
                                    login.isClickable = true
                                    login.isEnabled = true
                                }
                                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }
                        }
                    } catch (e: Exception) {
                        // Handle exception
                        runOnUiThread {
                            // Network errors, parse failures and file-write failures all end up
                            // here, so the button is turned back on before the retry message
                            // appears.
                            login.isClickable = true
                            login.isEnabled = true
                        }
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            }
        }
        recoveryPage.setOnClickListener {
            goToRecoverPage()
        }

    }
    /**
     * Builds an AlertDialog on the UI thread with a single positive button that dismisses it.
     */
    private fun dialog(title : String, message : String)
    {
        runOnUiThread {
            val dialog: AlertDialog.Builder =
                AlertDialog.Builder(this)
            dialog.setTitle(title).setMessage(message)
                .setPositiveButton("فهمیدم") { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                }
            val myDialog: AlertDialog = dialog.create()
            myDialog.show()
        }
    }
    fun showSnackBar(message : String)
    {
        // Posting to the UI thread lets the IO coroutine call this directly; the snackbar is
        // anchored to the activity's root content view.
        runOnUiThread {
            val rootView = findViewById<View>(android.R.id.content)
            val snackBar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
            snackBar.show()
        }
    }
    private fun goToPassPage(userName : String,uid : String){
        // Sends the username under the extra key "mobileNumber", together with uid.
        val intent1 = Intent(this, password::class.java)
        intent1.putExtra("mobileNumber",userName)
        intent1.putExtra("uid",uid)
        startActivity(intent1)
    }
    private fun goToRecoverPage(){
        val intent1 = Intent(this, recoveryAccountPage::class.java)
        startActivity(intent1)
    }
    /**
     * Starts app with hasUser set to the string "true", as the script bridge does.
     */
    fun openApp(){
        val intent1 = Intent(this, app::class.java)
        intent1.putExtra("hasUser","true")
        startActivity(intent1)
    }
}
