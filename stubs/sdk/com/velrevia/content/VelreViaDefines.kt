// Stand-in for the vendor camera SDK (a device's SDK, not rebuilt): the date type that playback
// starts from.
package com.velrevia.content

import java.time.LocalDateTime
import java.time.ZoneOffset

object VelreViaDefines {
    /**
     * A date and time, 8 bytes from the offset: the year as a 16-bit little-endian number, then
     * month (1-12), day, weekday (not used), hour, minute and second, a byte each.
     */
    class STimeDay(data: ByteArray, offset: Int) {
        private val time = LocalDateTime.of(
            (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8),
            data[offset + 2].toInt(),
            data[offset + 3].toInt(),
            data[offset + 5].toInt(),
            data[offset + 6].toInt(),
            data[offset + 7].toInt(),
        )

        /** Seconds since 1970, the time read as UTC. */
        fun utcSeconds(): Long = time.toEpochSecond(ZoneOffset.UTC)
    }
}
