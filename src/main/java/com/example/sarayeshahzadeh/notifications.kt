/*
 * Shows the signed-in user's notifications in a list. On creation it calls loadNotifs, which reads
 * hash and uid from the cached login JSON, adds the token from tokenFile, and posts all three as a
 * JSON body through APIServices on an IO coroutine. The reply is handled on the main thread. It is
 * parsed with Gson into notificationDetailResponse and, when its status is the string "true",
 * bound to the RecyclerView through notifAdapter. Every failure ends in a snackbar, and the back
 * button opens the app activity with hasUser set.
 */
package com.example.sarayeshahzadeh

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Retrofit

class notifications : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val back = findViewById<ImageView>(R.id.backToApp)
        loadNotifs()
        back.setOnClickListener {
            goToApp()
        }
    }

    /**
     * Passes hasUser as the string "true", not a boolean, to the app activity.
     */
    private fun goToApp(){
        startActivity(Intent(this,app::class.java).apply {
            putExtra("hasUser","true")
        })
    }

    private fun loadNotifs(){
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        val list = arrayListOf<notifList>()
        recyclerView.layoutManager = LinearLayoutManager(this)
        // These stay null if the cache file is missing or unreadable. The request below is still
        // sent, and null.toString() puts the text "null" into those fields.
        var hash:String? =null
        var uid:String? =null
        // login details are cached as JSON after signing in
        try {
            val file = File(cacheDir, "loginDetails.txt")
            if(!file.exists()){
                showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
            }else{
                val gson = Gson()
                val loginDetail = gson.fromJson(file.readText(), loginDetail::class.java)
                hash = loginDetail.hash
                uid = loginDetail.uid
            }
        } catch (e: Exception) {
            showSnackBar("از برنامه خارج شوید و سپس مجدد وارد شوید")
        }
        val token= tokenFile.token
        val retro = Retrofit.Builder().baseUrl("https://shop.example/").build().create(APIServices::class.java)
        val postData = JSONObject()
        postData.put("hash",hash.toString())
        postData.put("uid",uid.toString())
        postData.put("token",token)
        val requestBody = postData.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // Runs the network call off the main thread. The catch below also covers exceptions thrown
        // inside the main-thread block, such as a failed parse.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = retro.notificationDetailResponse(requestBody)
                withContext(Dispatchers.Main){
                    if(result.isSuccessful){
                        // The body comes back as raw text and is parsed here with Gson rather than
                        // by Retrofit.
                        val responseData = result.body()?.string()
                        val gson = Gson()
                        val notificationDetail = gson.fromJson(responseData,notificationDetailResponse::class.java)
                        if(notificationDetail.status=="true"){
                            for(i in notificationDetail.list) {
                                list.add(notifList(i.message,i.created_at_str))
                            }
                            val adaptar = notifAdapter(list)
                            recyclerView.adapter=adaptar
                            adaptar.notifyDataSetChanged()

                        }else{
                            showSnackBar(notificationDetail.message)
                        }
                    }else
                        showSnackBar("دقایقی دیگر مجدد تلاش کنید")
                }
            }catch (e:Exception){
                    showSnackBar("دقایقی دیگر مجدد تلاش کنید")
            }
        }
    }

    /**
     * Wraps the snackbar in runOnUiThread because it is also called from the IO coroutine's catch
     * block.
     */
    fun showSnackBar(message:String){
        runOnUiThread { Snackbar.make(this.findViewById(android.R.id.content),message,Snackbar.LENGTH_SHORT).show() }
    }
}
