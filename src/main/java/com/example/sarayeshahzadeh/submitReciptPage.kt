/*
 * Drives a receipt-submission screen: it shows the amount passed in the intent, fetches a card
 * number and holder name from the server, lets the user take a camera photo or pick a gallery
 * image, and uploads that image as a multipart form. Capturing or picking stores JPEG bytes in
 * imageData, which the sendDocs click handler reads; with no image, no request is sent. Login uid
 * and hash come from loginDetails.txt in the cache directory. The send button is disabled while an
 * upload runs and turned back on in the failure branches the callback handles, while success
 * navigates through goToApp.
 */
package com.example.sarayeshahzadeh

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
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.NumberFormat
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
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Retrofit

class submitReciptPage : AppCompatActivity() {

    /**
     * Toggled here and by InvoiceSubmitCallback, which reaches it through the activity.
     */
    lateinit var sendDocs:Button
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private val pickImage = 100
    private var imageUri: Uri? = null
    private val cameraRequestCode = 2
    /**
     * Request code matched in onRequestPermissionsResult to open the camera once access is
     * granted.
     */
    private val cameraPermissionCode = 1
    /**
     * JPEG bytes of the last captured or picked image; null until one is chosen, and the upload is
     * built only from this.
     */
    var imageData: ByteArray? = null
    /**
     * Set by createImageFile before the camera starts and read back when the camera result
     * arrives.
     */
    var currentPhotoPath: String? = null
    var amount: Int= 0
    var payment:Int=0
    lateinit var imageShow: ImageView
    val REQUEST_CODE = 200
    var selectedImage: Uri? =null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_recipt_page)
        val window = window
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val amountPayment=intent.getStringExtra("amount")
        val payPeriod=intent.getStringExtra("payment")

        val cardNumer=findViewById<TextView>(R.id.cardNumber)
        val cardNumerName=findViewById<TextView>(R.id.cardNumberName)
        // This local TextView shadows the amount field for the rest of onCreate.
        val amount=findViewById<TextView>(R.id.amount)

        val presentToCamera=findViewById<CardView>(R.id.camera)
        val gallery=findViewById<CardView>(R.id.gallery)
        val horizontalProgressBar=findViewById<ProgressBar>(R.id.horizontalProgressBar)

        sendDocs=findViewById(R.id.sendDocs)
        val apiClient = Retrofit.Builder()
                .baseUrl("https://api.example/")
                .build()
        val service = apiClient.create(APIServices::class.java)
        val json = JSONObject()
        // An empty JSONObject serializes to {}, so the card lookup sends an empty JSON object as
        // its body.
        val jsonBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // Fetched off the main thread. Views are touched only inside runOnUiThread. Any exception
        // leaves the card fields as they are and asks to retry.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = service.getCardNumberForPayment(jsonBody)
                withContext(Dispatchers.IO) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        val jsonString = responseBody?.string()
                        val jsonElement = JsonParser.parseString(jsonString)
                        val gson = Gson()
                        val paymentCard: getCardNumberForPayment = gson.fromJson(jsonElement, getCardNumberForPayment::class.java)
                        runOnUiThread {
                            // The card number is shown in groups of four characters.
                            cardNumer.text = insertSpaceEveryFourCharacters(paymentCard.cardNumber)
                            cardNumerName.text = paymentCard.cardNumberName
                        }
                    }else{
                            showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                    }
                }
            } catch (error: Exception) {
                showSnackBar("دقایقی دیگر مجدد تلاش کنید")
            }
        }

        imageShow=findViewById(R.id.imageShow)
        val backToVerification=findViewById<ImageView>(R.id.backToVerification)
        // For example, "150000" becomes 150000.0, formatPrice gives "150,000" in a locale that
        // groups with commas, EnumToPnum turns each ASCII digit into its Persian digit, and the
        // currency word is appended.
        amount.text=EnumToPnum(formatPrice(amountPayment!!.toDouble()))+" تومان "

        // The button is disabled first so that repeated taps do not start parallel uploads while
        // this one is pending.
        sendDocs.setOnClickListener {
            runOnUiThread {
                sendDocs.isEnabled = false
                sendDocs.isClickable=false
            }
            var hashStrong:String? = null
            var uidVal:String? = null
            // If the file is missing or unreadable, hash and uid stay null and reach the form as
            // the text "null" through toString().
            try {
                val file = File(this.cacheDir, "loginDetails.txt")
                if (file.exists()) {
                    val fileContent = file.readText()
                    val gson = Gson()
                    val loginDetail = gson.fromJson(fileContent, loginDetail::class.java)
                    hashStrong=loginDetail.hash
                    uidVal=loginDetail.uid
                } else {
                    showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
                }
            } catch (e: Exception) {
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            }
            // A new client is built for each tap.
            val client=OkHttpClient()

            val progressListener = object : ProgressListener {
                override fun onProgress(bytesWritten: Long, contentLength: Long) {
                    // For example, 512 of 2048 bytes gives 25. The bar shows it while the
                    // percentage is under 100.
                    val progress = (bytesWritten * 100 / contentLength).toInt()
                    runOnUiThread {
                        if (progress < 100) {
                            horizontalProgressBar.progress = progress
                        }
                    }
                }
            }
            val tokenVal= tokenFile.token
            // If no image has been chosen, this and every body built from it are null, so request
            // stays null, no call is made and the button is enabled again.
            val fileRequestBody = imageData?.toRequestBody("image/*".toMediaTypeOrNull())

            // Wraps the image body so that each chunk written reports progress to the listener
            // above.
            val progressRequestBody = fileRequestBody?.let { ProgressRequestBody(it, progressListener) }
            val requestBody = progressRequestBody?.let {
                // The form carries the image as image.jpg along with uid, hash, payment period and
                // token fields.
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", "image.jpg", it)
                    .addFormDataPart("uid", uidVal.toString())
                    .addFormDataPart("hash", hashStrong.toString())
                    .addFormDataPart("payment", payPeriod.toString())
                    .addFormDataPart("token", tokenVal)
                    .build()
            }
            var request:okhttp3.Request? =null
            if (requestBody != null)
            {
                request = okhttp3.Request.Builder()
                    .url("https://api.example/api/v3/invoiceImage")
                    .post(requestBody)
                    .build()
            }
            request?.let {
                // Follows the same flow as InvoiceSubmitCallback, but also shows the server
                // message on success and catches parsing errors.
                client.newCall(it).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            sendDocs.isEnabled = true
                            sendDocs.isClickable=true
                        }
                        showSnackBar("78978797897")
                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {

                        try {
                        // Only a 2xx status reaches the parsing path; any other status closes the
                        // response and re-enables the button.
                        if (response.isSuccessful) {
                            val responseBody = response.body
                            val responseData = responseBody?.string()
                            responseBody?.close()
                            responseData?.let {

                                Log.e("test",responseData)
                                val responseJsonElement = JsonParser.parseString(responseData)
                                val gson = Gson()
                                val invoiceResponse =
                                    gson.fromJson(responseJsonElement, invoiceSubmitResponsse::class.java)
                                // On success the server message is shown and the app screen is
                                // opened; any other status just lets the user send again.
                                if (invoiceResponse.status == "true"){
                                    showSnackBar(invoiceResponse.message)
                                    goToApp("true")
                                } else{
                                    runOnUiThread {
                                        sendDocs.isEnabled = true
                                        sendDocs.isClickable=true
                                    }
                                }
                            }

                        }else{
                            response.close()
                            runOnUiThread {
                                sendDocs.isEnabled = true
                                sendDocs.isClickable=true
                            }
                            showSnackBar("dsfsdfsdff")
                        }
                        }catch (error: Exception) {
                            runOnUiThread {
                                sendDocs.isEnabled = true
                                sendDocs.isClickable=true
                            }
                            showSnackBar("sdfsdfsdfsfsd4546456445")
                            Log.i("test",error.toString())
                        }



                    }
                })
            } ?: runOnUiThread {
                sendDocs.isEnabled = true
                sendDocs.isClickable=true
            }

        }
        presentToCamera.setOnClickListener {
            // Without camera permission, the request is made and onRequestPermissionsResult opens
            // the camera if the user grants it; both branches below make the same request.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), cameraPermissionCode)
                } else {
                    // Request the permission
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), cameraPermissionCode)
                }
            } else {
                openCamera()
            }
        }
        gallery.setOnClickListener {
            val gallery =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // The chosen image comes back in onActivityResult under pickImage.
            startActivityForResult(gallery, pickImage)
        }
        backToVerification.setOnClickListener {
            goToApp("true")
        }



    }

    /**
     * Posts to the UI thread, so network callbacks and background coroutines can call it directly;
     * the bar is anchored to the activity's content view.
     */
    fun showSnackBar(text: String){
        runOnUiThread {
            val container=findViewById<View>(android.R.id.content)
            val snackbar = Snackbar.make(container, text, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraPermissionCode) {
            // An empty result array, which can happen when the request is interrupted, or a denial
            // leaves the camera closed.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            }
        }
    }
    /**
     * Does nothing if no app can take pictures or the target file cannot be created.
     */
    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                // The camera app writes the full-size photo to this content URI; the authority
                // string has to match a FileProvider declared in the manifest.
                val photoURI: Uri = FileProvider.getUriForFile(this, "com.example.sarayeshahzadeh.provider", it)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, cameraRequestCode)
            }
        }
    }
    /**
     * createTempFile adds a unique part between prefix and suffix, so two shots in the same second
     * still get different files; if the app's pictures directory is null, Java falls back to the
     * default temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                "JPEG_${timeStamp}_",  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
        ).apply {
            currentPhotoPath = absolutePath
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {

            // Get the captured image
            var bmRotetad:Bitmap?= null
            // The photo is decoded from the file path, not from the result intent, because the
            // camera wrote it to currentPhotoPath.
            val bm= currentPhotoPath?.let { getImageBitmap(it) }
            if (currentPhotoPath != null && bm != null) {
                bmRotetad=rotateImageIfRequired(currentPhotoPath!!, bm)

            }
            imageShow=findViewById(R.id.imageShow)
            imageShow.visibility=View.VISIBLE
            val bos = ByteArrayOutputStream()
            // Quality 100 keeps the most detail, producing the largest JPEG to upload.
            bmRotetad?.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            imageData = bos.toByteArray()
            imageShow.setImageBitmap(bmRotetad)
        }
        if (resultCode == RESULT_OK && requestCode == pickImage) {
            imageShow=findViewById(R.id.imageShow)
            imageShow.visibility=View.VISIBLE
            val uri = data?.data
            // The stream is closed by use once decoding finishes.
            val bm= contentResolver.openInputStream(uri!!).use { BitmapFactory.decodeStream(it) }
            val bos = ByteArrayOutputStream()
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            imageData = bos.toByteArray()
            imageShow.setImageBitmap(bm)
        }

    }


    /**
     * Decodes with 8 bits per channel; returns null if the file cannot be decoded.
     */
    private fun getImageBitmap(photoPath: String): Bitmap? {
            val bmOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            return BitmapFactory.decodeFile(photoPath, bmOptions)
    }
    /**
     * Cameras often store the image unrotated and record the turn in EXIF; for example
     * ORIENTATION_ROTATE_90 yields a bitmap turned 90 degrees, while any other value, flips
     * included, returns the input unchanged.
     */
    @Throws(IOException::class)
    private fun rotateImageIfRequired(imagePath: String, bitmap: Bitmap): Bitmap {
        val ei = ExifInterface(imagePath)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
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
        // A new bitmap is returned with filtering on; for a 90 or 270 degree turn width and height
        // swap, so 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(
                source, 0, 0, source.width, source.height,
                matrix, true
        )
    }
    /**
     * Starts the app activity with the "hasUser" extra; this activity is not finished and stays on
     * the back stack.
     */
    fun goToApp(hasUserVal: String?){
        val intent = Intent(this, app::class.java)
        intent.putExtra("hasUser", hasUserVal)
        startActivity(intent)
    }

    /**
     * For example, "1234567812345678" becomes "1234 5678 1234 5678" and "123456" becomes "1234
     * 56"; the last-index check keeps an 8-character input from ending in a space.
     */
    fun insertSpaceEveryFourCharacters(input: String): String {
        val output = StringBuilder()
        for (i in input.indices) {
            output.append(input[i])
            if ((i + 1) % 4 == 0 && i != input.length - 1) {
                output.append(' ')
            }
        }
        return output.toString()
    }
    /**
     * Every ASCII digit from 0 to 9 maps to its Persian digit; other characters, such as grouping
     * separators, pass through unchanged.
     */
    fun EnumToPnum(persianStr:String):String{
        var finalPersianNumber=""
        for (i in persianStr.indices){
            if(persianStr[i] =='0')
                finalPersianNumber +='۰'
            else if(persianStr[i] =='1')
                finalPersianNumber +='۱'
            else if(persianStr[i] =='2')
                finalPersianNumber +='۲'
            else if(persianStr[i] =='3')
                finalPersianNumber +='۳'
            else if(persianStr[i] =='4')
                finalPersianNumber +='۴'
            else if(persianStr[i] =='5')
                finalPersianNumber +='۵'
            else if(persianStr[i] =='6')
                finalPersianNumber +='۶'
            else if(persianStr[i] =='7')
                finalPersianNumber +='۷'
            else if(persianStr[i] =='8')
                finalPersianNumber +='۸'
            else if(persianStr[i] =='9')
                finalPersianNumber +='۹'
            else
                finalPersianNumber +=persianStr[i]
        }
        return  finalPersianNumber
    }
    /**
     * Uses the default locale's grouping and at most three fraction digits, so 12.5 stays "12.5"
     * and 150000.0 drops its ".0".
     */
    fun formatPrice(price: Double): String {
        val formatter = NumberFormat.getInstance()
        return formatter.format(price)
    }
}
