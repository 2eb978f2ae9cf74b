package app.defaults

/** The error behind a failed result. The order is the ordinal that a parcel carries. */
enum class ErrorCode {
    /**
     * Set for status and internal failures that carry no specific code.
     */
    NOT_DEFINED,
    HTTP_RESPONSE_PARSE_ERROR
}
