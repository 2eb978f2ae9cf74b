/*
 * One shared GMT TimeZone, reused by the RFC 3339 formatting and parsing.
 */
package util

import java.util.TimeZone

object GmtZone {
    val GMT: TimeZone = TimeZone.getTimeZone("GMT")
}
