package util

import java.util.Date

/** The time now, as a payload's timestamp. */
class TimestampDate : Date()
