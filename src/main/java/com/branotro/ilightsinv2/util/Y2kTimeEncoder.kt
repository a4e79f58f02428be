/*
 * Builds a six-byte time message. It holds the seconds since local midnight on 1 January 2000 as a
 * big-endian int, then the local UTC offset as hours and minutes.
 */
package com.branotro.ilightsinv2.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object Y2kTimeEncoder {
    fun encodeTime(): ByteArray {
        val setTimeBytes = ByteArray(6)
        var secondsSinceY2k = 0
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val y2kDate = dateFormat.parse("2000-01-01 00:00:00")
            val date = Date()
            val baseCalendar = Calendar.getInstance()
            baseCalendar.time = y2kDate
            val y2kDSToffset = baseCalendar[Calendar.DST_OFFSET]
            val curCalendar = Calendar.getInstance()
            // Formatting and then reparsing drops the milliseconds, so the count is in whole
            // seconds.
            val currentDate = dateFormat.parse(dateFormat.format(date))
            curCalendar.time = currentDate
            val currentDSToffset = curCalendar[Calendar.DST_OFFSET]
            // Adding the current DST offset and removing the one at the base date makes this count
            // wall-clock time.
            val difference = curCalendar.timeInMillis - baseCalendar.timeInMillis - y2kDSToffset + currentDSToffset
            secondsSinceY2k = (difference / 1000).toInt()
            val tz = TimeZone.getDefault()
            val milliseconds = tz.rawOffset + currentDSToffset
            // Example: UTC+5:30 is 19800000 ms, or 330 minutes, which gives bytes 5 and 30.
            // Offsets west of UTC give negative bytes.
            setTimeBytes[4] = (milliseconds / 60000 / 60).toByte()
            setTimeBytes[5] = (milliseconds / 60000 % 60).toByte() // take the minutes
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        setTimeBytes[0] = (secondsSinceY2k shr 24).toByte() // take the most significant byte from int
        setTimeBytes[1] = (secondsSinceY2k shr 16).toByte()
        setTimeBytes[2] = (secondsSinceY2k shr 8).toByte()
        setTimeBytes[3] = (secondsSinceY2k and 0xFF).toByte() // just the 8 LSB
        return setTimeBytes
    }
}
