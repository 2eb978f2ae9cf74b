/*
 * Rebuilds ResponseData by reading the int, string and int that writeToParcel wrote, in the same
 * order.
 */
package app.defaults

import android.os.Parcel
import android.os.Parcelable

internal class ResponseDataCreator : Parcelable.Creator<ResponseData> {
    override fun createFromParcel(parcel: Parcel): ResponseData {
        val data = ResponseData()
        data.responseCode = parcel.readInt()
        data.message = parcel.readString().toString()
        val value = parcel.readInt()
        // -1 maps back to null. Any other value must be a valid ErrorCode ordinal, or the array
        // lookup throws.
        data.errorCode = if (value == -1) null else ErrorCode.values()[value]
        return data
    }

    override fun newArray(size: Int): Array<ResponseData?> {
        val array: Array<ResponseData?> = arrayOfNulls(size)
        for (i in 0 until size) array[i] = ResponseData()
        return array
    }
}
