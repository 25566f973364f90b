package ir.alirezaivaz.numberstoletters

/**
 * Stand-in for the numbers-to-letters library, which no registry here serves: writes a whole
 * number out in Persian words, e.g. "1250000" -> "یک میلیون و دویست و پنجاه هزار".
 */
class PersianNumbersToLettersConverter {
    private val ones = listOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
    private val teens = listOf("ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده")
    private val tens = listOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
    private val hundreds = listOf("", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد")
    private val scales = listOf("", "هزار", "میلیون", "میلیارد")

    /**
     * digits: ASCII digits only. "0" gives "صفر"; an empty string, other characters or more than
     * twelve digits give "".
     */
    fun getParsedString(digits: String): String {
        val number = digits.trimStart('0')
        if (digits.isEmpty() || !digits.all { it in '0'..'9' } || number.length > 12) return ""
        if (number.isEmpty()) return "صفر"
        val groups = number.reversed().chunked(3).map { it.reversed().toInt() }
        return groups.indices.reversed().filter { groups[it] > 0 }
            .joinToString(" و ") { (belowThousand(groups[it]) + " " + scales[it]).trim() }
    }

    private fun belowThousand(n: Int): String {
        val rest = n % 100
        val parts = listOf(hundreds[n / 100], if (rest in 10..19) teens[rest - 10] else tens[rest / 10],
            if (rest in 10..19) "" else ones[rest % 10])
        return parts.filter { it.isNotEmpty() }.joinToString(" و ")
    }
}
