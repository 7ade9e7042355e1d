package rhen.taxiandroid.protocol

import java.util.Date

data class TimeLimits(val limits: List<TimeLimitsInt>)

/** Hours from begin to end (time of day); dayOfWeek 1..7 is Monday..Sunday, any other value every day. */
data class TimeLimitsInt(val dayOfWeek: Int, val begin: Date, val end: Date)
