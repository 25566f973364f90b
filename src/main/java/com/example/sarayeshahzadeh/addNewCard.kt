/*
 * Runs a screen for adding a card by typing its number and attaching a photo, then uploading both
 * to the backend. As the number is typed, it is shown in groups of four. When the formatted text
 * reaches 19 characters, a Retrofit call fetches the holder's name. A bottom sheet offers the
 * camera or the gallery, and onActivityResult turns the chosen picture into JPEG bytes in
 * imageData. The send button reads uid and hash from a cached login file and posts a multipart
 * form with those bytes, while the progress bar tracks the upload. Nothing is sent until imageData
 * has been set by a photo result.
 */
package com.example.sarayeshahzadeh

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import retrofit2.Retrofit

/**
 * Covers the deprecated APIs used below: startActivityForResult, onActivityResult and Bundle.get
 * on the camera extras.
 */
@Suppress("DEPRECATION")
class addNewCard : AppCompatActivity() {

    /**
     * The request codes tell the callbacks apart. cameraPermissionCode is matched in
     * onRequestPermissionsResult, and cameraRequestCode and pickImage are matched in
     * onActivityResult.
     */
    private val cameraPermissionCode = 1
    private val cameraRequestCode = 2
    private val pickImage = 100
    private var imageUri: Uri? = null
    lateinit var submitButton : Button
    lateinit var imageShow: ImageView
    var selectedImage: Uri? = null
    /**
     * JPEG bytes of the last chosen photo, written only by onActivityResult. While it is null, the
     * send handler builds no request.
     */
    var imageData: ByteArray? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_card)

        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val cardNumberInput = findViewById<EditText>(R.id.cardNumberInput)
        val showCardNumber = findViewById<TextView>(R.id.showCardNumber)
        val backToApp = findViewById<ImageView>(R.id.backToApp)
        val progressBar = findViewById<ProgressBar>(R.id.horizontalProgressBar)
        val sendDocs = findViewById<Button>(R.id.sendDocs)
        val identifyImage = findViewById<CardView>(R.id.identifyImage)
        val cardName = findViewById<TextView>(R.id.cardName)
        imageShow = findViewById(R.id.imageShow)

        // Only onTextChanged does work, so the preview and the name lookup follow every edit,
        // including deletions.
        cardNumberInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                showCardNumber.text = insertSpaceEveryFourCharacters(s.toString())
                // 16 digits plus 3 separating spaces: look up the card holder's name
                if (showCardNumber.length() == 19){
                    val token = tokenFile.token
                    // A new Retrofit instance and service are built on each lookup, which happens
                    // every time the formatted length lands on exactly 19.
                    val retrofit = Retrofit.Builder().baseUrl("https://backend.example/").build()
                    val apiService = retrofit.create(APIServices::class.java)
                    val jsonObject = JSONObject().apply {
                        put("cardNumber", s.toString().trim())
                        put("token", token)
                    }
                    val requestBody = jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())


                        // The coroutine runs on a standalone IO scope not tied to the activity. It
                        // reaches the UI only through runOnUiThread and dialog, which posts itself
                        // to the main thread.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val response = apiService.getCardNameResponse(requestBody)
                                withContext(Dispatchers.IO) {
                                    if (response.isSuccessful) {
                                        val responseBody = response.body()
                                        // The raw body is parsed into a JSON tree and then mapped
                                        // to getCardNameResponse. Success is the status string
                                        // "true", not a boolean.
                                        val jsonElement = JsonParser.parseString(responseBody?.string())
                                        val cardNameResponse: getCardNameResponse = Gson().fromJson(jsonElement, getCardNameResponse::class.java)
                                        if (cardNameResponse.status == "true"){
                                            runOnUiThread {
                                                cardName.text = cardNameResponse.name
                                            }
                                        } else {
                                             // A lookup the server rejects shows the server's own
                                             // message. HTTP failures and exceptions show the
                                             // fixed retry text instead.
                                             dialog("خطا", cardNameResponse.message)
                                        }
                                    } else {
                                        dialog("خطا","دقایقی دیگر مجدد تلاش کنید")
                                    }
                                }
                            } catch (e: Exception) {
                                dialog("خطا","دقایقی دیگر مجدد تلاش کنید")
                            }
                        }



                }
            }


            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })


        // Upload flow: disable the button, read the login details, build the progress-tracking
        // multipart body, then send it asynchronously.
        sendDocs.setOnClickListener {
            runOnUiThread {
                // Disabling the button first blocks a second tap from starting a parallel upload.
                // The failure branches below turn it back on.
                sendDocs.isEnabled = false
                sendDocs.isClickable = false
            }

            var uidFile: String? = null
            var hashFile: String? = null
            try {
                // The cache file is expected to hold a JSON loginDetail. If it is missing or
                // unreadable, a snackbar is shown but the handler still goes on, with uid and hash
                // left null.
                var file = File(cacheDir, "loginDetails.txt")
                if (file.exists()){
                    val loginDetailsData = file.readText()
                    val gson = Gson()
                    val loginDetails: loginDetail = gson.fromJson(loginDetailsData, loginDetail::class.java)
                    hashFile = loginDetails.hash
                    uidFile = loginDetails.uid
                } else {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }
            } catch (e: Exception) {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                uidFile = null
            }

            // A fresh OkHttpClient is created for every tap of the button.
            val client = OkHttpClient()
            // The listener is handed to ProgressRequestBody, which wraps the image body, and it
            // reports bytes written against the total length.
            val progressListener = object : ProgressListener {
                override fun onProgress(bytesWritten: Long, contentLength: Long) {
                    // Percentage of the body written so far, e.g. 512 of 2048 bytes gives 25.
                    // Below 100 the bar shows it, and reaching 100 shows the success message
                    // instead.
                    val progress = (bytesWritten * 100 / contentLength).toInt()
                    runOnUiThread {
                         if (progress < 100){
                             progressBar.progress = progress
                         } else {
                             showSnackBar("آپلود با موفقیت انجام شد")
                         }
                    }
                }
            }
            val token = tokenFile.token
            var url = "https://backend.example/api/v3/addCard"


            // With no photo chosen imageData is null, so each following let yields null, no
            // request is sent and the button is enabled again.
            val imageBody = imageData?.toRequestBody("image/*".toMediaTypeOrNull())
            // Only the image part is wrapped, so the progress counts the photo bytes and not the
            // other form fields.
            val requestBody = imageBody?.let { ProgressRequestBody(it, progressListener) }
            val multipartBody = requestBody?.let {
                // Field names the endpoint receives: image (sent as image.jpg), uid, cardNumber,
                // hash and token. The card number is the raw input text, not the spaced preview.
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", "image.jpg", it)
                    .addFormDataPart("uid", uidFile.toString())
                    .addFormDataPart("cardNumber", cardNumberInput.text.toString())
                    .addFormDataPart("hash", hashFile.toString())
                    .addFormDataPart("token", token)
                    .build()
            }

            val request = multipartBody?.let {
                Request.Builder()
                    .url(url)
                    .post(it)
                    .build()
            }

            request?.let {
                // enqueue returns at once and calls back on an OkHttp thread. That is why every
                // button change goes through runOnUiThread, and showSnackBar posts itself.
                client.newCall(it).enqueue( object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            sendDocs.isEnabled = true
                            sendDocs.isClickable = true
                        }
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            if (response.isSuccessful) {
                                // The body is read into a string once and then closed, because an
                                // OkHttp body can be consumed only once.
                                val responseData = response.body?.string()
                                response.body?.close()
                                if (responseData != null) {
                                val jsonElement = JsonParser.parseString(responseData)
                                val getUserCard = Gson().fromJson(jsonElement, authenticateCardResponse::class.java)
                                    if (getUserCard.status == "true"){
                                        // When status is "true", the app screen opens and the
                                        // button is left disabled.
                                        goToApp("true")
                                    } else {
                                        runOnUiThread {
                                            sendDocs.isEnabled = true
                                            sendDocs.isClickable = true
                                        }
                                    }
                                } else {
                                    return
                                }

                            } else {
                                response.close()
                                runOnUiThread {
                                    sendDocs.isEnabled = true
                                    sendDocs.isClickable = true
                                }
                                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            runOnUiThread {
                                sendDocs.isEnabled = true
                                sendDocs.isClickable = true
                            }
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                        }
                    }
                })
            } ?: runOnUiThread {
                sendDocs.isEnabled = true
                sendDocs.isClickable = true
            }
        }



        // The back arrow starts the app activity with hasUser "true" instead of finishing this
        // screen.
        backToApp.setOnClickListener {
            goToApp("true")
        }

        identifyImage.setOnClickListener {
            showDialogOne()
        }

      
    }

    /**
     * Posting to the UI thread lets the network callbacks and the coroutine call this from any
     * thread.
     */
    fun showSnackBar(message: String){
        runOnUiThread {
            val view = findViewById<View>(android.R.id.content)
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Both options dismiss the sheet before acting. The camera option asks for permission when it
     * is not yet granted and continues in onRequestPermissionsResult. The gallery option continues
     * in onActivityResult under pickImage.
     */
    private fun showDialogOne() {
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.choose_camera_or_gallery)
        val galleryButton = dialog.findViewById<RelativeLayout>(R.id.rl_gallery)
        val cameraButton = dialog.findViewById<RelativeLayout>(R.id.rl_new_photo)


        cameraButton?.setOnClickListener {
            dialog.dismiss()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraPermissionCode)
            } else {
                openCamera()
            }
        }
        galleryButton?.setOnClickListener {
            dialog.dismiss()
            val gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(gallery, pickImage)
        }
        dialog.show()
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, cameraRequestCode)
    }

    /**
     * The camera opens only when the first grant result is PERMISSION_GRANTED. A denial or an
     * empty result leaves the screen as it is.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraPermissionCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            }
        }
    }

    /**
     * The hasUser value is passed as a string extra, and this activity is not finished after the
     * intent starts.
     */
    fun goToApp(hasUser: String){
        val intent = Intent(this, app::class.java).apply {
            putExtra("hasUser", hasUser)
        }
        startActivity(intent)
    }

    val REQUEST_CODE = 200
    fun capturePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * Both branches make imageShow visible and store a quality-100 JPEG in imageData. Picking
     * again replaces the previous bytes, and results that are not RESULT_OK change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            imageShow = findViewById<ImageView>(R.id.imageShow)
            imageShow.visibility = View.VISIBLE
            // ACTION_IMAGE_CAPTURE with no output URI returns only a small bitmap under the "data"
            // extra, so the upload sends that thumbnail.
            val imageBitmap = data?.extras?.get("data") as Bitmap
            val stream = ByteArrayOutputStream()
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            imageData = stream.toByteArray()
            imageShow.setImageBitmap(imageBitmap)
        } else if (resultCode == RESULT_OK && requestCode == pickImage) {
            imageShow = findViewById<ImageView>(R.id.imageShow)
            imageShow.visibility = View.VISIBLE
            imageUri = data?.data
            // The gallery stream is decoded and then re-encoded, so the upload is JPEG whatever
            // the source format. use closes the stream after decoding.
            val imageBitmap = contentResolver.openInputStream(data?.data!!).use { BitmapFactory.decodeStream(it) }
            val stream = ByteArrayOutputStream()
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            imageData = stream.toByteArray()
            selectedImage = data?.data
            imageShow.setImageURI(data?.data)
        }
    }

    /**
     * Adds a space after every fourth character except the last. For example, "1234567812345678"
     * gives "1234 5678 1234 5678" (19 characters), "12345" gives "1234 5", and an empty string
     * stays empty. No trailing space appears when the length is a multiple of four.
     */
    fun insertSpaceEveryFourCharacters(input: String): String {
        val stringBuilder = StringBuilder()
        for (i in input.indices) {
            stringBuilder.append(input[i])
            if (((i + 1) % 4 == 0) && (i != input.length - 1)) {
                stringBuilder.append(' ')
            }
        }
        return stringBuilder.toString()
    }
    /**
     * This helper is safe to call off the main thread because it builds the dialog inside
     * runOnUiThread. Its single button only dismisses the dialog.
     */
    fun dialog(title: String, message: String){
        runOnUiThread {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("فهمیدم") { dialog1, _ ->
                    dialog1.dismiss()
                }
            val dialog = dialogBuilder.create()
            dialog.show()
        }
    }

}
