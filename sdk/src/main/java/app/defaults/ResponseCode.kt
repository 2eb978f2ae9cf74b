package app.defaults

/** How an upload ended. */
enum class ResponseCode {
    SUCCESS,
    /**
     * Set when reading the upload response throws an IOException.
     */
    NETWORK_ERROR,
    SERVER_ERROR,
    INTERNAL_ERROR
}
