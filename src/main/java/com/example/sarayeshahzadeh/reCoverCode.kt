/*
 * Shows the recovery code passed in the "recoverCode" extra. It lets the user copy the code to the
 * clipboard, with a snackbar confirmation, and opens the app activity with hasUser set to the
 * string "true". Back is overridden so this screen is not left by going backwards.
 */
package com.example.sarayeshahzadeh

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

class reCoverCode : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_re_cover_code)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)

        val code = intent.getStringExtra("recoverCode")
        val tv = findViewById<TextView>(R.id.recoverCode)
        val copy = findViewById<Button>(R.id.CopyReCoverCode)
        val goToApp = findViewById<Button>(R.id.goToApp)
        // A missing extra shows and copies the text "null", since null.toString() returns it.
        tv.text=code.toString()
        copy.setOnClickListener {
            val cpb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text",code.toString())
            cpb.setPrimaryClip(clip)
            showSnackBar("کد کپی شد!")
        }
        goToApp.setOnClickListener {
            gotoApp()
        }
    }

    private fun gotoApp(){
        startActivity(Intent(this,app::class.java).apply {
            putExtra("hasUser","true")
        })
    }

    private fun showSnackBar(text:String){
        Snackbar.make(this.findViewById(android.R.id.content),text,Snackbar.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
// Sends the whole task to the background instead of finishing, so back never returns to earlier
// screens from here.
moveTaskToBack(false)
    }
}
