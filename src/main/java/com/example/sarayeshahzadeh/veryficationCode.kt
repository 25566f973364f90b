/*
 * Runs the screen where the user types the SMS code sent to the mobile number and uid handed over
 * by the previous screen. onCreate starts a two-minute countdown and wires the buttons.
 * checkVeriFy posts the code with the shared token from tokenFile and, on a "true" status, saves
 * the returned hash and uid before opening reCoverCode. reSendCode asks the backend for a new SMS
 * and, on success, restarts the same countdown. The submit button's enabled state is the shared
 * gate: it is off while a check is in flight, after the timer expires, or after a failed resend.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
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
import org.json.JSONObject
import retrofit2.Retrofit

class veryficationCode : AppCompatActivity()
{

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veryfication_code)

        val statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        window.statusBarColor = statusBarColor

        // get mobile number and uid
        val mobileNumber = intent.getStringExtra("mobileNumber")
        // Both extras are nullable; the toString() calls below turn a missing extra into the text
        // null in the request body.
        val uid = intent.getStringExtra("uid")


        val timerShow = findViewById<TextView>(R.id.timeCounter)
        val backButton = findViewById<ImageView>(R.id.backToNumber)
        val timerBox = findViewById<RelativeLayout>(R.id.counterBox)
        val reSend = findViewById<TextView>(R.id.reSend)
        val button = findViewById<Button>(R.id.signin)
        val otpInput = findViewById<EditText>(R.id.otp)


        backButton.setOnClickListener {
            backToRegistPage()
        }


        // two-minute countdown; afterwards only resending is possible
        object : CountDownTimer(120000,1000)
        {
            /**
             * Formats the remaining time as m:ss behind a fixed leading zero, e.g. 75000 ms gives
             * minute 1 and seconds 15, shown as 01:15, while 65000 ms gives 01:05 through the
             * padding branch.
             */
            override fun onTick(finishT: Long)
            {
                val minute = (finishT/60000) %60
                val seconds = (finishT/1000) %60
                val second = seconds.toString()


                timerShow.text = "0${minute}:${if (seconds < 10) "0${seconds}" else second}"

            }

            /**
             * Hides the timer, reveals the resend link and disables submit; after this only a
             * successful reSendCode turns submit back on.
             */
            override fun onFinish()
            {
                runOnUiThread {
                    timerBox.visibility = View.GONE
                    reSend.visibility = View.VISIBLE


                    button.isEnabled = false
                    button.isClickable = false

                }

            }

        }.start()


        // Only a code shorter than five characters is rejected here; longer input is sent as
        // typed.
        button.setOnClickListener {

            if(otpInput.text == null)
            {
                showSnackBar("لطفا کد تایید پیامک شده یه گوشی موبایلتان را وارد کنید")
            }

            else if(otpInput.text.toString().length < 5)
            {
                showSnackBar("کد تایید باید شامل پنج رقم باشد")
            }

            else
            {
                // The button is switched off before the request so a second tap cannot send a
                // duplicate check; checkVeriFy turns it back on for every failure path.
                runOnUiThread {
                    button.isEnabled = false
                    button.isClickable = false

                }

                checkVeriFy(otpInput.text.toString(),uid.toString())

            }


        }

        reSend.setOnClickListener {

            // send again sms code
            reSendCode(mobileNumber.toString(),uid.toString())


        }

    }


    /**
     * Sends otp, uid and token as a JSON body, makes the call on the IO dispatcher, then switches
     * to Main to read the raw response text and map it with Gson into checkVerifyResponse.
     */
    fun checkVeriFy(otp:String,uid:String)
    {
        val button = findViewById<Button>(R.id.signin)

        // The token is read at call time, so whatever tokenFile holds at that moment is sent.
        val token = tokenFile.token


        val retrofit = Retrofit.Builder().baseUrl("https://backend.example/").build()

        val services = retrofit.create(APIServices::class.java)

        val jsonObject = JSONObject()
        jsonObject.put("otp",otp)
        jsonObject.put("uid",uid)
        jsonObject.put("token",token)

        val jsonString = jsonObject.toString()

        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())


        // Each call launches in its own new scope; the network call runs on IO and all view
        // changes happen after the switch to Main.
        CoroutineScope(Dispatchers.IO).launch {


            try
            {
                val response = services.checkVerifyResponse(requestBody)

                withContext(Dispatchers.Main)
                {

                    if (response.isSuccessful)
                    {
                        val jsonElement = JsonParser.parseString(response.body()?.string())
                        val anlysisData = Gson().fromJson(jsonElement, checkVerifyResponse::class.java)


                        // The status field is compared as the string "true", so any other value,
                        // including "True", takes the failure branch.
                        if (anlysisData.status == "true")
                        {
                            showSnackBar(anlysisData.message)

                            // keep the login hash and uid in the cache directory
                            val writeToken = "{'hash':'${anlysisData.hash}','uid':'${anlysisData.uid}'}"
                            // FileOutputStream replaces any earlier contents, so only the latest
                            // login is kept.
                            val file = File(cacheDir, "loginDetails.txt")
                            val stream = FileOutputStream(file)
                            stream.write(writeToken.toByteArray())
                            stream.close()

                            // Navigation happens only after the login details are written, and the
                            // recovery code travels under the extra key recoverCode.
                            goToReCoverPage(anlysisData.reCoverCode)


                        }

                        else
                        {

                            // A rejected code re-enables submit so the user can correct it while
                            // the countdown is still running.
                            runOnUiThread {

                                button.isEnabled = true
                                button.isClickable = true

                            }

                            showSnackBar(anlysisData.message)

                        }


                    }

                    else
                    {
                        // A non-success HTTP status is handled like a rejected code but with a
                        // generic retry message.
                        runOnUiThread {

                            button.isEnabled = true
                            button.isClickable = true


                        }

                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }

                }
            }

            catch (e:Exception)
            {
                // Network errors and response parsing errors both end here, restoring the button
                // and showing the same retry message.
                runOnUiThread {

                    button.isEnabled = true
                    button.isClickable = true

                }

                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
            }

        }


    }

    /**
     * Mirrors checkVeriFy with mobile in place of otp; success re-enables submit, swaps the resend
     * link for the timer and starts a fresh two-minute countdown, while every failure leaves
     * submit disabled so resending is the only way on.
     */
    fun reSendCode(mobile:String,uid:String)
    {

        val timerShow = findViewById<TextView>(R.id.timeCounter)
        val timerBox = findViewById<RelativeLayout>(R.id.counterBox)
        val reSend = findViewById<TextView>(R.id.reSend)
        val button = findViewById<Button>(R.id.signin)


        // The same shared token as in checkVeriFy is included in the resend request.
        val token = tokenFile.token


        val retrofit = Retrofit.Builder().baseUrl("https://backend.example/").build()

        val services = retrofit.create(APIServices::class.java)

        val jsonObject = JSONObject()
        jsonObject.put("mobile",mobile)
        jsonObject.put("uid",uid)
        jsonObject.put("token",token)

        val jsonString = jsonObject.toString()

        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())


        CoroutineScope(Dispatchers.IO).launch {


            try
            {
                val response = services.creSendResponse(requestBody)

                withContext(Dispatchers.Main)
                {

                    if (response.isSuccessful)
                    {
                        val jsonElement = JsonParser.parseString(response.body()?.string())
                        val anlysisData = Gson().fromJson(jsonElement, creSendResponse::class.java)


                        // As in checkVeriFy, success depends on the string "true" in the parsed
                        // body.
                        if (anlysisData.status == "true")
                        {

                            runOnUiThread {

                                button.isEnabled = true
                                button.isClickable = true


                                timerBox.visibility = View.VISIBLE
                                reSend.visibility = View.GONE

                            }

                            showSnackBar(anlysisData.message)

                            // Same countdown and expiry behaviour as the one started in onCreate;
                            // it ends by disabling submit again.
                            object : CountDownTimer(120000,1000)
                            {
                                override fun onTick(finishT: Long)
                                {
                                    val minute = (finishT/60000) %60
                                    val seconds = (finishT/1000) %60
                                    val second = seconds.toString()


                                    timerShow.text = "0${minute}:${if (seconds < 10) "0${seconds}" else second}"

                                }

                                override fun onFinish()
                                {
                                    runOnUiThread {
                                        timerBox.visibility = View.GONE
                                        reSend.visibility = View.VISIBLE


                                        button.isEnabled = false
                                        button.isClickable = false


                                    }

                                }

                            }.start()


                        }

                        else
                        {

                            // A refused resend keeps submit disabled, so the user must try
                            // resending again.
                            runOnUiThread {

                                button.isEnabled = false
                                button.isClickable = false

                            }

                            showSnackBar(anlysisData.message)

                        }


                    }

                    else
                    {
                        // A non-success HTTP status on resend also leaves submit disabled and
                        // shows the retry message.
                        runOnUiThread {

                            button.isEnabled = false
                            button.isClickable = false

                        }

                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }

                }
            }

            catch (e:Exception)
            {
                // Any exception during the resend keeps the disabled state and shows the retry
                // message.
                runOnUiThread {

                    button.isEnabled = false
                    button.isClickable = false

                }

                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
            }

        }

    }


    // this function for showsnackbar
    private fun showSnackBar(message :String)
    {
        // Posting through runOnUiThread lets both the IO-side catch blocks and the Main-side
        // branches call this; the bar is anchored on the activity's content view.
        runOnUiThread { Snackbar.make(findViewById(android.R.id.content),message, Snackbar.LENGTH_SHORT).show() }
    }

    // it's for change intent to MainActivity

    private fun backToRegistPage()
    {
        // Starts MainActivity on top without finishing this activity.
        val intent = Intent(this,MainActivity::class.java)
        startActivity(intent)

    }

    private fun goToReCoverPage(recoveryCode:String)
    {
        // The recovery code from the verify response is passed to reCoverCode under the key
        // recoverCode.
        val intent = Intent(this,reCoverCode::class.java)
        intent.putExtra("recoverCode",recoveryCode)
        startActivity(intent)

    }
}
