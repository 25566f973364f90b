/*
 * Stores builder settings that only show() reads. show() works out the last date that can be
 * picked from the max fields, or from today where a max is below zero. It then links three pickers
 * through one listener that narrows the month and day ranges: with a max of 1402/5/10, choosing
 * 1402 caps the month at 5, and month 5 caps the day at 10. The positive button dismisses the
 * dialog, then reports the picked day and its long form. Cancelling reports onDismissed.
 */
package ir.hamsaa.persiandatepicker

import android.app.Dialog
import android.content.Context
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.icu.util.ULocale
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import ir.hamsaa.persiandatepicker.api.PersianPickerDate
import ir.hamsaa.persiandatepicker.api.PersianPickerListener

/**
 * Stand-in for the Persian date picker library, which no registry here serves: a dialog with a
 * year, a month and a day picker of the Persian calendar (ICU), starting at today, in a bottom sheet
 * when asked. A max year, month or day below zero means today's. Title type and action colour are
 * recorded only.
 */
class PersianDatePickerDialog(private val context: Context) {
    private val locale = ULocale("fa_IR@calendar=persian")
    private var positive = "OK"
    private var negative = "Cancel"
    private var today = "Today"
    private var todayVisible = false
    private var minYear = 1300
    private var maxYear = -1
    private var maxMonth = -2
    private var maxDay = -3
    private var listener: PersianPickerListener? = null
    private var actionTextColor = 0
    private var titleType = 0
    private var showInBottomSheet = false

    fun setPositiveButtonString(text: String) = apply { positive = text }
    fun setNegativeButton(text: String) = apply { negative = text }
    fun setTodayButton(text: String) = apply { today = text }
    fun setTodayButtonVisible(visible: Boolean) = apply { todayVisible = visible }
    fun setMinYear(year: Int) = apply { minYear = year }
    fun setMaxYear(year: Int) = apply { maxYear = year }
    fun setMaxMonth(month: Int) = apply { maxMonth = month }
    fun setMaxDay(day: Int) = apply { maxDay = day }
    fun setActionTextColor(color: Int) = apply { actionTextColor = color }
    fun setTitleType(type: Int) = apply { titleType = type }
    fun setShowInBottomSheet(inBottomSheet: Boolean) = apply { showInBottomSheet = inBottomSheet }
    fun setListener(listener: PersianPickerListener) = apply { this.listener = listener }

    fun show() {
        val now = Calendar.getInstance(locale)
        val lastYear = if (maxYear < 0) now.get(Calendar.YEAR) else maxYear
        val lastMonth = if (maxMonth < 0) now.get(Calendar.MONTH) + 1 else maxMonth
        val lastDay = if (maxDay < 0) now.get(Calendar.DAY_OF_MONTH) else maxDay
        val year = NumberPicker(context).apply { minValue = minYear; maxValue = lastYear }
        val month = NumberPicker(context).apply { minValue = 1 }
        val day = NumberPicker(context).apply { minValue = 1 }
        // Months and days past the max date or the month's length cannot be picked.
        val limit = NumberPicker.OnValueChangeListener { _, _, _ ->
            month.maxValue = if (year.value == lastYear) lastMonth else 12
            val length = date(year.value, month.value, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
            day.maxValue = if (year.value == lastYear && month.value == lastMonth) minOf(lastDay, length) else length
        }
        fun pick(y: Int, m: Int, d: Int) {
            year.value = y; limit.onValueChange(year, 0, 0)
            month.value = m; limit.onValueChange(month, 0, 0)
            day.value = d
        }
        year.setOnValueChangedListener(limit)
        month.setOnValueChangedListener(limit)
        pick(lastYear, lastMonth, lastDay)
        val pickers = LinearLayout(context).apply { addView(day); addView(month); addView(year) }
        val buttons = LinearLayout(context)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(pickers); addView(buttons) }
        val dialog = if (showInBottomSheet) BottomSheetDialog(context) else Dialog(context)
        fun button(text: String, onClick: () -> Unit) = buttons.addView(Button(context).apply { this.text = text; setOnClickListener { onClick() } })
        button(positive) {
            val picked = date(year.value, month.value, day.value)
            val longDate = SimpleDateFormat("EEEE d MMMM y", locale).format(picked.time)
            dialog.dismiss()
            listener?.onDateSelected(PersianPickerDate(year.value, month.value, day.value, longDate))
        }
        button(negative) { dialog.cancel() }
        if (todayVisible) button(today) { pick(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)) }
        dialog.setOnCancelListener { listener?.onDismissed() }
        dialog.setContentView(content)
        dialog.show()
    }

    private fun date(year: Int, month: Int, day: Int): Calendar =
        Calendar.getInstance(locale).apply { clear(); set(year, month - 1, day) }
}
