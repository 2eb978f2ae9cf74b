/*
 * Carries an HTTP status, a message and an optional ErrorCode, and can be passed through a Parcel.
 * The field order in writeToParcel is what ResponseDataCreator reads back, so the two must change
 * together.
 */
package app.defaults

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects
import kotlin.properties.Delegates

class ResponseData() : Parcelable {
    /**
     * responseCode has no default value. Reading it on an instance from the no-arg constructor
     * before it is assigned throws IllegalStateException.
     */
    var responseCode by Delegates.notNull<Int>()
    var message: String = ""
    var errorCode: ErrorCode? = null

    constructor(responseCode: Int, message: String, errorCode: ErrorCode) : this() {
        this.responseCode = responseCode
        this.message = message
        this.errorCode = errorCode
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(responseCode)
        parcel.writeString(message)
        // A null errorCode is written as -1, which the creator turns back into null. Otherwise the
        // ordinal is written, which depends on the order in which ErrorCode declares its
        // constants.
        parcel.writeInt(errorCode?.ordinal ?: -1)
    }

    override fun describeContents(): Int = 0
    /**
     * hashCode and equals use the same three fields, so equal instances also hash alike.
     */
    override fun hashCode(): Int = Objects.hash(responseCode, message, errorCode)
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponseData) return false
        return responseCode == other.responseCode && message == other.message && errorCode == other.errorCode
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResponseData> = ResponseDataCreator()
        /**
         * A single shared instance with code -1 and NOT_DEFINED, which Result.success uses as its
         * error.
         */
        val notDefined = ResponseData().also {
            it.responseCode = -1
            it.message = "Not Defined Error"
            it.errorCode = ErrorCode.NOT_DEFINED
        }
        val factory = ResponseDataFactory()
    }
}
