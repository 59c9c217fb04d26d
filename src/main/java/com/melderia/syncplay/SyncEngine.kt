package com.melderia.syncplay

import kotlin.math.max

/** "mm:ss" / "h:mm:ss" formatter; negative input is treated as zero. */
fun formatTime(seconds: Double): String {
    // Fractional seconds are truncated, so 59.9 shows as "00:59".
    val total = max(seconds, 0.0).toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // The hour field appears only from 3600 seconds; 3725 gives "1:02:05".
    return if (h > 0) {
        String.format("%d:%02d:%02d", h, m, s)
    } else {
        String.format("%02d:%02d", m, s)
    }
}
