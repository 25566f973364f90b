/*
 * Watches a card number field and, once sixteen characters are typed, asks the server who owns
 * that card. It shows the spaced number in a separate view as the user types. It reads and writes
 * state held on the transferMoney activity: it compares against cardNumberGlobal, clears and then
 * sets cardId, and drives progressBar and nameOfCard. The login hash and uid are read from a
 * cached JSON file before each lookup. The request runs in an IO coroutine, and the UI is updated
 * through runOnUiThread.
 */
package com.example.sarayeshahzadeh

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * The activity supplies the user's own card number, the recipient fields it fills in, and the
 * showSnackBar and insertSpaceEveryFourCharacters helpers.
 */
class CardNameTextWatcher(private val showCardNumber: TextView,private val activity: transferMoney,private val cardNumberInput:EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // For example, "1234567890123456" is shown as "1234 5678 9012 3456".
        showCardNumber.text = activity.insertSpaceEveryFourCharacters(s.toString())
        // Spaced text is 19 characters long only when the input has exactly 16 characters: 15
        // characters give 18, and 17 give 21.
        if (showCardNumber.length() == 19) {
            // If cardNumberGlobal is null, trim() also gives null and toString() turns it into the
            // text "null", so any typed number counts as a different card.
            if (activity.cardNumberGlobal?.trim().toString() != cardNumberInput.text.trim().toString()) {
                // A new lookup forgets the card found before, so a refused card leaves no recipient.
                activity.cardId = null
                // The spinner is shown and the old name is cleared before the request, so a stale
                // name is never shown beside a new number.
                activity.runOnUiThread {
                    activity.progressBar.visibility = View.VISIBLE
                    activity.nameOfCard.text = ""
                }

                var hash: String? = null
                var uid: String? = null
                try {
                    // The login file holds JSON mapped onto loginDetail. If the file is missing or
                    // cannot be parsed, a message is shown and hash and uid stay null, but the
                    // lookup still goes ahead.
                    val file = File(activity.cacheDir, "loginDetails.txt")
                    if (file.exists()) {
                        val fis = file.readText()
                        val loginDetail = Gson().fromJson(fis, loginDetail::class.java)
                        hash = loginDetail.hash
                        uid = loginDetail.uid
                    } else {
                        activity.showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                    }

                } catch (e: Exception) {
                    activity.showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }
                //check if that person exist with request
                val retrofit: Retrofit = Retrofit.Builder()
                    .baseUrl("https://api.bank.example/")
                    .build()
                val service: APIServices? = retrofit.create(APIServices::class.java)
                val json = JSONObject()
                json.put("hash", hash.toString())
                json.put("uid", uid.toString())
                json.put("cardNumber", cardNumberInput.text.toString())
                val jsonString = json.toString()
                val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
                // Each lookup launches in a new IO-dispatched scope, so several quickly typed
                // numbers can each have a request in flight.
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
                                // The server reports success as the string "true" rather than a
                                // boolean. Only then is cardId stored and the owner's name shown;
                                // otherwise the server's own message is shown.
                                if (cardNameResponse.status == "true") {
                                    activity.cardId = cardNameResponse.cardId
                                    activity.runOnUiThread {
                                        activity.progressBar.visibility = View.GONE
                                        activity.nameOfCard.text = cardNameResponse.name
                                    }
                                } else {
                                    activity.showSnackBar(cardNameResponse.message)
                                }


                            } else {
                                activity.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }

                        }
                    } catch (e: Exception) {
                        activity.showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    } finally {
                        // The finally block hides the spinner on every path, including failure,
                        // error and exception paths that never reached the success branch.
                        activity.runOnUiThread { activity.progressBar.visibility = View.GONE }
                    }
                }

            } else {
                // Reached when the entered number matches the user's own card, so no lookup is
                // made.
                activity.showSnackBar("به کارت خودتان نمی توانید انتقال وجه انجام دهید")
            }
        }
    }

    override fun afterTextChanged(s: Editable) {

    }

}
