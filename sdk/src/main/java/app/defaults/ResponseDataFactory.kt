/*
 * Builds an error ResponseData from a status code and a message, always tagged
 * ErrorCode.NOT_DEFINED.
 */
package app.defaults

class ResponseDataFactory {
    companion object {
        @JvmStatic
        fun newError(code: Int, errorString: String): ResponseData {
            return ResponseData(code, errorString, errorCode = ErrorCode.NOT_DEFINED)
        }
    }
}
