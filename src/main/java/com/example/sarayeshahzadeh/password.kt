/*
 * Runs the second sign-in step for a mobile number taken from the launching intent. The hasUser
 * extra picks the input: a six-field password, or a four-field code sent by text message. onCreate
 * wires both input groups and switches the layout; in code mode it also starts a two-minute
 * countdown whose end disables sign-in and shows a resend link. Sign-in joins the visible fields
 * and passes the text to checkPass. checkPass posts the text, the number and a token to the
 * backend on an IO coroutine, then opens the app or the registration screen based on the parsed
 * reply. Each network path disables its button before the request and re-enables it on every
 * failure, posting view changes back to the main thread.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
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

import org.json.JSONObject

import retrofit2.Retrofit

/**
 * All flow is set up through listeners in onCreate; the only field is mobile, and everything else
 * lives in views or locals.
 */
class password : AppCompatActivity() {

    /**
     * Set from the mobileNumber extra in onCreate; being lateinit, reading it before onCreate runs
     * throws.
     */
    lateinit var mobile:String;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
        this.window.statusBarColor = ContextCompat.getColor(this, R.color.orginal);

        // Either extra may be null when the launching screen does not supply it.
        val mobileNumber = intent.getStringExtra("mobileNumber");
        // toString on a null extra yields the text null instead of throwing, so mobile is always
        // set once this line runs.
        mobile = mobileNumber.toString();

        // Only the exact text true selects password mode; equals on a null String? returns false,
        // so a missing extra falls into the one-time-code branch.
        val hasUser = intent.getStringExtra("hasUser")

        val timeCounter: TextView = findViewById(R.id.timeCounter);
        val backToNumber = findViewById<ImageView>(R.id.backToNumber);
        val counterBox = findViewById<RelativeLayout>(R.id.counterBox);
        val reSend = findViewById<TextView>(R.id.reSend);
        val signin = findViewById<Button>(R.id.signin);
        val otp = findViewById<LinearLayout>(R.id.otp);
        // Uses the same id as counterBox, so timerBox and counterBox are two names for one view
        // and hiding either hides both.
        val timerBox = findViewById<RelativeLayout>(R.id.counterBox);
        val loginDescription = findViewById<TextView>(R.id.loginDescription);
        val changePass = findViewById<TextView>(R.id.changePass);
        val password = findViewById<LinearLayout>(R.id.password);

        //-----------------------------------------------------------SINGLE EditText

        // Access all EditText fields
        val firstDigit = findViewById<EditText>(R.id.digit1Input)
        val secondDigit = findViewById<EditText>(R.id.digit2Input)
        val thirdDigit = findViewById<EditText>(R.id.digit3Input)
        val fourthDigit = findViewById<EditText>(R.id.digit4Input)

        // Move focus to the next field as digits are typed
        firstDigit.addTextChangedListener(DigitTextWatcher(firstDigit, secondDigit))
        // Each watcher receives a field and the one after it; the fourth field gets no watcher
        // because nothing follows it.
        secondDigit.addTextChangedListener(DigitTextWatcher(secondDigit, thirdDigit))
        thirdDigit.addTextChangedListener(DigitTextWatcher(thirdDigit, fourthDigit))

