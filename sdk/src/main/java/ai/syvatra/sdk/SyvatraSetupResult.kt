/*
 * Outcome of SDK setup: Success carries optional data, and Error carries a message.
 */
package ai.syvatra.sdk

import androidx.annotation.Keep

@Keep
sealed class SyvatraSetupResult<out R> {

    @Keep
    data class Success<out T>(val data: T?) : SyvatraSetupResult<T>()

    @Keep
    data class Error(val error: String) : SyvatraSetupResult<Nothing>()

}
