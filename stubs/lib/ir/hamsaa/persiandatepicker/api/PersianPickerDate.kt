package ir.hamsaa.persiandatepicker.api

/**
 * Stand-in for the Persian date picker library's date (no registry here serves it): a day of the
 * Persian (Jalali) calendar, and that day written out, e.g. "دوشنبه ۱۳ خرداد ۱۳۷۰".
 */
class PersianPickerDate(val persianYear: Int, val persianMonth: Int, val persianDay: Int, val persianLongDate: String)
