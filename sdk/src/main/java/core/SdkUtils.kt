/*
 * Converts dates to and from RFC 3339 text in GMT, turns a map into a JSONObject, and answers
 * device questions: whether the network is reachable, the app's own package info, and whether a
 * permission is granted. The date methods rely on DigitUtils for zero padding and range-checked
 * digit parsing. isNetworkAvailable calls hasPermission first, so the connectivity service is
 * queried only when the network-state permission is held. The object keeps no state between calls.
 */
package core

import ai.syvatra.sdk.Syvatra
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import org.json.JSONException
import org.json.JSONObject
import util.DigitUtils.appendZeroPadded
import util.DigitUtils.isCharAt
import util.DigitUtils.parseDigits
import util.GmtZone
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.min
import kotlin.math.pow

object SdkUtils {
    /**
     * Writes a fixed-width UTC timestamp with millisecond precision in the form
     * YYYY-MM-DDTHH:MM:SS.mmmZ. Calendar months count from zero, hence the +1 for the month field.
     * Padding never truncates, so a year above 9999 prints more than four digits.
     */
    fun formatRfc3339(date: Date): String {
        // A GMT calendar makes the fields agree with the trailing "Z" whatever the device's
        // default zone is.
        val cal = GregorianCalendar(GmtZone.GMT, Locale.US).apply { time = date }
        // The capacity 24 is the exact length of a four-digit-year result:
        // 4+1+2+1+2+1+2+1+2+1+2+1+3+1.
        val sb = StringBuilder(24)
        sb.appendZeroPadded(cal.get(Calendar.YEAR), 4)
        sb.append("-")
        sb.appendZeroPadded(cal.get(Calendar.MONTH) + 1, 2)
        sb.append("-")
        sb.appendZeroPadded(cal.get(Calendar.DAY_OF_MONTH), 2)
        sb.append("T")
        sb.appendZeroPadded(cal.get(Calendar.HOUR_OF_DAY), 2)
        sb.append(":")
        sb.appendZeroPadded(cal.get(Calendar.MINUTE), 2)
        sb.append(":")
        sb.appendZeroPadded(cal.get(Calendar.SECOND), 2)
        sb.append(".")
        sb.appendZeroPadded(cal.get(Calendar.MILLISECOND), 3)
        sb.append("Z")
        return sb.toString()
    }

    /**
     * Accepts dashes and colons or the compact form, with an optional time, optional seconds and
     * an optional fraction, followed by a zone indicator. NumberFormatException from parseDigits
     * extends IllegalArgumentException, so digit errors are rethrown by the same catch as other
     * bad input.
     */
    fun parseRfc3339(date: String): Date {
        try {
            // The year is always read from exactly the first four characters.
            var position = 4
            val year = date.parseDigits(0, position)
            if (date.isCharAt(position, '-')) position++
            val month = date.parseDigits(position, position + 2)
            position += 2
            if (date.isCharAt(position, '-')) position++
            val day = date.parseDigits(position, position + 2)
            position += 2

            var hour = 0
            var minute = 0
            var second = 0
            var millis = 0
            var localTime = false
            // A 'T' starts the time part, and localTime then makes a zone indicator mandatory at
            // the end.
            if (date.isCharAt(position, 'T')) {
                localTime = true
                // The +1 skips the 'T' itself.
                hour = date.parseDigits(position + 1, position + 3)
                position += 3
                if (date.isCharAt(position, ':')) position++
                minute = date.parseDigits(position, position + 2)
                position += 2
                if (date.isCharAt(position, ':')) position++
                if (date.length > position && date[position] !in listOf('Z', '+', '-')) {
                    second = date.parseDigits(position, position + 2)
                    // Values 60 to 62 are clamped because the non-lenient calendar built at the
                    // end would reject them.
                    if (60 <= second && second < 63) second = 59// leap second

                    position += 2
                    if (date.isCharAt(position, '.')) {
                        position++
                        // finds the end of the fractional digits
                        var fractions = position + 1
                        while (fractions < date.length) {
                            if (date[fractions] !in '0'..'9') break

                            fractions++
                        }
                        // at most three fractional digits are parsed
                        val parseEnd = min(fractions, position + 3)
                        millis = date.parseDigits(position, parseEnd)
                        // scales up the fractions
                        millis *= 10.0.pow((3 - (parseEnd - position)).toDouble()).toInt()
                        // Jumps past every fractional digit, including the ignored ones, so the
                        // next character must be the zone indicator.
                        position = fractions
                    }
                }
            }

            // A string that ends after the date yields midnight in the device's default zone. A
            // string that ends after a time has no zone indicator and is rejected.
            if (date.length <= position) {
                if (!localTime) return GregorianCalendar(year, month - 1, day).time

                throw IllegalArgumentException("No time zone indicator")
            }
            val timeZone: TimeZone
            val timeZoneIndicator = date[position]
            if (timeZoneIndicator == 'Z') {
                timeZone = GmtZone.GMT
            } else if (timeZoneIndicator in listOf('+', '-')) {
                // Everything after the sign goes into the zone id, so trailing text makes the id
                // fail the check below.
                val timeZoneOffset = date.substring(position)
                if (timeZoneOffset == "+0000" || timeZoneOffset == "+00:00") {
                    timeZone = GmtZone.GMT
                } else {
                    val timeZoneId = "GMT$timeZoneOffset"
                    // TimeZone.getTimeZone falls back to GMT for an id it cannot parse, so the
                    // resolved id is compared against the requested one. For example, "+0530"
                    // resolves to "GMT+05:30", which matches once its colon is removed.
                    timeZone = TimeZone.getTimeZone(timeZoneId)
                    val offset = timeZone.id

                    if (offset != timeZoneId && offset.replace(":", "") != timeZoneId) {
                        throw IndexOutOfBoundsException("Mismatching time zone indicator: " + timeZoneId + " given, resolves to " + timeZone.id)
                    }
                }
            } else {
                // Any character other than 'Z', '+' or '-' in the indicator position is rejected.
                throw IndexOutOfBoundsException("Invalid time zone indicator '" + timeZoneIndicator + '\'')
            }

            return GregorianCalendar(timeZone).apply {
                // Non-lenient mode makes out-of-range fields, such as month 13, throw
                // IllegalArgumentException when .time is read, and that exception is caught below.
                isLenient = false
                set(year, month - 1, day, hour, minute, second)
                set(Calendar.MILLISECOND, millis)
            }.time
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("Not an RFC 3339 date: $date", e)
        } catch (e: IllegalArgumentException) {
            throw RuntimeException("Not an RFC 3339 date: $date", e)
        }
    }

