/*
 * A data class pairing a start Date with an end Date.
 */
package rhen.taxiandroid.protocol

import java.util.Date

data class ShiftPeriod(val startTime: Date, val endTime: Date)
