package util

import android.util.Log

/**
 * All messages go under the "Syvatra" tag and are formatted with the default locale.
 */
class Logger {
    fun logInfo(format: String, vararg args: Any?) {
        // A literal '%' in the format string with no matching arguments makes String.format throw.
        val message = String.format(format, *args)
        Log.i("Syvatra", message)
    }

    fun logDebug(format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        Log.d("Syvatra", message)
    }

    fun logVerbose(format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        Log.v("Syvatra", message)
    }

    fun logError(error: Throwable, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        Log.e("Syvatra", message, error)
    }
}