        // Add a listener for the IME's "Done" action in the third field
        thirdDigit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done action only previews the entry through processInput's snackbar; actual
                // verification happens only through the signin button.
                processInput(firstDigit, secondDigit, thirdDigit, fourthDigit)
                true
            } else {
                false
            }
        }


        //-----------------------------------------------------------MULTI EditText

        // Access all EditText fields
        val multiFirstDigit = findViewById<EditText>(R.id.digit1InputTwo);
        val multiSecondDigit = findViewById<EditText>(R.id.digit2InputTwo);
        val multiThirdDigit = findViewById<EditText>(R.id.digit3InputTwo);
        val multiFourthDigit = findViewById<EditText>(R.id.digit4InputTwo);
        val multiFiveDigit = findViewById<EditText>(R.id.digit5InputTwo);
        val multiSixDigit = findViewById<EditText>(R.id.digit6InputTwo);

        // Move focus to the next field as digits are typed
        multiFirstDigit.addTextChangedListener(DigitTextWatcher(multiFirstDigit, multiSecondDigit))
        multiSecondDigit.addTextChangedListener(DigitTextWatcher(multiSecondDigit, multiThirdDigit))
        multiThirdDigit.addTextChangedListener(DigitTextWatcher(multiThirdDigit, multiFourthDigit))
        multiFourthDigit.addTextChangedListener(DigitTextWatcher(multiFourthDigit, multiFiveDigit))
        // The sixth field gets no watcher, since there is no seventh field to pair it with.
        multiFiveDigit.addTextChangedListener(DigitTextWatcher(multiFiveDigit, multiSixDigit))

        // Add a listener for the IME's "Done" action in the fifth field
        multiFiveDigit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // All six fields are passed here, but processInput only shows a snackbar and sends
                // nothing.
                processInput(
                    multiFirstDigit,
                    multiSecondDigit,
                    multiThirdDigit,
                    multiFourthDigit,
                    multiFiveDigit,
                    multiSixDigit
                )
                true
            } else {
                false
            }
        }

        //-----------------------------------------------------------

        if (hasUser.equals("true")) {
            //registered with set passoword
            this@password.runOnUiThread {

                // Password mode. onCreate already runs on the main thread, so this block executes
                // at once: it hides the countdown and the code fields and shows the password
                // fields and the change-password link.
                loginDescription.text = "لطفا رمز عبور خود را وارد کنید"

                timerBox.visibility = View.GONE

                changePass.visibility = View.VISIBLE

                password.visibility = View.VISIBLE

                otp.visibility = View.GONE

            }
        } else {
            //registered/unregistered with otp
            this@password.runOnUiThread {

                // Code mode is the reverse: the countdown and the four code fields are shown, and
                // the password fields and change-password link are hidden.
                loginDescription.text = "لطفا رمز عبور یکبار مصرف پیامک شده را وارد کنید"

                timerBox.visibility = View.VISIBLE

                changePass.visibility = View.GONE

                password.visibility = View.GONE

                otp.visibility = View.VISIBLE

            }
            // 120000 ms counted down in 1000 ms steps, giving roughly 120 ticks before onFinish.
            val millisinfuture=2*60*1000;
            val countDownInterval=1000;

            val timer=object:CountDownTimer(millisinfuture.toLong(),countDownInterval.toLong()){
                override fun onTick(millisUntilFinished: Long) {

                    // Example: with 65000 ms left, minute is 65000/60000 = 1 and second is 65 % 60
                    // = 5, padded to 05, so the display reads 01:05. The fixed leading zero holds
                    // because minutes never exceed 2 here.
                    val minute=(millisUntilFinished/60000)%60;
                    val second=(millisUntilFinished/1000)%60;
                    val secondString=if(second<10) "0$second" else second.toString();
                    val timerDisplay="0$minute:$secondString";

                    timeCounter.text=timerDisplay;

                }

                // At expiry the UI treats the code as stale: sign-in is disabled and only the
                // resend link remains, until a successful resend re-enables sign-in.
                override fun onFinish() {

                    this@password.runOnUiThread {

                        counterBox.visibility = View.GONE

                        reSend.visibility = View.VISIBLE

                        signin.isEnabled = false;

                        signin.isClickable = false;

                    }

                }
            }.start();

        }

        // Passes the extra through toString, so a missing number reaches the recovery screen as
        // the text null.
        changePass.setOnClickListener{
            goToRecoverPage(mobileNumber.toString())
        }

        signin.setOnClickListener {
            // Re-reads the same hasUser extra, so the button validates whichever field group
            // onCreate made visible.
            if(hasUser.equals("true")){
                // Joins the six fields in order. Empty fields add nothing, so a result shorter than
                // six characters asks for the password.
                val userPassword = multiFirstDigit.text.toString()+multiSecondDigit.text.toString()+multiThirdDigit.text.toString()+multiFourthDigit.text.toString()+multiFiveDigit.text.toString()+multiSixDigit.text.toString()
                if (userPassword.length < 6){
                    dialog("اخطار","لطفا رمز عبور خود را وارد کنید")
                }else{
                    // Disabling before the request stops repeated taps from sending parallel
                    // checks; checkPass re-enables the button on every outcome.
                    this@password.runOnUiThread {
                        signin.isEnabled=false;
                        signin.isClickable=false;
                    }
                    checkPass(userPassword,mobileNumber.toString())
                }
            }else{
                val userInput = firstDigit.text.toString()+secondDigit.text.toString()+thirdDigit.text.toString()+fourthDigit.text.toString()
                // The length test alone accepts any four characters; toInt below throws
                // NumberFormatException on input such as 12a4, and the catch turns that into an
                // error dialog.
                if(userInput.length==4){
                    try {
                        // The parsed value is discarded and this call serves only as a check; the
                        // original string is what gets sent, so leading zeros such as 0042 are
                        // kept.
                        userInput.toInt()

                        this@password.runOnUiThread{
                            signin.isEnabled=false;
                            signin.isClickable=false;
                        }

                        checkPass(userInput,mobileNumber.toString())
                    } catch (e: NumberFormatException) {

                        this@password.runOnUiThread {
                            signin.isEnabled=true
                            signin.isClickable=true
                        }

                        dialog("خطا","ورودی نامعتبر")
                    }
                }else{
                    dialog("اخطار","کد تایید باید شامل چهار رقم باشد")
                    // Re-enabled because nothing was sent when validation fails.
                    this@password.runOnUiThread {
                        signin.isEnabled=true
                        signin.isClickable=true
                    }
                }
            }
        }

        backToNumber.setOnClickListener {
            backToLoginPage()
        }

        reSend.setOnClickListener {

            // Stays disabled while the request is in flight so a second resend cannot start; each
            // branch below turns it back on.
            this@password.runOnUiThread {
                reSend.isEnabled=false;
                reSend.isClickable=false;
            }

            // The token is read from tokenFile at click time, not when the screen opens.
            val token=tokenFile.token;

            // No converter is added, so the reply is read below as a raw body string and parsed by
            // hand with JsonParser and Gson.
            val retrofit=Retrofit.Builder().baseUrl("https://backend.example/").build().create(APIServices::class.java);

            val jsonObject=JSONObject();
            // If mobileNumber is null, JSONObject.put with a null value removes the key instead of
            // adding it.
            jsonObject.put("mobileNumber",mobileNumber)
            jsonObject.put("token",token);

            val jsonString=jsonObject.toString();
            val requestBody=jsonString.toRequestBody("application/json".toMediaTypeOrNull());

            // This scope is not tied to the activity lifecycle, so the request keeps running even
            // if the screen is closed.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response=retrofit.loginWithOtpResponse(requestBody);

                    // Switching to Main means the runOnUiThread blocks inside this context run
                    // immediately.
                    withContext(Dispatchers.Main){
                        if (response.isSuccessful){

                            val responseBody=response.body();
                            val jsonElement=JsonParser.parseString(responseBody?.string());
                            val sendResponse=Gson().fromJson(jsonElement,loginWithOtpResponse::class.java);

                            // Only a status of exactly true restarts the cycle: the counter is
                            // shown, sign-in is enabled, and a fresh two-minute timer starts with
                            // the same formatting and expiry behavior as the first one.
                            if(sendResponse.status.equals("true")){
                                showSnackBar(sendResponse.message);
                                this@password.runOnUiThread {
                                    counterBox.visibility = View.VISIBLE
                                    reSend.visibility = View.GONE
                                    signin.isEnabled = true
                                    signin.isClickable = true
                                }


                                val millisinfuture=2*60*1000;
                                val countDownInterval=1000;

                                // Each successful resend creates and starts a new timer object.
                                val timer=object:CountDownTimer(millisinfuture.toLong(),countDownInterval.toLong()){
                                    override fun onTick(millisUntilFinished: Long) {

                                        val minute=(millisUntilFinished/60000)%60;
                                        val second=(millisUntilFinished/1000)%60;
                                        val secondString=if(second<10) "0$second" else second.toString();
                                        val timerDisplay="0$minute:$secondString";

                                        timeCounter.text=timerDisplay;

                                    }

                                    override fun onFinish() {
                                        this@password.runOnUiThread {
                                            counterBox.visibility = View.GONE

                                            reSend.visibility = View.VISIBLE

                                            signin.isEnabled = false;

                                            signin.isClickable = false;

                                        }

                                    }
                                }.start();

                                this@password.runOnUiThread {
                                    reSend.isEnabled=true;
                                    reSend.isClickable=true;
                                }

                            }else{
                                this@password.runOnUiThread {
                                    reSend.isEnabled=true;
                                    reSend.isClickable=true;
                                }
                                showSnackBar(sendResponse.message);
                            }
                        }
                        else {
                            this@password.runOnUiThread {
                                reSend.isEnabled=true;
                                reSend.isClickable=true;
                            }
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                        }
                    }
                }catch (e:Exception){
                    // This catch runs on the IO thread, so view changes go through runOnUiThread;
                    // showSnackBar posts to the UI thread itself.
                    this@password.runOnUiThread {
                        reSend.isEnabled=true;
                        reSend.isClickable=true;
                    }
                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                }

            }

        }

    }

    /**
     * Joins the given fields in order and reports only through a snackbar. For example, fields
     * holding 1, 2, 3, 4 give 1234 and the number message, while three filled fields give the
     * length message.
     */
    private fun processInput(vararg inputFields: EditText) {
        val inputText = inputFields.joinToString("") { it.text.toString() }

        if (inputText.length == 4) {
            try {
                val number = inputText.toInt()
                showSnackBar("عدد چهار رقمی وارد شده: $number")
            } catch (e: NumberFormatException) {
                showSnackBar("ورودی نامعتبر")
            }
        } else {
            showSnackBar("ورودی باید چهار رقم باشد")
        }
    }

    /**
     * Opens the recovery screen with the number under the key mobile.
     */
    private fun goToRecoverPage(mobile: String) {

        val intent = Intent(this@password, recoveryAccountPage::class.java)
        intent.putExtra("mobile", mobile)
        startActivity(intent)

    }


    /**
     * Sends the code or password, the number and the stored token to the verify endpoint on an IO
     * coroutine, then parses the raw body on Main and branches on status and hasUser. The signin
     * button is looked up again here because the onCreate local is out of scope.
     */
    fun checkPass(otp: String,phoneNumber:String){
        val token = tokenFile.token
        val signin = findViewById<Button>(R.id.signin)
        val retrofit = Retrofit.Builder().baseUrl("https://backend.example/").build()
            .create(APIServices::class.java)
        val jsonObj = JSONObject()
        jsonObj.put("otp", otp)
        jsonObj.put("mobileNumber",phoneNumber)
        jsonObj.put("token", token)

        val jsonString = jsonObj.toString()

        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = retrofit.checkVerifyResponse(requestBody)

                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {

                        val responseBody = response.body()
                        val jsonResponse = JsonParser.parseString(responseBody?.string())
                        val check = Gson().fromJson(jsonResponse, checkVerifyResponse::class.java)
                        // On success, an existing user has credentials stored before the app
                        // opens; without a user, the registration form opens with the number.
                        if (check.status == "true") {

                            if(check.hasUser.equals("true")){
                                // The record is built by string interpolation, with hash and uid
                                // wrapped in single quotes.
                                val txt="{'hash':'${check.hash}','uid':'${check.uid}'}"

                                // FileOutputStream without append truncates the file, so each
                                // login replaces any earlier loginDetails.txt in the cache
                                // directory.
                                val file = File(cacheDir, "loginDetails.txt")
                                val stream = FileOutputStream(file)
                                stream.write(txt.toByteArray())
                                stream.close()

                                openApp(check.hasUser,phoneNumber)
                            }else{
                                openRegisterForm(phoneNumber)
                            }


                            // Runs after the next activity has been started, so the button and
                            // message are restored for when the user comes back to this screen.
                            this@password.runOnUiThread {
                                signin.isEnabled=true
                                signin.isClickable=true
                            }
                            showSnackBar(check.message)
                        } else {
                            this@password.runOnUiThread {
                                signin.isEnabled=true
                                signin.isClickable=true
                            }
                            showSnackBar(check.message)
                        }

                    } else {
                        this@password.runOnUiThread {
                            signin.isEnabled=true
                            signin.isClickable=true
                        }

                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")

                    }
                }
            } catch (e: Exception) {
                this@password.runOnUiThread {
                    signin.isEnabled=true
                    signin.isClickable=true
                }

                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
            }
        }
    }
    /**
     * The registration screen receives the number under the key mobile.
     */
    fun openRegisterForm(phoneNumber: String){
        val intent = Intent(this@password, register::class.java)
        intent.putExtra("mobile", phoneNumber)
        startActivity(intent)
    }

    /**
     * Because it posts to the UI thread, callers on IO threads can use it directly; it is anchored
     * to the content root view.
     */
    fun showSnackBar(message: String) {
        runOnUiThread {
            val parentLayout = findViewById<View>(android.R.id.content)
            Snackbar.make(parentLayout, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun goToReCoverPage(code:String) {

        val intent= Intent(this@password, reCoverCode::class.java)
        intent.putExtra("recoverCode",code)
        startActivity(intent)

    }

    /**
     * Starts the register screen without finishing this one, so this screen stays on the back
     * stack.
     */
    private fun backToLoginPage() {

        startActivity(Intent(this@password, register::class.java))

    }

    /**
     * Forwards the hasUser and phoneNumber extras; checkPass calls this only when hasUser is true.
     */
    fun openApp(hasUser:String, phoneNumber:String){

        val intent= Intent(this@password, app::class.java)
        intent.putExtra("hasUser",hasUser)
        intent.putExtra("phoneNumber",phoneNumber)
        startActivity(intent)
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread; its single button just
     * dismisses the dialog.
     */
    private fun dialog(title:String,message:String){

        this@password.runOnUiThread {

            val builder = AlertDialog.Builder(this@password)

            builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("فهمیدم") { dialog, _ ->
                    dialog.dismiss()
                }

            // Create and show the AlertDialog
            val alertDialog = builder.create()
            alertDialog.show()

        }

    }

}
