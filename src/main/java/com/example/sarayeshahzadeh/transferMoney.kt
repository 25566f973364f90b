/*
 * Runs the money-transfer screen. The amount field is rewritten with thousands separators as the
 * user types and also spelled out in Persian words. The card number field is echoed in groups of
 * four; once complete and starting with a fixed ten-digit prefix, the server is asked for the
 * owner's name. Submit checks the card, amount and description, posts a transfer request with the
 * cached login hash and uid, and on success opens transferPort with the returned payment value.
 * Network calls run in IO coroutines. The showSnackBar and dialog helpers post themselves to the
 * UI thread, so the coroutines call them directly.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import ir.alirezaivaz.numberstoletters.PersianNumbersToLettersConverter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit

class transferMoney : AppCompatActivity() {
    /**
     * Assigned in onCreate before any watcher is attached. It is public so CardNameTextWatcher can
     * show and hide the spinner.
     */
    lateinit var progressBar: ProgressBar
    lateinit var nameOfCard :TextView
    /**
     * Not written by this class. CardNameTextWatcher clears it when a lookup starts and sets it
     * from a successful lookup.
     */
    var cardId :String?= null
    /**
     * The user's own card number, taken from the "cardNumber" intent extra; it is null if the
     * extra is absent. Both watchers and submit compare the typed number against it.
     */
    var cardNumberGlobal :String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_money)
        val window: Window = this.window
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val submit: Button = findViewById(R.id.submit)
        // Looked up as nullable, but the submit handler later dereferences amount and description
        // with !!.
        val amount: EditText? = findViewById(R.id.amount)
        val description: EditText? = findViewById(R.id.description)
        val cardNumberInput: EditText = findViewById(R.id.cardNumberInput)
        val amountLetters: TextView? = findViewById(R.id.amountLetters)
        val showCardNumber: TextView = findViewById(R.id.showCardNumber)
        progressBar= findViewById<ProgressBar>(R.id.progressBar)
        nameOfCard = findViewById<TextView>(R.id.nameOfCard)

        cardNumberGlobal = this.intent.getStringExtra("cardNumber")
        amount?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val formatted = formatNumber(s.toString())
                // The listener is removed while the formatted text is written back. Otherwise
                // setText would fire onTextChanged again and reformat without end.
                amount.removeTextChangedListener(this)
                amount.setText(formatted)
                // setText resets the cursor, so it is moved to the end of the new text to keep
                // typing natural.
                amount.setSelection(formatted.length)
                amount.addTextChangedListener(this)

                // convert the amount to Persian words
                val converter = PersianNumbersToLettersConverter()
                // Commas added by formatNumber are stripped so the converter gets plain digits,
                // e.g. "1,500,000" becomes "1500000".
                val amountInWords = converter.getParsedString(s.toString().replace(",", ""))


                runOnUiThread {
                    amountLetters?.text = "${amountInWords} تومان "
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Each check sets its own flag to 1 or 0. Only when all three are 1 is the transfer
        // request sent.
        submit.setOnClickListener {
            runOnUiThread {
                // The button is disabled at once so a second tap cannot start another request;
                // it is enabled again when any check below fails.
                submit.isClickable = false
                submit.isEnabled = false
            }
            var descriptionCorrect: Int
            var amountCorrect: Int
            var cardNumberCorrect: Int

            // Typing the user's own card number fails the check and opens a dialog rather than a
            // snackbar.
            if (cardNumberGlobal?.trim().toString() == cardNumberInput.text.trim().toString()) {
                dialog("خطا", "به کارت خودتان نمی توانید انتقال وجه انجام دهید")
                cardNumberCorrect = 0
            } else if (!cardNumberInput.text.isNullOrBlank()) {
                runOnUiThread {
                    submit.isClickable = false
                    submit.isEnabled = false
                }
                cardNumberCorrect = 1
            } else {
                showSnackBar("لطفا شماره کارت را وارد کنید")
                runOnUiThread {
                    submit.isClickable = true
                    submit.isEnabled = true
                }
                cardNumberCorrect = 0
            }
            // The field only ever holds digits and commas after formatNumber, so removing commas
            // leaves a number for toLong.
            if (!amount!!.text.isNullOrBlank()) {
                val result = amount.text.toString().replace(",", "")
                // The amount must lie between 20000 and 50000000 inclusive. For example,
                // "1,500,000" gives 1500000 and passes, "15,000" fails the minimum, and
                // "60,000,000" fails the maximum.
                if (result.toLong() >= 20000) {
                    if (result.toLong() <= 50000000) {
                        runOnUiThread {
                            submit.isClickable = false
                            submit.isEnabled = false
                        }
                        amountCorrect = 1
                    } else {
                        dialog(
                            "خطا",
                            "مبلغ انتقال وجه حداکثر باید پنجاه میلیون تومان باشد"
                        )
                        runOnUiThread {
                            submit.isClickable = true
                            submit.isEnabled = true
                        }
                        amountCorrect = 0

                    }
                } else {
                    dialog("خطا", "مبلغ انتقال وجه حداقل باید بیست هزار تومان باشد")
                    runOnUiThread {
                        submit.isClickable = true
                        submit.isEnabled = true
                    }
                    amountCorrect = 0

                }
            } else {
                dialog("خطا", "لطفا مبلغ مورد نظر را وارد کنید")
                runOnUiThread {
                    submit.isClickable = true
                    submit.isEnabled = true
                }
                amountCorrect = 0

            }
            // The description may not be blank. Its text is sent as typed.
            if (!description!!.text.isNullOrBlank()) {
                runOnUiThread {
                    submit.isClickable = false
                    submit.isEnabled = false
                }
                descriptionCorrect = 1
            } else {
                showSnackBar("لطفا توضیحات را وارد کنید")
                runOnUiThread {
                    submit.isClickable = true
                    submit.isEnabled = true
                }
                descriptionCorrect = 0
            }
            // read the saved login details
            var hash: String? = null
            var uid: String? = null
            // If the file is missing or cannot be parsed, a message is shown and hash and uid stay
            // null. Execution still continues to the checks below.
            try {
                val file = File(this.cacheDir, "loginDetails.txt")
                if (file.exists()) {
                    val fis = file.readText()
                    val loginDetail = Gson().fromJson(fis, loginDetail::class.java)
                    hash = loginDetail.hash
                    uid = loginDetail.uid
                } else {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }

            } catch (e: Exception) {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            }
            val token = tokenFile.token
            //send request to server to get page to transfer,
            if (descriptionCorrect == 1 && amountCorrect == 1 && cardNumberCorrect == 1) {
                val retrofit: Retrofit = Retrofit.Builder()
                    .baseUrl("https://api.bank.example/")
                    .build()
                val service: APIServices? = retrofit.create(APIServices::class.java)


                val json = JSONObject()
                json.put("hash", hash)
                json.put("uid", uid)
                json.put("cardNumber", cardNumberInput.text)
                // The amount goes to the server without separators, e.g. "20,000" is sent as
                // "20000".
                json.put("amount", amount.text.toString().replace(",", ""))
                json.put("description", description.text)
                json.put("token", token)

                val jsonString = json.toString()
                val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())

                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Runs inside the IO coroutine, so the call does not block the UI thread.
                        val call = service!!.transferMoneyResponse(requestBody)
                        withContext(Dispatchers.IO) {

                            if (call.isSuccessful) {
                                val responseData = call.body()?.string()
                                val jsonElement = JsonParser.parseString(responseData)
                                val transferResponse = Gson().fromJson(
                                    jsonElement,
                                    transferMoneyResponse::class.java
                                )
                                // On success the button stays disabled and transferPort is opened
                                // with the payment value. Every failure path enables the button
                                // again so the user can retry.
                                if (transferResponse.status == "true") {
                                    goToTransferMoney(transferResponse.payment)
                                } else {
                                    runOnUiThread{
                                        submit.isEnabled = true
                                        submit.isClickable = true
                                    }
                                    dialog("خطا", transferResponse.message)
                                }
                            } else {
                                runOnUiThread{
                                    submit.isEnabled = true
                                    submit.isClickable = true
                                }
                                dialog("خطا", "دقایقی دیگر مجدد تلاش کنید")
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread{
                            submit.isEnabled = true
                            submit.isClickable = true
                        }
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }

            } else {
                // At least one check failed, so the button is made usable again.
                runOnUiThread {
                    submit.isClickable = true
                    submit.isEnabled = true
                }
            }

        }
        // Echoes the number in groups of four and, on a complete 16-character number, looks up the
        // owner's name. Unlike CardNameTextWatcher, it also sends the token and never touches
        // cardId.
        cardNumberInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                showCardNumber.text = insertSpaceEveryFourCharacters(s.toString())
                // A length of 19 for the spaced text means exactly 16 typed characters.
                if (showCardNumber.length() == 19) {
                    // s has 16 characters here, so its first ten always exist. The prefix is taken
                    // from the unspaced input.
                    val cardPrefix = s.toString().substring(0, 10)
                    Log.i("test", cardPrefix)
                    if (cardNumberGlobal?.trim().toString() == cardNumberInput.text.trim().toString()) {
                        dialog(
                            "خطا",
                            "به کارت خودتان نمی توانید انتقال وجه انجام دهید"
                        )
                    } else {
                        // Only numbers starting with this exact prefix are looked up. Any other
                        // complete number is just displayed, and no name is fetched.
                        if (cardPrefix == "6362144800"){
                            runOnUiThread {
                                progressBar.visibility = View.VISIBLE
                                nameOfCard.text = ""
                            }

                            var hash: String? = null
                            var uid: String? = null
                            try {
                                val file = File(cacheDir, "loginDetails.txt")
                                if (file.exists()) {
                                    val fis = file.readText()
                                    val loginDetail = Gson().fromJson(fis, loginDetail::class.java)
                                    hash = loginDetail.hash
                                    uid = loginDetail.uid
                                } else {
                                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                                }

                            } catch (e: Exception) {
                                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                            }
                            val token = tokenFile.token
                            //check if that person exist with request
                            val retrofit: Retrofit = Retrofit.Builder()
                                .baseUrl("https://api.bank.example/")
                                .build()
                            val service: APIServices? = retrofit.create(APIServices::class.java)
                            val json = JSONObject()
                            json.put("hash", hash)
                            json.put("uid", uid)
                            // The number is trimmed here, while the submit request sends the
                            // field's text as it stands.
                            json.put("cardNumber", cardNumberInput.text.trim().toString())
                            json.put("token", token)
                            val jsonString = json.toString()
                            val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    val call = service!!.getCardNameResponse(requestBody)
                                    withContext(Dispatchers.IO) {
                                        if (call.isSuccessful) {
                                            val responseData = call.body()?.string()
                                            val jsonElement = JsonParser.parseString(responseData)
                                            val cardNameResponse = Gson().fromJson(
                                                jsonElement,
                                                getCardNameResponse::class.java
                                            )
                                            // A status of "true" shows the owner's name. Any other
                                            // status shows the server's message in a dialog and
                                            // leaves nameOfCard empty.
                                            if (cardNameResponse.status == "true") {
                                                runOnUiThread{
                                                    progressBar.visibility = View.GONE
                                                    nameOfCard.text = cardNameResponse.name
                                                }
                                            } else {
                                                dialog(
                                                    "خطا",
                                                    cardNameResponse.message
                                                )
                                            }


                                        } else {
                                            dialog("خطا", "دقایقی دیگر مجدد تلاش کنید")
                                        }

                                    }
                                } catch (e: Exception){
                                    dialog("خطا", "دقایقی دیگر مجدد تلاش کنید")
                                } finally {
                                    // The finally block hides the spinner whatever the outcome,
                                    // including exceptions from the call or from parsing.
                                    runOnUiThread { progressBar.visibility = View.GONE }
                                }

                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }

        })
    }

    // this function will format the number with comma
    fun formatNumber(input: String): String {
        // All non-digits are dropped and the digits are grouped in threes from the right. For
        // example, "1234567" reversed is "7654321", chunked gives "765","432","1", joined gives
        // "765,432,1", and reversed again gives "1,234,567".
        return input.replace("[^0-9]".toRegex(), "")
            .reversed()
            .chunked(3)
            .joinToString(",")
            .reversed()
    }

    //this function will insert space every 4 character
    fun insertSpaceEveryFourCharacters(input: String): String {
        // Adds a space after every fourth character but not after the last one. For example,
        // "12345678" gives "1234 5678", and "123456789" gives "1234 5678 9".
        val result = StringBuilder()

        for (i in input.indices) {
            result.append(input[i])
            if ((i + 1) % 4 == 0 && i != input.length - 1) {
                result.append(' ')
            }
        }

        return result.toString()
    }

    // function to go to recipt page
    private fun goToReciptPage() {
        startActivity(Intent(this, transfer_recipt::class.java))
    }

    fun goToTransferMoney(payment: String?) {
        // The payment value from the transfer response is passed under the "payment" extra; a null
        // value is passed as is.
        startActivity(Intent(this, transferPort::class.java).putExtra("payment", payment))
    }
    //=================function that show snackbar
    fun showSnackBar(message:String?){
        // The snackbar is anchored to the activity's content root and posted to the UI thread, so
        // it can be called from IO coroutines.
        runOnUiThread { Snackbar.make(findViewById(android.R.id.content) ,message!!, Snackbar.LENGTH_SHORT).show() }
    }
    fun dialog(title:String,message:String){
        // The dialog is built and shown on the UI thread, so coroutines can call this directly.
        // Its single button only dismisses it.
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("فهمیدم") { dialog, which ->
                    // Handle positive button click
                    dialog.dismiss()
                }
            val dialog = builder.create()
            dialog.show()
        }
    }
}
