/*
 * Runs the wallet screen: it reads stored login fields, posts JSON requests through Retrofit, and
 * reacts to the parsed replies. Each of the three click handlers follows the same path. It
 * disables its control, reads hash and uid from the cached login file, and builds a JSON body with
 * the shared token. It then calls the service on an IO coroutine, parses the reply with Gson, and
 * updates views or shows a snackbar through runOnUiThread. The spinner list starts with one prompt
 * entry and is filled by a default-amount request made in onCreate. The selected row id is kept in
 * itemid and sent as amountId by the charge and withdraw requests, while showAsset records whether
 * the balance is currently masked.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * The activity is its own spinner listener, so onItemSelected below is what keeps itemid in step
 * with the user's choice.
 */
class wallet : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * True while the balance is masked: the eye icon handler then fetches and shows the amount,
     * and when false it masks the text again without a request.
     */
    var showAsset = true

    /**
     * Holds the id reported for the selected spinner row, which for an ArrayAdapter equals the row
     * position, so it stays 0 (the prompt row) until another row is picked.
     */
    var itemid = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        window.apply {
            statusBarColor = ContextCompat.getColor(this@wallet, R.color.orginal)
        }
        val spinner: Spinner = findViewById(R.id.spinner)
        spinner.onItemSelectedListener = this

        val backToDashborad: ImageView = findViewById(R.id.backToApp)

        val payment: Button = findViewById(R.id.paid)

        val witdraw: Button = findViewById(R.id.witdraw)

        val showAmount: ImageView = findViewById(R.id.eyeIcon)

        val amount: TextView = findViewById(R.id.amount)

        // Starts a wallet charge for the chosen amount. The button stays disabled on success,
        // because the screen moves on to the payment activity, and every failure path turns it
        // back on.
        payment.setOnClickListener {
            runOnUiThread {
                payment.isEnabled = false
                payment.isClickable = false
            }
            var hash: String? = null
            var uid: String? = null
            try {
                // Both read failures only show a snackbar, and the request below is still built;
                // org.json's put removes a key whose value is null, so that body then has no hash
                // or uid.
                val filename = "loginDetails.txt"
                val folder = cacheDir
                val file = File(folder, filename)
                if (file.exists()) {
                    var loginDetails = file.readText()
                    val logindetail = Gson().fromJson(loginDetails, loginDetail::class.java)
                    hash = logindetail.hash
                    uid = logindetail.uid
                } else {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }
            } catch (e: Exception) {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            }

            // The token comes from the shared tokenFile holder, not from the login file.
            val token = tokenFile.token
            val services: APIServices = Retrofit.Builder()
                .baseUrl("https://api.example/")
                .build()
                .create(APIServices::class.java)
            val jsonObject = JSONObject()
            jsonObject.put("hash", hash)
            jsonObject.put("uid", uid)
            // amountId is the spinner position from onItemSelected, which matches the server ids
            // because loaded amounts are inserted at the index given by their id.
            jsonObject.put("amountId", itemid)
            jsonObject.put("token", token)
            val jsonString = jsonObject.toString()
            val requestBody =
                jsonString.toRequestBody("application/json".toMediaTypeOrNull())

            // A fresh scope is created for each click and is not tied to the activity. Every view
            // change inside goes through runOnUiThread or showSnackBar.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = services.chargeWalletResponse(requestBody)
                    withContext(Dispatchers.IO) {
                        if (response.isSuccessful) {
                            val responseBody = response.body()
                            // The raw body is parsed to a JsonElement and then mapped by Gson. A
                            // null body makes parseString throw, and a null mapping makes the !!
                            // below throw; both land in the catch, which re-enables the button and
                            // shows the retry message.
                            val chargeWalletResponseParse = JsonParser.parseString(
                                responseBody?.string()
                            )
                            val chargeWalletResponse: chargeWalletResponse? =
                                Gson().fromJson(
                                    chargeWalletResponseParse,
                                    chargeWalletResponse::class.java
                                )
                            // Only the status text true counts as success, and in that case the
                            // charge id from the reply is handed to goToPaymentInApp.
                            if (chargeWalletResponse!!.status == "true") {
                                goToPaymentInApp(chargeWalletResponse.chargeId)
                            } else {
                                runOnUiThread {
                                    payment.isEnabled = true
                                    payment.isClickable = true
                                }
                                showSnackBar(chargeWalletResponse.message)
                            }

                        } else {
                            runOnUiThread {
                                payment.isEnabled = true
                                payment.isClickable = true
                            }
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        payment.isEnabled = true
                        payment.isClickable = true
                    }
                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                }
            }
        }

        // Sends a withdraw request with the same body shape as the charge. Unlike charging, the
        // button is re-enabled on both outcomes and the server message is shown in each case.
        witdraw.setOnClickListener {
            runOnUiThread {
                witdraw.isEnabled = false
                witdraw.isClickable = false
            }
            var hash: String? = null
            var uid: String? = null
            try {
                val filename = "loginDetails.txt"
                val folder = cacheDir
                val file = File(folder, filename)
                if (file.exists()) {
                    var loginDetails = file.readText()
                    val logindetail = Gson().fromJson(loginDetails, loginDetail::class.java)
                    hash = logindetail.hash
                    uid = logindetail.uid
                } else {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }
            } catch (e: Exception) {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            }

            val token = tokenFile.token
            val services: APIServices = Retrofit.Builder()
                .baseUrl("https://api.example/")
                .build()
                .create(APIServices::class.java)
            val jsonObject = JSONObject()
            jsonObject.put("hash", hash)
            jsonObject.put("uid", uid)
            jsonObject.put("amountId", itemid)
            jsonObject.put("token", token)
            val jsonString = jsonObject.toString()
            val requestBody =
                jsonString.toRequestBody("application/json".toMediaTypeOrNull())

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = services.requestForWitdrawResponse(requestBody)
                    withContext(Dispatchers.IO) {
                        if (response.isSuccessful) {
                            val responseBody = response.body()
                            val witdrawResponseParse = JsonParser.parseString(
                                responseBody?.string()
                            )
                            val witdrawResponse: requestForWitdrawResponse? =
                                Gson().fromJson(
                                    witdrawResponseParse,
                                    requestForWitdrawResponse::class.java
                                )
                            if (witdrawResponse!!.status == "true") {
                                showSnackBar(witdrawResponse.message)
                                runOnUiThread {
                                    witdraw.isEnabled = true
                                    witdraw.isClickable = true
                                }
                            }else{
                                runOnUiThread {
                                    witdraw.isEnabled = true
                                    witdraw.isClickable = true
                                }
                                showSnackBar(witdrawResponse.message)
                            }
                        } else {
                            runOnUiThread {
                                witdraw.isEnabled = true
                                witdraw.isClickable = true
                            }
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        witdraw.isEnabled = true
                        witdraw.isClickable = true
                    }
                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                }
            }
        }

        // Toggles the balance display. When it is masked, the handler fetches the amount from the
        // server; otherwise it swaps the icon and masks the text locally.
        showAmount.setOnClickListener {

            if (showAsset) {
                runOnUiThread {
                    showAmount.isEnabled = false
                    showAmount.isClickable = false
                }
                // Login fields are read again on every click, so a login file written after the
                // screen opened is still picked up.
                var hash: String? = null
                var uid: String? = null
                try {
                    val filename = "loginDetails.txt"
                    val folder = cacheDir
                    val file = File(folder, filename)
                    if (file.exists()) {
                        var loginDetails = file.readText()
                        val logindetail = Gson().fromJson(loginDetails, loginDetail::class.java)
                        hash = logindetail.hash
                        uid = logindetail.uid
                    } else {
                        showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                    }
                } catch (e: Exception) {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }

                val token = tokenFile.token
                val services: APIServices = Retrofit.Builder()
                    .baseUrl("https://api.example/")
                    .build()
                    .create(APIServices::class.java)
                val jsonObject = JSONObject()
                jsonObject.put("hash", hash)
                jsonObject.put("uid", uid)
                // This body has no amountId; only hash, uid and token go with the asset request.
                jsonObject.put("token", token)
                val jsonString = jsonObject.toString()
                val requestBody =
                    jsonString.toRequestBody("application/json".toMediaTypeOrNull())

                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response = services.getAssetResponse(requestBody)
                        withContext(Dispatchers.IO) {
                            if (response.isSuccessful) {
                                val responseBody = response.body()
                                val assetResponseParse = JsonParser.parseString(
                                    responseBody?.string()
                                )
                                val assetResponse: getAssetResponse? =
                                    Gson().fromJson(
                                        assetResponseParse,
                                        getAssetResponse::class.java
                                    )
                                if (assetResponse!!.status == "true") {
                                    runOnUiThread {
                                        showAmount.isEnabled = true
                                        showAmount.isClickable = true
                                        showAmount.setImageResource(R.drawable.hide)
                                        // For example, an amount of 150000 is formatted as 150,000
                                        // under a locale that groups with commas. Each digit is
                                        // then swapped, which gives ۱۵۰,۰۰۰ followed by the toman
                                        // suffix.
                                        amount.text =
                                            EnumToPnum(formatPrice((assetResponse.amount).toDouble())) + " تومان "
                                        // The flag is flipped inside the UI-thread block, so the
                                        // next click sees the shown state only once the amount is
                                        // actually displayed.
                                        showAsset = false
                                    }

                                } else {
                                    runOnUiThread {
                                        showAmount.isEnabled = true
                                        showAmount.isClickable = true
                                    }
                                    showSnackBar(assetResponse.message)
                                }

                            } else {
                                runOnUiThread {
                                    showAmount.isEnabled = true
                                    showAmount.isClickable = true
                                }
                                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            showAmount.isEnabled = true
                            showAmount.isClickable = true
                        }
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            } else {
                runOnUiThread {
                    showAmount.setImageResource(R.drawable.show)
                    showAsset = true
                }
                // The text is written directly; this branch runs in the click handler on the main
                // thread, with no coroutine involved.
                amount.text = "******"
            }
        }

        // Index 0 stays the prompt entry, so loaded amounts whose ids start at 1 fill positions 1
        // and onward.
        val items = mutableListOf("مبلغ مورد نظر برای شارژ را وارد کنید")

        val services: APIServices = Retrofit.Builder()
            .baseUrl("https://api.example/")
            .build()
            .create(APIServices::class.java)
        val jsonObject = JSONObject()
        // The default-amount request sends an empty JSON object, with no login fields or token.
        val jsonString = jsonObject.toString()
        val requestBody =
            jsonString.toRequestBody("application/json".toMediaTypeOrNull())

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = services.getDefaultAmountResponse(requestBody)
                withContext(Dispatchers.IO) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        val defaultAmountParse = JsonParser.parseString(
                            responseBody?.string()
                        )
                        val defaultAmount: getDefaultAmountResponse? =
                            Gson().fromJson(defaultAmountParse, getDefaultAmountResponse::class.java)
                        // Built on a copy; the spinner's list changes only on the UI thread, and
                        // its adapter is told.
                        val loaded = items.toMutableList()
                        for (defaultItem in defaultAmount!!.results) {
                            // add(index, value) places each amount at the position given by its
                            // id, which ties spinner positions to server ids. With results whose
                            // ids are 1 and 2, the list becomes prompt, first amount, second
                            // amount. An id beyond the current list size makes add throw, and the
                            // catch below then shows the retry message.
                            loaded.add(defaultItem.id, EnumToPnum(formatPrice((defaultItem.amount).toDouble())) + " تومان ")
                        }
                        // The shared list is swapped on the UI thread in one step, and the adapter
                        // is refreshed in the same block.
                        runOnUiThread {
                            items.clear()
                            items.addAll(loaded)
                            (spinner.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                        }

                    } else {
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            } catch (e: Exception) {
                showSnackBar("دقایقی دیگر مجدد تلاش کنید")

            }
        }
        // The adapter wraps the same items list that the coroutine above fills with the loaded
        // amounts.
        val adapter = ArrayAdapter(this, R.layout.soinner_item, items).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // The adapter is attached after the coroutine is launched; the list it wraps only changes
        // inside runOnUiThread, so the order does not race with the refresh above.
        spinner.adapter = adapter

        backToDashborad.setOnClickListener {
            goToApp()
        }
    }

    private fun goToApp() {
        val intent = Intent(this, app::class.java)
        // hasUser is passed as the string true, not as a boolean extra.
        intent.putExtra("hasUser", "true")
        startActivity(intent)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val choice = parent?.getItemAtPosition(position).toString()
        // ArrayAdapter reports the row position as the id, so the prompt row gives 0 and the n-th
        // loaded amount gives n.
        itemid = id.toInt()
    }

    /**
     * Posts to the UI thread, so both the IO coroutines and the click handlers can call it. The
     * snackbar is anchored to the activity's content view.
     */
    fun showSnackBar(message: String) {
        runOnUiThread {
            val view: View = findViewById(android.R.id.content)
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the device's default locale, with its grouping separators and at most three fraction
     * digits. For example, 1234.5 becomes 1,234.5 under an English locale.
     */
    fun formatPrice(price: Double): String {
        return NumberFormat.getInstance().format(price)
    }

    // Replaces Latin digits with Persian digits
    fun EnumToPnum(persianStr: String): String {
        // Builds the result by concatenation one character at a time. Characters other than 0 to
        // 9, such as grouping separators and decimal points, are copied unchanged.
        var answer = ""
        for (i in persianStr.indices) {
            var chart = persianStr[i]
            if (chart == '0') {
                chart = '۰'
            } else if (chart == '1') {
                chart = '۱'
            } else if (chart == '2') {
                chart = '۲'
            } else if (chart == '3') {
                chart = '۳'
            } else if (chart == '4') {
                chart = '۴'
            } else if (chart == '5') {
                chart = '۵'
            } else if (chart == '6') {
                chart = '۶'
            } else if (chart == '7') {
                chart = '۷'
            } else if (chart == '8') {
                chart = '۸'
            } else if (chart == '9') {
                chart = '۹'
            }
            answer += chart
        }
        return answer
    }

    /**
     * Opens the charge screen with the server's charge id as the chargeId extra. This activity is
     * not finished, so going back returns here.
     */
    fun goToPaymentInApp(chargeId: String){
        val intent = Intent(this, chargeWallet::class.java)
        intent.putExtra("chargeId",chargeId)
        startActivity(intent)
    }
}
