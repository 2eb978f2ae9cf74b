/*
 * Reduces a ResponseCode to four flags and keeps an optional value plus the error data. Each flag
 * compares against a different constant, so at most one flag is true, and any other code leaves
 * all four false.
 */
package app.defaults

class Result(responseCode: ResponseCode, value: Any?, errorData: ResponseData) {
    val isSuccess: Boolean
    val isNetworkError: Boolean
    val isServerError: Boolean
    val isInternalError: Boolean
    val error: ResponseData
    val value: Any?

    init {
        isSuccess = responseCode == ResponseCode.SUCCESS
        isNetworkError = responseCode == ResponseCode.NETWORK_ERROR
        isServerError = responseCode == ResponseCode.SERVER_ERROR
        isInternalError = responseCode == ResponseCode.INTERNAL_ERROR
        this.value = value
        this.error = errorData
    }

    companion object {
        /**
         * Carries no value and uses ResponseData.notDefined as its error.
         */
        val success = Result(ResponseCode.SUCCESS, null, ResponseData.notDefined)
    }
}
