/*
 * A static helper, not instantiable, that creates failure Results with no value.
 */
package app.defaults

abstract class ResultFactory private constructor() {
    companion object {
        @JvmStatic
        fun createResult(responseCode: ResponseCode, errorData: ResponseData): Result {
            return when (responseCode) {
                // SUCCESS is rejected with AssertionError, so a success result must come from
                // Result.success or the Result constructor.
                ResponseCode.SUCCESS -> throw AssertionError()
                else -> Result(responseCode, null, errorData)
            }
        }
    }
}
