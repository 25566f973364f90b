/*
 * Shows a card number in groups of four and lets the user pick a start and end date from two
 * Persian calendar dialogs shown as bottom sheets. Each picked date fills a readable text field, a
 * compact field holding the two-digit year plus zero-padded month and day, and a matching lateinit
 * property. The submit button reads both properties and opens assetList with the card number and
 * both dates as extras, so both pickers must be used before submit does anything. The back image
 * opens app instead.
 */
package com.example.sarayeshahzadeh

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ir.hamsaa.persiandatepicker.PersianDatePickerDialog
import ir.hamsaa.persiandatepicker.api.PersianPickerDate
import ir.hamsaa.persiandatepicker.api.PersianPickerListener

class asset : AppCompatActivity() {
    /**
     * Taken from the launching intent. If the extra is missing, the field holds the text "null",
     * because toString is called on the nullable result.
     */
    lateinit var cardNumber:String
    /**
     * Both server dates stay uninitialized until their picker reports a date. Reading them earlier
     * throws, which is why the submit handler checks isInitialized first.
     */
    lateinit var fromDateForSerVer:String
    lateinit var toDateForSerVer:String
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset)
        window.statusBarColor = ContextCompat.getColor(this, R.color.orginal)
        cardNumber = intent.getStringExtra("cardNumber").toString()
        val submit = findViewById<Button>(R.id.submit);
        val accountNumber = findViewById<TextView>(R.id.accountNumber)
        val backToApp = findViewById<ImageView>(R.id.backToApp)
        val fromDate = findViewById<EditText>(R.id.fromDate)
        val fromDateForSend = findViewById<EditText>(R.id.fromDateForSend)
        val toDate = findViewById<EditText>(R.id.toDate)
        val toDateForSend = findViewById<EditText>(R.id.toDateForSend)
        // Grouping example: "1234567812345678" is shown as "1234 5678 1234 5678".
        accountNumber.text = insertSpaceEveryFourCharacters(cardNumber)
        // With no key listener the field cannot be typed into, so its text only changes through
        // the date picker.
        fromDate.keyListener = null
        fromDate.setOnClickListener{
            // The builder chain switches to safe calls partway, so picker is nullable and is shown
            // with a safe call below.
            val picker = PersianDatePickerDialog(this)
                .setPositiveButtonString("انتخاب")
                .setNegativeButton("بستن")
                .setTodayButton("امروز")
                .setTodayButtonVisible(true)
                .setMinYear(1300)
                .setMaxYear(-1)
                .setMaxMonth(-2)
                .setMaxDay(-3)
                .setActionTextColor(Color.GRAY)
                ?.setTitleType(2)
                ?.setShowInBottomSheet(true)
                ?.setListener(object : PersianPickerListener {
                override fun onDateSelected(persianPickerDate: PersianPickerDate) {
                    var mounth:String
                    var day:String
                    // Month and day are padded to two digits so the compact date has a fixed
                    // width: month 7 becomes "07", while month 11 stays "11".
                    if (persianPickerDate.persianMonth<10){
                        mounth="0"+persianPickerDate.persianMonth.toString()
                    }else{
                        mounth=persianPickerDate.persianMonth.toString()
                    }
                    if (persianPickerDate.persianDay<10){
                        day="0"+persianPickerDate.persianDay.toString()
                    }else{
                        day=persianPickerDate.persianDay.toString()
                    }
                    runOnUiThread {
                        fromDate.setText(persianPickerDate.persianLongDate.toString())
                        // Worked example: year 1402, month 7, day 5 gives "02" + "07" + "05" =
                        // "020705". This value goes both to the send field and to
                        // fromDateForSerVer.
                        fromDateForSend.setText(removeFirstTwoCharacters(persianPickerDate.persianYear.toString())+mounth+day)
                        fromDateForSerVer= removeFirstTwoCharacters(persianPickerDate.persianYear.toString())+mounth+day
                    }
                }
                override fun onDismissed() {}
            })
            picker?.show()
        }
        toDate.keyListener = null
        toDate.setOnClickListener{
            // Same dialog setup as the from-date picker, but the listener writes toDate,
            // toDateForSend and toDateForSerVer.
            val picker = PersianDatePickerDialog(this)
                .setPositiveButtonString("انتخاب")
                .setNegativeButton("بستن")
                .setTodayButton("امروز")
                .setTodayButtonVisible(true)
                .setMinYear(1300)
                .setMaxYear(-1)
                .setMaxMonth(-2)
                .setMaxDay(-3)
                .setActionTextColor(Color.GRAY)
                ?.setTitleType(2)
                ?.setShowInBottomSheet(true)
                ?.setListener(object : PersianPickerListener {
                    override fun onDateSelected(persianPickerDate: PersianPickerDate) {
                        var mounth:String
                        var day:String
                        if (persianPickerDate.persianMonth<10){
                            mounth="0"+persianPickerDate.persianMonth.toString()
                        }else{
                            mounth=persianPickerDate.persianMonth.toString()
                        }
                        if (persianPickerDate.persianDay<10){
                            day="0"+persianPickerDate.persianDay.toString()
                        }else{
                            day=persianPickerDate.persianDay.toString()
                        }
                        runOnUiThread {
                            toDate.setText(persianPickerDate.persianLongDate.toString())
                            toDateForSend.setText(removeFirstTwoCharacters(persianPickerDate.persianYear.toString())+mounth+day)
                            toDateForSerVer= removeFirstTwoCharacters(persianPickerDate.persianYear.toString())+mounth+day
                        }
                    }
                    override fun onDismissed() {}
                })
            picker?.show()
        }
        backToApp.setOnClickListener{
            goToApp();
        }
        // Both dates must be picked first, since the lateinit values are assigned only in the
        // picker listeners; until then a tap does nothing.
        submit.setOnClickListener{
            if (::toDateForSerVer.isInitialized && ::fromDateForSerVer.isInitialized) {
                // The to date is passed before the from date, matching the parameter order of
                // goToAssetList.
                goToAssetList(cardNumber,toDateForSerVer,fromDateForSerVer)
            }
        }
    }
    // Replaces ASCII digits with Persian digits
    fun EnumToPnum(persianStr:String):String
    {
        // Characters other than ASCII digits are copied unchanged, and an empty input returns an
        // empty string.
        var output=""
        for (charr in persianStr){
            var char1=charr
            if (charr=='0'){
                char1='۰'
            }else if (charr=='1'){
                char1='۱'
            }
            else if (charr=='2'){
                char1='۲'
            }
            else if (charr=='3'){
                char1='۳'
            }
            else if (charr=='4'){
                char1='۴'
            }
            else if (charr=='5'){
                char1='۵'
            }
            else if (charr=='6'){
                char1='۶'
            }
            else if (charr=='7'){
                char1='۷'
            }
            else if (charr=='8'){
                char1='۸'
            }
            else if (charr=='9'){
                char1='۹'
            }
            output+=char1;
        }
        return output;
    }
    private fun goToApp() {
        val intent = Intent(this, app::class.java)
        // The flag is sent as the string "true", not as a boolean extra.
        intent.putExtra("hasUser","true");
        startActivity(intent)
    }
    private fun goToAssetList(cardNumber:String,toDate:String,fromDate:String) {
        // assetList receives the card number and both compact dates under the keys cardNumber,
        // toDate and fromDate.
        val intent = Intent(this, assetList::class.java)
        intent.putExtra("cardNumber",cardNumber);
        intent.putExtra("toDate",toDate);
        intent.putExtra("fromDate",fromDate);
        startActivity(intent)
    }
    fun removeFirstTwoCharacters(input: String): String {
        // Drops the first two characters of a four-digit year, so "1402" becomes "02". Input
        // shorter than two characters comes back as is.
        return if (input.length < 2) {
            input
        } else {
            input.substring(2)
        }
    }
    fun insertSpaceEveryFourCharacters(input: String): String {
        val result = StringBuilder()
        input.forEachIndexed { index, char ->
            result.append(char)
            // A space follows every fourth character except the last, so a length that is a
            // multiple of four gets no trailing space. For example, "12345" becomes "1234 5".
            if ((index + 1) % 4 == 0 && index != input.length - 1) {
                result.append(' ')
            }
        }
        return result.toString()
    }
}
