package payloads

/** The type of a payload; its name goes in the payload's "type". */
@Suppress("EnumEntryName")
enum class PayloadType {
    /**
     * Entry names are lower case because name is written as the payload's type string, and valueOf
     * reads it back.
     */
    track,
    screen,
    identify
}
