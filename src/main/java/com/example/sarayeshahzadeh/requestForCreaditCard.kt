/*
 * Runs a form screen where the user picks a photo of an identity document, enters an address and,
 * once a checkbox is ticked, submits both in two network steps. Pressing submit first posts the
 * address plus cached login values as JSON through a Retrofit service. Only when that reply's
 * status is "true" does it upload the image as multipart form data through OkHttp, with a progress
 * bar. The photo comes from the camera (written to a temp file whose path is kept in
 * currentPhotoPath and EXIF-rotated) or from the gallery, and is kept as JPEG bytes in imageData
 * for the upload. The submit button is disabled while a request runs and re-enabled on each path
 * that does not leave for the app screen.
 */
package com.example.sarayeshahzadeh

import android.Manifest
import android.annotation.SuppressLint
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
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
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
 * Besides running the form, the activity acts as a spinner listener, and onItemSelected stores the
 * chosen row id in itemid.
 */
class requestForCreaditCard : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private var imageUri: Uri? = null
    val REQUEST_CODE = 200

    /**
     * Request code passed with the gallery pick intent and matched in onActivityResult to pick the
     * gallery branch.
     */
    private val pickImage = 100
    var selectedImage: Uri? = null

    lateinit var button : Button

    /**
     * Absolute path of the temp file made by createImageFile just before the camera starts;
     * onActivityResult reads the captured photo from here, so it must be set before the camera
     * launches.
     */
    var currentPhotoPath: String? = null

    // Define request codes
    private val cameraPermissionCode = 1
    /**
     * Together with cameraPermissionCode, these codes tell the permission callback and the
     * activity result apart from the gallery code 100.
     */
    private val cameraRequestCode = 2
    /**
     * Written by onItemSelected with the selected row id, truncated to Int.
     */
    var itemid = 0

    /**
     * JPEG bytes at quality 100 of the last shown image, null until one is chosen; the upload step
     * sends exactly these bytes.
     */
    var imageData: ByteArray? = null
    /**
     * Submit treats a non-null drawable here as proof that a document image was chosen.
     */
    lateinit var imageShow : ImageView
    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_for_creadit_card)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        val submitButton = findViewById<Button>(R.id.submitRequest)
        val checkBox = findViewById<CheckBox>(R.id.checkBox)
        val policy = findViewById<Button>(R.id.policy)
        val progressBar = findViewById<ProgressBar>(R.id.horizontalProgressBar)
        val enteredAddress = findViewById<EditText>(R.id.address)
        val backToApp = findViewById<ImageView>(R.id.backToApp)
        val openCamera = findViewById<CardView>(R.id.identifyImage)
        imageShow = findViewById(R.id.imageShow)

        // The submit button's enabled state mirrors the checkbox, so submit can only be pressed
        // while the box is ticked.
        checkBox.setOnClickListener {
            if (checkBox.isChecked) {
                runOnUiThread {
                    submitButton.isEnabled = true
                    submitButton.isClickable = true
                }
            } else {
                runOnUiThread {
                    submitButton.isEnabled = false
                    submitButton.isClickable = false
                }
            }
        }

        // Fetches the terms text: it posts an empty JSON object, reads the message field and shows
        // it in a dialog.
        policy.setOnClickListener {
            val api = Retrofit.Builder().baseUrl("https://api.example/")
                .build().create(APIServices::class.java)
            val json = JSONObject()
            val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            // Runs off the main thread; dialog and showSnackBar both post to the UI thread
            // themselves, so they can be called from here.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = api.getPolicyResponse(requestBody)
                    withContext(Dispatchers.IO) {
                        when{
                            result.isSuccessful ->{
                                val body = result.body()?.string()
                                val jsonResponse = JsonParser.parseString(body)
                                val response =  Gson().fromJson(jsonResponse, getPolicyResponse::class.java )
                                // Each opening div becomes a line break and each closing one is
                                // dropped, e.g. "<div>a</div><div>b</div>" turns into "\na\nb".
                                val message = response.message.replace("<div>" , "\n" , ).replace("</div>", "")
                                dialog("شرایط و قوانین",message)
                            }else ->{
                                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                            }
                        }
                    }
                } catch (e: Exception) {
                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                }
            }
        }

        // The button is disabled first so a second tap cannot start a parallel submission; every
        // path below that does not navigate away turns it back on.
        submitButton.setOnClickListener {
            runOnUiThread {
                submitButton.isEnabled = false
                submitButton.isClickable = false
            }
            var check = false
            var isImageShowed = false

             // The image and address checks run one after the other without short-circuiting, so
             // both messages can appear for one tap.
             if (imageShow.getDrawable() == null) {
                 isImageShowed = false
                 showSnackBar("لطفا تصویر مدرک خود را انتخاب کنید")
                 runOnUiThread {
                     submitButton.isEnabled = true
                     submitButton.isClickable = true
                 }
            }else{
                 isImageShowed = true
             }

                    if (enteredAddress.text.isBlank()){
                        check = false
                        showSnackBar("لطفا نام خود را وارد کنید")
                        runOnUiThread {
                            submitButton.isEnabled = true
                            submitButton.isClickable = true
                        }
                    }else{
                        check = true
                    }

            // The network steps start only when both checks passed; otherwise the button is just
            // re-enabled.
            if (check == true && isImageShowed==true){
                var hash : String? = null
                var userID : String? = null
                try{
                    // Login values come from a JSON cache file parsed into loginDetail; if it is
                    // missing or unreadable a snackbar is shown but execution continues with hash
                    // and userID still null.
                    val detailCacheFile = File(cacheDir , "loginDetails.txt")
                    if(detailCacheFile.exists()){
                        val fileContentString = detailCacheFile.readText()
                        val fileContent = Gson().fromJson(fileContentString ,loginDetail::class.java )
                        hash = fileContent.hash
                        userID = fileContent.uid
                    }else{
                        showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                    }
                }catch (e: Exception) {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }
                // The same token goes into both the JSON request and the multipart upload.
                val token = tokenFile.token
                val api = Retrofit.Builder().baseUrl("https://api.example/")
                    .build().create(APIServices::class.java)
                val json = JSONObject()
                json.put("address", enteredAddress.text)
                json.put("hash", "$hash")
                json.put("uid", "$userID")
                json.put("token", token)
                val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // First step: the JSON post; only a successful HTTP reply whose parsed
                        // status equals the string "true" leads on to the image upload.
                        val result = api.authResponse(requestBody)
                        withContext(Dispatchers.IO) {
                            when {
                                result.isSuccessful -> {
                                    val body = result.body()
                                    val jsonResponse = JsonParser.parseString(body?.string())
                                    val response = Gson().fromJson(jsonResponse, authenticatorResponse::class.java)
                                    if (response.status == "true") {
                                        val client = OkHttpClient()
                                        val progressListener = object : ProgressListener {
                                            override fun onProgress(bytesWritten: Long, contentLength: Long) {
                                                // Percent sent, rounded down by integer division,
                                                // e.g. 51200 of 204800 bytes gives 25; at 100 the
                                                // success snackbar is shown instead of moving the
                                                // bar.
                                                val currentProgress = (bytesWritten * 100 / contentLength).toInt()
                                                runOnUiThread {
                                                    if (currentProgress < 100) {
                                                        progressBar.progress = currentProgress
                                                    } else {
                                                        showSnackBar("آپلود با موفقیت انجام شد")
                                                    }
                                                }
                                            }
                                        }
                                        // The let chain builds the upload only when imageData is
                                        // set: raw bytes, wrapped in ProgressRequestBody with the
                                        // listener, then a form with the part image named
                                        // image.jpg plus uid, hash and token fields.
                                        val fileBody = imageData?.let {
                                            it.toRequestBody("image/*".toMediaTypeOrNull())
                                        }
                                        val progressBody = fileBody?.let {
                                            ProgressRequestBody(it, progressListener)
                                        }
                                        val requestBodyPhoto = progressBody?.let {
                                            MultipartBody.Builder()
                                                .setType(MultipartBody.FORM)
                                                .addFormDataPart("image", "image.jpg", it)
                                                .addFormDataPart("uid", "$userID")
                                                .addFormDataPart("hash", "$hash")
                                                .addFormDataPart("token", token)
                                                .build()
                                        }
                                        val urlPhoto = "https://api.example/api/v3/uploadImage"

                                        val requestPhoto = requestBodyPhoto?.let {
                                            Request.Builder()
                                                .url(urlPhoto)
                                                .post(it)
                                                .build()
                                        }
                                        requestPhoto?.let {
                                            // enqueue returns at once and runs the callbacks on
                                            // OkHttp's own threads, so view changes here go
                                            // through runOnUiThread.
                                            client.newCall(it).enqueue(object : Callback {
                                                override fun onFailure(call: Call, e: IOException) {
                                                    runOnUiThread {
                                                        submitButton.isEnabled = true
                                                        submitButton.isClickable = true
                                                    }
                                                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                                                }

                                                override fun onResponse(call: Call, response: Response) {
                                                    try {
                                                        if (response.isSuccessful) {
                                                            // The body is read to a string before it is closed,
                                                            // since it cannot be read after closing.
                                                            val responseData = response.body?.string()
                                                            response.body?.close()
                                                            if (responseData != null) {
                                                                val authResponse = Gson().fromJson(
                                                                    JsonParser.parseString(responseData),
                                                                    authenticatorResponse::class.java
                                                                )
                                                                // A "true" status opens the app screen marked as
                                                                // having a user; any other status only re-enables
                                                                // the button, with no message.
                                                                if (authResponse.status == "true") {
                                                                    goToApp("true")
                                                                } else {
                                                                    runOnUiThread {
                                                                        submitButton.isEnabled = true
                                                                        submitButton.isClickable = true
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            response.close()
                                                            runOnUiThread {
                                                                submitButton.isEnabled = true
                                                                submitButton.isClickable = true
                                                            }
                                                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                                                        }
                                                    } catch (e: Exception) {
                                                        runOnUiThread {
                                                            submitButton.isEnabled = true
                                                            submitButton.isClickable = true
                                                        }
                                                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                                                    }
                                                }
                                            })
                                        }
                                    } else {
                                        runOnUiThread {
                                            submitButton.isEnabled = true
                                            submitButton.isClickable = true
                                        }
                                        // When the first step's status is not "true", the server's
                                        // own message is shown to the user.
                                        showSnackBar(response.message)
                                    }
                                }

                                else -> {
                                    runOnUiThread {
                                        submitButton.isEnabled = true
                                        submitButton.isClickable = true
                                    }
                                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            submitButton.isEnabled = true
                            submitButton.isClickable = true
                        }
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            }else{
                runOnUiThread {
                    submitButton.isEnabled = true
                    submitButton.isClickable = true
                }
            }
        }


        // The document card opens the camera-or-gallery sheet.
        openCamera.setOnClickListener {
            showDialogOne()
        }

        // Going back opens the app screen with hasUser set to "false".
        backToApp.setOnClickListener {
            goToApp("false")
        }
    }



    /**
     * Can be called from any thread because it posts to the UI thread; the snackbar is anchored to
     * the activity's content root.
     */
    fun showSnackBar(message: String) {
        runOnUiThread {
            val snackbar = Snackbar.make(
                findViewById(android.R.id.content), // Use the root view here
                message,
                Snackbar.LENGTH_SHORT
            )
            snackbar.show()
        }
    }

    /**
     * Shows a bottom sheet offering camera or gallery; each choice closes the sheet first.
     */
    private fun showDialogOne(){


        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(R.layout.choose_camera_or_gallery)

        val galley = bottomSheetDialog.findViewById<RelativeLayout>(R.id.rl_gallery)
        val camera = bottomSheetDialog.findViewById<RelativeLayout>(R.id.rl_new_photo)


        camera?.setOnClickListener {
            bottomSheetDialog.dismiss()
            // Without camera permission, the same request is made whether or not a rationale is
            // due, and onRequestPermissionsResult opens the camera if it is granted; with
            // permission the camera opens at once.
            if (ContextCompat.checkSelfPermission(
                    this ,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    // Additional rationale should be displayed
                    // You can show a dialog or perform other actions here
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        cameraPermissionCode
                    )
                } else {
                    // Permission has not been granted yet, request it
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
            galley?.setOnClickListener {
                bottomSheetDialog.dismiss()

                // Gallery pick returns its URI to onActivityResult under pickImage.
                val gallery =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(gallery, pickImage)

            }

        bottomSheetDialog.show()
    }




    /**
     * Only the first grant result is checked since one permission is asked for; a denial leaves
     * the screen as it is, with no message.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == cameraPermissionCode){
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permission granted, proceed with using the camera
                    openCamera()
                }
        }
    }


    /**
     * Does nothing if no app handles image capture or the temp file cannot be made. The camera
     * writes the full-size photo to the FileProvider URI, so the result intent's data is not used.
     */
    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                null
            }
            photoFile?.let {
                val photoURI = FileProvider.getUriForFile(
                    this,
                    "com.example.sarayeshahzadeh.provider", // Make sure it matches your manifest
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, cameraRequestCode)
            }
        }

    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The file lands in the app's own external Pictures directory; createTempFile adds a
        // unique part to the name, so two captures in the same second do not collide.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val photoFile = File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
        currentPhotoPath = photoFile.absolutePath
        return photoFile
    }

    /**
     * The super call below is still made despite the suppression.
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var rotatedBitmap: Bitmap? = null

        // Camera branch: decodes the file saved at currentPhotoPath, corrects its rotation from
        // EXIF, then shows and compresses the result.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            val imagePath = currentPhotoPath
            val bitmap = imagePath?.let { getImageBitmap(it) }

            if(imagePath!=null && bitmap!=null){
                // rotatedBitmap is both shown and compressed into imageData below.
                rotatedBitmap = rotateImageIfRequired(imagePath , bitmap)
            }

            imageShow = findViewById(R.id.imageShow)
            imageShow.visibility = ImageView.VISIBLE
            val stream = ByteArrayOutputStream()
            // When the file could not be decoded, nothing is written to the stream and imageData
            // becomes an empty array.
            if (bitmap != null) {
                rotatedBitmap?.compress(Bitmap.CompressFormat.JPEG , 100 , stream)
            }
            imageData = stream.toByteArray()
            imageShow.visibility = ImageView.VISIBLE
            imageShow.setImageBitmap(rotatedBitmap)
        }
        else if (requestCode == pickImage && resultCode == RESULT_OK){
            imageShow = findViewById(R.id.imageShow)
            imageShow.visibility = ImageView.VISIBLE
            val pickedUri = data?.data
            val bitmap = contentResolver.openInputStream(pickedUri!!).use { BitmapFactory.decodeStream(it) }
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG , 100 , stream)
            imageData = stream.toByteArray()
            imageShow.setImageBitmap(bitmap)
        }

    }

    /**
     * Reads the EXIF orientation tag (normal when absent) and rotates only for the three pure
     * rotations; flips and other values return the bitmap unchanged.
     */
    @Throws(IOException::class)
    private fun rotateImageIfRequired(imagePath: String, bitmap: Bitmap): Bitmap {
        val exif = ExifInterface(imagePath)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        return when (orientation) {
            // For a 4000x3000 source, a 90 or 270 degree turn yields a 3000x4000 bitmap, since the
            // matrix swaps the axes.
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270)
            else -> bitmap
        }
    }

    private fun rotateImage(source: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // Builds a new bitmap from the whole source through the rotation matrix, with filtering on
        // to smooth the resampled pixels.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun getImageBitmap(photoPath: String): Bitmap? {
        val options = BitmapFactory.Options().apply {
            // Full 32-bit colour is asked for; decodeFile returns null when the file cannot be
            // decoded, which the camera branch checks.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(photoPath, options)
    }


    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Starts the app activity with hasUser passed as the string "true" or "false"; this activity
     * is not finished here.
     */
    fun goToApp(hasUser :String) {
        val intent = Intent(this , app::class.java)
        intent.putExtra("hasUser", hasUser)
        startActivity(intent)
    }
    /**
     * Stores the row id as an Int; the item's text is read into itemValue but not kept.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val itemValue = parent.getItemAtPosition(position).toString()
        itemid = id.toInt()

    }
     /**
      * Posts to the UI thread so it can be called from the IO coroutine; the dialog has one button
      * that only dismisses it.
      */
     fun dialog(title : String , message : String) {
         runOnUiThread {
             val builder = AlertDialog.Builder(this)
             builder.setTitle(title)
                 .setMessage(
                    message
                 )
                 .setPositiveButton(
                     "فهمیدم"
                 ) { dialog, _ ->
                     dialog.dismiss()
                 }
             val alert = builder.create()
             alert.show()
         }
     }
}