    /**
     * JSONObject.wrap converts collections, maps and arrays into JSON types before each put.
     */
    fun mapToJson(map: Map<String, Any>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            val jsonValue = JSONObject.wrap(value)
            try {
                json.put(key, jsonValue)
            } catch (ignored: JSONException) {
                // entries that can't be stored are skipped
            }
        }
        return json
    }

    /** Returns `true` if the device appears to be connected to the internet, or if that can't be checked.  */
    @SuppressLint("MissingPermission")
    fun isNetworkAvailable(context: Context): Boolean {
        // Without the permission the check cannot run, so the method reports true.
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            // We can't check the network, so let's just assume the user is connected to the internet.
            return true
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION") // Some deprecated methods replaced in API level 23
        if (Build.VERSION.SDK_INT >= 23) {
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return if (networkCapabilities != null) {
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            } else {
                // There is no active network or no capabilities are available for it.
                false
            }
        } else {
            // Below API 23 the result comes from the deprecated NetworkInfo connection state.
            val networkInfo = connectivityManager.activeNetworkInfo
            return if (networkInfo != null) {
                networkInfo.isConnected
            } else {
                false
            }
        }
    }

    /**
     * Returns the Android [PackageInfo] for your app, or throws an unchecked exception.
     */
    fun getPackageInfo(context: Context): PackageInfo {
        return try {
            val packageManager = context.packageManager
            // API 33 added the PackageInfoFlags overload, and older levels use the int-flag form.
            // Both request GET_META_DATA for the calling app's own package.
            if (Build.VERSION.SDK_INT >= 33) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(
                        PackageManager.GET_META_DATA.toLong()
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // NameNotFoundException is checked, so it is wrapped to keep the signature free of it.
            throw RuntimeException(e)
        }
    }

    /**
     * The check is made with checkCallingOrSelfPermission. Callers leave attempt at 0. With
     * attempts 0, 1 and 2, an exception is logged up to three times, and after that the result is
     * false.
     */
    fun hasPermission(
        context: Context,
        permission: String,
        attempt: Int = 0,
    ): Boolean {
        return try {
            PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(
                permission
            )
        } catch (e: Exception) {
            Syvatra.error(e, "Exception during permission check")
            // retries the check up to two more times
            attempt < 2 && hasPermission(context, permission, attempt + 1)
        }
    }
}
