/*
 * String helpers for fixed-width date text: zero padding, a bounds-checked character test, and
 * digit parsing over an index range.
 */
package util

object DigitUtils {

    fun StringBuilder.appendZeroPadded(num: Int, zeroes: Int) {
        val numString = "$num"
        for (i in numString.length until zeroes) {
            append('0')
        }
        append(numString)
    }

    fun String.isCharAt(index: Int, char: Char): Boolean = index < length && get(index) == char

    /**
     * The value is accumulated as a negative number and negated at the end. For "12:34" with range
     * 3..5, the result goes -3, then -34, and 34 is returned. An empty range returns 0. A bad
     * range or a non-digit character throws NumberFormatException.
     */
    fun String.parseDigits(beginIndex: Int, endIndex: Int): Int {
        var i = beginIndex
        if (beginIndex < 0 || endIndex > length || beginIndex > endIndex) {
            throw NumberFormatException(this)
        }

        var result = 0
        var digit: Int
        if (i < endIndex) {
            // digitToIntOrNull accepts any Unicode decimal digit, not only ASCII digits.
            digit = get(i++).digitToIntOrNull() ?: -1
            if (digit < 0) {
                throw NumberFormatException("Invalid number: ${substring(beginIndex, endIndex)}")
            }
            result = -digit
        }
        while (i < endIndex) {
            digit = get(i++).digitToIntOrNull() ?: -1
            if (digit < 0) {
                throw NumberFormatException("Invalid number: ${substring(beginIndex, endIndex)}")
            }
            result = result * 10 - digit
        }
        return -result
    }
}
