/*
 * Shows a list of asset transactions for one card and date range. The activity takes toDate,
 * fromDate and cardNumber from the intent, then reads the cached login hash and uid from a JSON
 * file in cacheDir. It sends these, with a token, as a JSON body through Retrofit on the IO
 * dispatcher. On the main thread, each returned entry becomes an ItemsViewModel row in the
 * RecyclerView: rial amounts are divided by ten, grouped and given Persian digits. Failures hide
 * the progress bar and show a dialog or snackbar.
 */
package com.example.sarayeshahzadeh

import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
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

class assetList : AppCompatActivity() {
    /**
     * Set in onCreate before getAssetList runs, because reading a lateinit property before it is
     * assigned throws.
     */
    lateinit var toDate: String
    lateinit var fromDate: String
    lateinit var cardNumber: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_list)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        toDate = intent.getStringExtra("toDate").toString()
        fromDate = intent.getStringExtra("fromDate").toString()
        cardNumber = intent.getStringExtra("cardNumber").toString()

        getAssetList(toDate,fromDate,cardNumber)

    }

    private fun getAssetList(toDate: String, fromDate: String, cardNumber: String) {
        val recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
        val loading = findViewById<ProgressBar>(R.id.loading)
        val data = ArrayList<ItemsViewModel>()
        // Both stay null if the cached login can't be read, but the request below is still built
        // and sent.
        var uid:String? = null
        var hash:String? = null

        recyclerview.layoutManager = LinearLayoutManager(this)
        try {
            // The file must hold JSON matching loginDetail. A missing file, a read error or a
            // parse error each show the same snackbar.
            val loginDetails = File(cacheDir,"loginDetails.txt")
            if (loginDetails.exists()){
                val jsonString = loginDetails.readText()
                val gson = Gson()
                val login = gson.fromJson(jsonString, loginDetail::class.java)
                hash = login.hash
                uid = login.uid
            }else{
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            }
        }catch (e: Exception) {
            showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
        }

        val token = tokenFile.token
        // No converter is added, so the call below takes a RequestBody and its reply is read as a
        // raw ResponseBody, which Gson then parses by hand.
        val retrofit:Retrofit = Retrofit.Builder().baseUrl("https://shop.example/").build()
        var api = retrofit.create(APIServices::class.java)

        // The JSON is built by hand because this Retrofit instance has no JSON converter.
        val requestBody = JSONObject()
        requestBody.put("hash", hash.toString())
        requestBody.put("uid", uid.toString())
        requestBody.put("toDate",toDate)
        requestBody.put("fromDate",fromDate)
        requestBody.put("cardNumber",cardNumber)
        requestBody.put("token", token)

        val requestBodyString = requestBody.toString()
        val requestBodyRequest = requestBodyString.toRequestBody("application/json".toMediaTypeOrNull())

        // The call runs on IO and its result is handled inside withContext(Main), since the
        // adapter and views may only be changed on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = api.assetListResponse(requestBodyRequest)
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val jsonString = response.body()?.string()
                        val gson = Gson()
                        val assetListResponse = gson.fromJson(jsonString, assetListResponse::class.java)
                        // status is compared as the text "true", not as a boolean.
                        if (assetListResponse.status == "true") {
                            for (i in assetListResponse.list) {
                                // Example: an amount of 125000 rial becomes 12500 toman, then
                                // "12,500" under a locale that groups with commas, then Persian
                                // digits followed by the toman suffix.
                                val amount : String = EnumToPnum(formatPrice(rialToFunction(i.amount.toInt()).toDouble())) + " تومان "
                                val total : String = EnumToPnum(formatPrice(rialToFunction(i.available.toInt()).toDouble()))  + " تومان "
                                // Every row gets the same arrow icon and the same fixed label. The
                                // time goes through convertToHHMMSS, while the date only has its
                                // digits converted.
                                data.add(ItemsViewModel(R.drawable.top_arrow, amount,convertToHHMMSS(i.local_time), EnumToPnum(i.local_date),total,"برداشت"))
                            }
                            // The adapter is created after the loop ends, so all rows appear at
                            // once.
                            val adapter = CustomAdapter(data)
                            recyclerview.adapter = adapter
                            adapter.notifyDataSetChanged()
                                runOnUiThread {
                                    loading.visibility = ProgressBar.GONE
                                    recyclerview.visibility = RecyclerView.VISIBLE
                                }
                        }else{
                            loading.visibility = ProgressBar.GONE
                            // When status is not true, the server's own message is shown.
                            dialog("خطا", assetListResponse.message)
                        }
                    } else {
                        loading.visibility = ProgressBar.GONE
                        dialog("خطا", "دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            } catch (e: Exception) {
                // Views may only be touched on the main thread
                runOnUiThread {
                    loading.visibility = ProgressBar.GONE
                }

                dialog("خطا", "دقایقی دیگر مجدد تلاش کنید")
            }
        }

    }
    /**
     * Integer division drops the last rial digit, so 125009 becomes 12500.
     */
    private fun rialToFunction(rial: Int):String {
        val toman = rial / 10
        return toman.toString()
    }
    /**
     * Each ASCII digit is swapped for its Persian counterpart, and every other character is kept,
     * including grouping separators.
     */
    fun EnumToPnum(persianStr: String): String {
        val length = persianStr.length
        var result = ""
        var index = 0
        while (index < length) {
            var character = persianStr[index]
            if (character == '0') character = '۰'
            if (character == '1') character = '۱'
            if (character == '2') character = '۲'
            if (character == '3') character = '۳'
            if (character == '4') character = '۴'
            if (character == '5') character = '۵'
            if (character == '6') character = '۶'
            if (character == '7') character = '۷'
            if (character == '8') character = '۸'
            if (character == '9') character = '۹'
            result += character
            index++
        }
        return result
    }
    /**
     * This uses the default locale's NumberFormat, so separators follow device settings, and whole
     * toman values print with no decimals.
     */
    fun formatPrice(price: Double): String {
        val formatter = NumberFormat.getInstance()
        return formatter.format(price)
    }
    /**
     * Drops the last digit, so 1234 becomes 123. A single-digit number leaves an empty string, and
     * toInt then throws.
     */
    fun removeCharacterFromRight(number: Int): Int {
        val numberString = number.toString()
        val newNumberString = numberString.dropLast(1)
        return newNumberString.toInt()
    }
    /**
     * Expects HHMMSS in the first six characters, so "093015" becomes "09:30:15". Shorter input
     * throws StringIndexOutOfBoundsException, and extra characters are ignored.
     */
    fun convertToHHMMSS(input: String): String {
        val hh = input.substring(0, 2)
        val mm = input.substring(2, 4)
        val ss = input.substring(4, 6)
        return "$hh:$mm:$ss"
    }
    private fun showSnackBar(message: String) {
        // Goes through runOnUiThread so it can be called from any thread.
        runOnUiThread { Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
    }
    private fun dialog(title:String, message:String){
        // Posted to the UI thread so the catch block on the IO dispatcher can call it directly.
        // The single button only dismisses the dialog.
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("فهمیدم") { dialog, id ->
                    dialog.dismiss()
                }
            val dialog = builder.create()
            dialog.show()
        }
    }

}
