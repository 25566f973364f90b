/*
 * Lets the user type a new six-digit password twice, in two rows of six single-character inputs,
 * and sends it to a server as JSON. The request also carries the hash and uid from the launching
 * intent and a stored token. onCreate wires both rows and the register button. The button's
 * handler validates each entry, compares the two, then posts the request from a coroutine on the
 * IO dispatcher. Since the response is handled off the main thread, every UI change goes through
 * runOnUiThread, directly or via showSnackBar and dialog.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit

class changePassWord : AppCompatActivity() {

    var phoneNumber: String? = null
    /**
     * Assigned in onCreate before any listener can fire, and read both by the click handler and by
     * the coroutine's main-thread blocks.
     */
    lateinit var regist: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pass_word)
        this.window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        // Either extra is null when the launching intent omits it, and both are captured by the
        // click handler and put into the request body as read.
        val hash = intent.getStringExtra("hash")
        val uid = intent.getStringExtra("uid")


        regist = findViewById(R.id.registBtn)
        val digit1 = findViewById<EditText>(R.id.digit1Input)
        val digit2 = findViewById<EditText>(R.id.digit2Input)
        val digit3 = findViewById<EditText>(R.id.digit3Input)
        val digit4 = findViewById<EditText>(R.id.digit4Input)
        val digit5 = findViewById<EditText>(R.id.digit5Input)
        val digit6 = findViewById<EditText>(R.id.digit6Input)


        // Attach TextWatcher to move focus
        digit1.addTextChangedListener(DigitTextWatcher(digit1, digit2))
        digit2.addTextChangedListener(DigitTextWatcher(digit2, digit3))
        digit3.addTextChangedListener(DigitTextWatcher(digit3, digit4))
        digit4.addTextChangedListener(DigitTextWatcher(digit4, digit5))
        // Each watcher is given the field it watches and the field after it, so the sixth field
        // gets none.
        digit5.addTextChangedListener(DigitTextWatcher(digit5, digit6))

        // Gather input on the IME done action from digit5
        digit5.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 6) { // 6 = IME_ACTION_DONE
                // Only reports the joined value in a snackbar; nothing is stored, and the register
                // button rebuilds both passwords from the fields itself.
                processInput(digit1, digit2, digit3, digit4, digit5, digit6)
                true
            } else {
                false
            }
        }

        val digit1two = findViewById<EditText>(R.id.digit1InputTwo)
        val digit2two = findViewById<EditText>(R.id.digit2InputTwo)
        val digit3two = findViewById<EditText>(R.id.digit3InputTwo)
        val digit4two = findViewById<EditText>(R.id.digit4InputTwo)
        val digit5two = findViewById<EditText>(R.id.digit5InputTwo)
        val digit6two = findViewById<EditText>(R.id.digit6InputTwo)


        // Attach TextWatcher to move focus
        digit1two.addTextChangedListener(DigitTextWatcher(digit1two, digit2two))
        digit2two.addTextChangedListener(DigitTextWatcher(digit2two, digit3two))
        digit3two.addTextChangedListener(DigitTextWatcher(digit3two, digit4two))
        digit4two.addTextChangedListener(DigitTextWatcher(digit4two, digit5two))
        digit5two.addTextChangedListener(DigitTextWatcher(digit5two, digit6two))

        // Gather input on the IME done action from digit5two
        digit5two.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 6) { // 6 = IME_ACTION_DONE
                processInput(digit1two, digit2two, digit3two, digit4two, digit5two, digit6two)
                true
            } else {
                false
            }
        }

        regist.setOnClickListener {
            // The listener already runs on the main thread, so this disables the button at once,
            // before any check, and further taps are ignored until a failure path re-enables it.
            runOnUiThread{
                regist.isEnabled = false
                regist.isClickable = false
            }
            // A blank field adds nothing, so with digit3 empty and the rest filled this string has
            // five characters and takes the length branch.
            val firPassword = "${digit1.text}${digit2.text}${digit3.text}${digit4.text}${digit5.text}${digit6.text}"

            if (firPassword.length == 6) {
                try {
                    // Any six-digit value fits in an Int (999999 < 2147483647), so only non-digit
                    // text lands in the catch, which stops here. The length dialogs only inform;
                    // execution continues to the checks below.
                    Integer.parseInt(firPassword)
                } catch (e: NumberFormatException) {
                    dialog("خطا", "ورودی نامعتبر")
                    runOnUiThread {
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    return@setOnClickListener
                }
            } else {
                // Example: a five-character entry shows this dialog and then also fails the
                // under-six check below, which re-enables the button and adds a snackbar.
                dialog("خطا", "ورودی باید شش رقم باشد")
            }

            val secPassword = "${digit1two.text}${digit2two.text}${digit3two.text}${digit4two.text}${digit5two.text}${digit6two.text}"

            if (secPassword.length == 6) {
                try {
                    Integer.parseInt(secPassword)
                } catch (e: NumberFormatException) {
                    dialog("خطا", "ورودی نامعتبر")
                    runOnUiThread {
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    return@setOnClickListener
                }
            } else {
                dialog("خطا", "ورودی باید شش رقم باشد")
            }

            var passCheck = true
            var repPasscheck = true

            if (secPassword == null) {
                showSnackBar("لطفا تکرار رمز عبور خود را وارد کنید")
                repPasscheck = false
            }else if(secPassword.replace(" ","").length < 6) {
                // This branch clears both flags, so a short repeat entry on its own blocks the
                // submit.
                passCheck = false
                runOnUiThread {
                    regist.isEnabled = true
                    regist.isClickable = true
                }
                showSnackBar("تکرار رمز عبور شما باید حداقل شامل چهار رقم باشد")
                repPasscheck = false
            }

            if(firPassword == null){
                passCheck = false
                showSnackBar("لطفا رمز عبور خود را وارد کنید")
            }else if(firPassword.replace(" ","").length < 6) {
                passCheck = false
                runOnUiThread {
                    regist.isEnabled = true
                    regist.isClickable = true
                }
                showSnackBar("رمز عبور شما باید حداقل شامل چهار رقم باشد")
            }

            // Reached with both flags set only when neither entry was short; a mismatch re-enables
            // the button in the else branch.
            if(passCheck && repPasscheck){
                // toString on a String returns the same text, so this compares the two entries by
                // content.
                if(firPassword.toString() == secPassword.toString()){
                    // Read at click time, so the request carries whatever token tokenFile holds at
                    // that moment.
                    val token = tokenFile.token

                    // Built per click without a converter factory, so the call yields a raw
                    // ResponseBody that is parsed by hand below.
                    val service =
                        Retrofit.Builder().baseUrl("https://shop.example/").build()
                            .create(
                                APIServices::class.java
                            )

                    // Both entries plus hash, uid and token go into one object, which is
                    // serialised to a string and sent with the application/json media type.
                    val jsonObject = JSONObject().apply {
                        put("password",firPassword)
                        put("passwordConfirm",secPassword)
                        put("hash",hash)
                        put("uid",uid)
                        put("token",token)
                    }
                    val jsonString = jsonObject.toString()
                    val requestBody: RequestBody =
                        jsonString.toRequestBody("application/json".toMediaTypeOrNull())

                    // This scope is not tied to the activity's lifecycle, so the request keeps
                    // running if the user leaves the screen.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val response: Response<ResponseBody> = service.changePasswordResponse(requestBody)
                            // This stays on the IO dispatcher, which is why each button change
                            // below is wrapped in runOnUiThread.
                            withContext(Dispatchers.IO) {
                                if (response.isSuccessful) {
                                    val responseBody = response.body()
                                    val json = responseBody?.string()
                                    // The body is read once by string() and mapped by Gson onto
                                    // changePasswordResponse; status is then compared with the
                                    // string "true", not a boolean.
                                    val jsonElement = JsonParser.parseString(json)
                                    val infoForm = Gson().fromJson(jsonElement,changePasswordResponse::class.java)

                                    if(infoForm.status == "true"){
                                        showSnackBar("${infoForm.message}")
                                        // On success the button is left disabled and the login
                                        // flow is opened from this background thread.
                                        gotoLoginPage()
                                    }else{
                                        runOnUiThread {
                                            regist.isEnabled = true
                                            regist.isClickable = true
                                        }
                                        showSnackBar("${infoForm.message}")
                                    }

                                }else {
                                    // A non-2xx HTTP reply re-enables the button and shows the
                                    // generic retry message.
                                    runOnUiThread {
                                        regist.isEnabled = true
                                        regist.isClickable = true
                                    }
                                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                                }
                            }
                        } catch (ex: Exception) {
                            // Any exception from the call or from parsing the reply ends here and
                            // is handled like an HTTP error.
                            runOnUiThread {
                                regist.isEnabled = true
                                regist.isClickable = true
                            }
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                        }
                    }

                }else{
                    runOnUiThread{
                        regist.isEnabled = true
                        regist.isClickable = true
                    }
                    showSnackBar("رمز عبور یکسان نمی باشد")
                }
            }
        }

    }
    /**
     * Joins the fields' text in the order given and checks the result. Example: fields holding
     * 0,1,2,3,4,5 join to "012345", toInt gives 12345, and the snackbar shows the number without
     * its leading zero.
     */
    private fun processInput(vararg digits: EditText) {
        val input = digits.joinToString("") { it.text.toString() }
        if (input.length == 6) {
            try {
                val number = input.toInt()
                showSnackBar("عدد شش رقمی وارد شده: $number")
            } catch (e: NumberFormatException) {
                showSnackBar("ورودی نامعتبر")
            }
        } else {
            showSnackBar("ورودی باید شش رقم باشد")
        }
    }

    /**
     * Posts to the main thread, so the coroutine can call it from the IO dispatcher; the bar is
     * anchored to android.R.id.content, the activity's content root.
     */
    fun showSnackBar(message : String){
        runOnUiThread {
            val rootView = findViewById<View>(android.R.id.content)
            val snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }

    }

    fun gotoLoginPage(){
        // Opens mobileNumber without finishing this activity, so this screen stays on the back
        // stack.
        val intent = Intent(this,mobileNumber::class.java)
        startActivity(intent)
    }


    /**
     * Built inside runOnUiThread so any thread may call it; the single positive button only
     * dismisses the dialog.
     */
    private fun dialog(title : String, desc : String){
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
                .setMessage(desc)
                .setPositiveButton("فهمیدم") { dialog, which ->
                    dialog.dismiss()
                }
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
        }

    }
}
