package ir.hamsaa.persiandatepicker.api

/**
 * Stand-in for the Persian date picker library's listener (no registry here serves it).
 */
interface PersianPickerListener {
    fun onDateSelected(persianPickerDate: PersianPickerDate)
    fun onDismissed()
}
