/*
 * Lets the user photograph or pick an image of a card, shows it, and uploads it with the typed
 * card number as a multipart POST. onCreate shows the card number from the "cardNumber" extra with
 * "****" appended, grouped in fours, and wires three buttons. The identify card opens a bottom
 * sheet that leads to the camera (after the CAMERA permission is granted) or the gallery.
 * onActivityResult decodes the result, rotates camera photos by their EXIF tag, and JPEG-encodes
 * them into imageData. The online button later reads imageData together with the hash and uid
 * cached in loginDetails.txt, and opens app when the server replies with status "true".
 */
package com.example.sarayeshahzadeh

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * imageData carries the chosen image from onActivityResult to the upload click, and
 * currentPhotoPath carries the camera file path across the capture round trip.
 */
class goToAuthAndComplateCardNumber : AppCompatActivity() {

    lateinit var imageShow: ImageView
    lateinit var submitButton: Button

    var selectedImage: Uri? = null;


    var currentPhotoPath: String? = null
    private var imageUri: Uri? = null
    /**
     * Request codes that route results back here: 1 for the CAMERA permission, 2 for a capture and
     * 100 for a gallery pick.
     */
    private val cameraPermissionCode = 1
    private val cameraRequestCode = 2
    private val pickImage = 100

    /**
     * JPEG bytes of the last picked or captured image. While this is null, the upload click builds
     * no request.
     */
    var imageData: ByteArray? = null
    val REQUEST_CODE = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_to_auth_and_complate_card_number)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        val id: String? = intent.getStringExtra("cardNumber")

        val backToApp = findViewById<ImageView>(R.id.backToApp)

        val onlineButton = findViewById<Button>(R.id.online)

        val identifyImage = findViewById<CardView>(R.id.identifyImage)

        imageShow = findViewById(R.id.imageShow)

        val horizontalProgressBar = findViewById<ProgressBar>(R.id.horizontalProgressBar)


        val cardNumber: EditText = findViewById(R.id.cardNumberInput)

        val cardNumberTextView: TextView = findViewById(R.id.showCardNumber)

        // Example: an id of "123456789012" becomes "123456789012****", which
        // insertSpaceEveryFourCharacters turns into "1234 5678 9012 ****".
        var cardNumberStr: String = "${id}" + "****"
        cardNumberStr = insertSpaceEveryFourCharacters(cardNumberStr)


        cardNumberTextView.text = cardNumberStr


        // The button is disabled at the start of every click. It is turned back on when no image
        // was chosen, or by the callback below: on failure, on a non-2xx reply, on a status other
        // than "true", or on an exception.
        onlineButton.setOnClickListener {
            runOnUiThread {
                onlineButton.isEnabled = false
                onlineButton.isClickable = false
            }
            // The login details are cached as JSON. If the file is missing or cannot be parsed, a
            // snackbar is shown, hashToLogin and uid stay null, and the click carries on.
            val cacheFile = File(this.cacheDir, "loginDetails.txt")
            var hashToLogin: String? = null
            var uid: String? = null
            try {
                if (cacheFile.exists()) {
                    val jsonString = cacheFile.readText()
                    val gson = Gson()
                    val userdetail = gson.fromJson(jsonString, loginDetail::class.java)
                    hashToLogin = userdetail.hash
                    uid = userdetail.uid

                } else {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }
            } catch (e: Exception) {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            }
            val client = OkHttpClient()

            // ProgressListener gets byte counts for the image upload. Its UI work is posted with
            // runOnUiThread, so the bar is only touched on the main thread.
            val progressListener = object : ProgressListener {

                override fun onProgress(bytesWritten: Long, contentLength: Long) {
                    // The multiplication is done on Long before toInt. For example, 512 of 2048
                    // bytes gives 51200 / 2048 = 25. At 100 the success snackbar is shown instead
                    // of a bar update.
                    val progress = (bytesWritten * 100 / contentLength).toInt()
                    runOnUiThread {

                        if (progress < 100) {
                            horizontalProgressBar.progress = progress
                        } else {
                            showSnackBar("آپلود با موفقیت انجام شد")
                        }
                    }
                }
            }
            val token = tokenFile.token

            // Each step of this let chain passes null through, so a null imageData makes
            // imageBody, requestBody and request all null and sends control to the final else
            // branch.
            val imageBody = imageData?.let {
                it.toRequestBody("image/*".toMediaTypeOrNull())
            }?.let { ProgressRequestBody(it, progressListener) }

            // cardNumber is sent from the EditText exactly as typed, not from the grouped text
            // shown in cardNumberTextView.
            val requestBody = imageBody?.let {
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", "image.jpg", it)
                    .addFormDataPart("uid", "${uid}")
                    .addFormDataPart("cardNumber", "${cardNumber.text}")
                    .addFormDataPart("hash", "${hashToLogin}")
                    .addFormDataPart("token", "$token")
                    .build()
            }

            val request = requestBody?.let { it ->
                Request.Builder()
                    .url("https://cards-api.example/api/v3/authenticateCard")
                    .post(it)
                    .build()
            }
            if (request != null) {
                // enqueue returns at once. OkHttp runs these callbacks on its own threads, which
                // is why each button change is wrapped in runOnUiThread.
                client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                onlineButton.isEnabled = true
                                onlineButton.isClickable = true
                            }
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                if (response.isSuccessful) {
                                    val responseBody = response.body
                                    // The body can be read only once, so its text is kept in a
                                    // local before the body is closed.
                                    val responseBodyString = responseBody?.string()
                                    responseBody?.close()


                                    if (responseBodyString != null) {
                                        // Malformed JSON throws here and lands in the catch below,
                                        // which turns the button back on.
                                        val jsonElement = JsonParser.parseString(responseBodyString)
                                        val gson = Gson()
                                        val responseFromSerVer =
                                            gson.fromJson(
                                                jsonElement,
                                                authenticateCardResponse::class.java
                                            )
                                        // status is compared as the exact string "true". A match
                                        // navigates through goToApp without re-enabling the
                                        // button.
                                        if (responseFromSerVer.status == "true") {
                                            goToApp("true")
                                        } else {
                                            runOnUiThread {
                                                onlineButton.isEnabled = true
                                                onlineButton.isClickable = true
                                            }
                                        }
                                    }
                                } else {
                                    response.close()
                                    runOnUiThread {
                                        onlineButton.isEnabled = true
                                        onlineButton.isClickable = true
                                    }
                                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                                }
                            } catch (e: Exception) {
                                runOnUiThread {
                                    onlineButton.isEnabled = true
                                    onlineButton.isClickable = true
                                }
                                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }
                        }
                    })
            } else {
                runOnUiThread {
                    onlineButton.isEnabled = true
                    onlineButton.isClickable = true
                }
            }


        }
        // The back icon also navigates with goToApp("true") rather than finishing this activity.
        backToApp.setOnClickListener {
            goToApp("true")
        }

        identifyImage.setOnClickListener {
            showDialogOne()
        }

    }

    /**
     * Posts the snackbar to the main thread itself, so it can be called from the OkHttp callbacks.
     */
    fun showSnackBar(messageString: String) {
        runOnUiThread {
            Snackbar.make(
                findViewById<View>(android.R.id.content),
                messageString,
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    private fun showDialogOne() {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(R.layout.choose_camera_or_gallery)
        val gallery = bottomSheetDialog.findViewById<RelativeLayout>(R.id.rl_gallery)
        val newPhoto = bottomSheetDialog.findViewById<RelativeLayout>(R.id.rl_new_photo)
        newPhoto?.setOnClickListener {
            bottomSheetDialog.dismiss()
            // If the permission is already held, the camera opens at once. Otherwise it is
            // requested, and onRequestPermissionsResult opens the camera once it is granted.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.CAMERA),
                        cameraPermissionCode
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        cameraPermissionCode
                    )
                }
            } else {
                openCamera()
            }
        }
        gallery?.setOnClickListener {
            bottomSheetDialog.dismiss()
            val galleryIntent =
                Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
            // The picked image comes back in onActivityResult under pickImage.
            startActivityForResult(galleryIntent, pickImage)
        }
        bottomSheetDialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraPermissionCode) {
            // An empty grantResults (a cancelled request) or a denial leaves the camera closed,
            // with no message.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            }
        }
    }

    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app handles ACTION_IMAGE_CAPTURE, or createImageFile throws, nothing is launched.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
            }
            if (photoFile != null) {
                // The authority string has to match a FileProvider declared in the app manifest,
                // or getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(
                    this,
                    "com.example.sarayeshahzadeh.provider",
                    photoFile
                )
                // With EXTRA_OUTPUT set, the camera writes the full-size image to photoFile. The
                // result is therefore read back from currentPhotoPath, not from the returned
                // Intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, cameraRequestCode)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile adds a unique part between the timestamp prefix and the suffix, so two
        // photos taken in the same second still get separate files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val currentPhotoPath = File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).also {
            // The local val shadows the field, so this. is needed to store the path that
            // onActivityResult reads after the capture.
            this.currentPhotoPath = it.absolutePath
        }
        return currentPhotoPath

    }

    private fun rotateImageIfRequired(imagePath: String, bitmap: Bitmap): Bitmap {
        // If the orientation tag is missing, the default ORIENTATION_NORMAL is used. That value,
        // and the flip orientations, fall to else and return the bitmap unchanged.
        val exif = ExifInterface(imagePath)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270)
            else -> bitmap
        }
    }

    private fun rotateImage(source: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // The result is a new bitmap, and the filter flag smooths it. A 90 or 270 degree turn
        // swaps width and height, so a 4000x3000 source becomes 3000x4000.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun goToApp(hasUser: String) {
        // hasUser is passed as a String extra, not a Boolean.
        val intent = Intent(this, app::class.java)
        intent.putExtra("hasUser", hasUser)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both branches encode at JPEG quality 100, store the bytes in imageData and make
        // imageShow visible. Only the camera branch applies the EXIF rotation.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            val imagePath = currentPhotoPath
            var imageBitmap: Bitmap? = null
            if (imagePath != null) {
                imageBitmap = getImageBitmap(imagePath)
            }
            var bitmap: Bitmap? = null
            if (imagePath != null) {
                if (imageBitmap != null) {
                    bitmap = rotateImageIfRequired(imagePath, imageBitmap)
                }
            }
            this.imageShow = findViewById<ImageView>(R.id.imageShow)
            imageShow.visibility = View.VISIBLE
            val byteArrayOutputStream = ByteArrayOutputStream()
            // The rotated bitmap is both uploaded and shown.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            imageData = byteArrayOutputStream.toByteArray()
            imageShow.setImageBitmap(bitmap)
        } else if (requestCode == pickImage && resultCode == RESULT_OK) {
            this.imageShow = findViewById<ImageView>(R.id.imageShow)
            imageShow.visibility = View.VISIBLE
            val imageUri = data?.data
            val imageStream = contentResolver.openInputStream(imageUri!!)
            // use closes the content stream once decoding ends. The picked image is re-encoded as
            // JPEG whatever its source format was.
            val selectedImageBitmap = imageStream.use { BitmapFactory.decodeStream(it) }
            val byteArrayOutputStream = ByteArrayOutputStream()
            selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            imageData = byteArrayOutputStream.toByteArray()
            imageShow.setImageBitmap(selectedImageBitmap)
        }
    }

    private fun getImageBitmap(photoPath: String): Bitmap? {
        val options = BitmapFactory.Options()
        // ARGB_8888 decodes at four bytes per pixel. decodeFile returns null if the file cannot be
        // decoded.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        return BitmapFactory.decodeFile(photoPath, options)
    }

    /**
     * Adds a space after every fourth character except the last one. For example, "12345678" gives
     * "1234 5678", "123456" gives "1234 56", and an empty input gives "".
     */
    fun insertSpaceEveryFourCharacters(input: String): String {
        val result = StringBuilder()

        for (i in input.indices) {
            result.append(input[i])
            if ((i + 1) % 4 == 0 && i != input.length - 1) {
                result.append(' ')
            }
        }

        return result.toString()
    }

}
