/*
 * Converts reason strings into a fixed set of voice-close reasons.
 */
package com.melderia.syncplay

/** Reason a voice session was closed. */
enum class VoiceClosedReason {
    LEFT,
    DISABLED,
    VANILLA,
    FULL,
    ROOM,
    REPLACED,
    VERSION,
    ERROR,
    UNKNOWN;

    companion object {
        /**
         * Matching is exact and case-sensitive: three aliases map to DISABLED, and null or any
         * unlisted string, such as "Left", gives UNKNOWN.
         */
        fun parse(value: String?): VoiceClosedReason = when (value) {
            "left" -> LEFT
            "toggle", "off", "disabled" -> DISABLED
            "vanilla" -> VANILLA
            "full" -> FULL
            "room" -> ROOM
            "replaced" -> REPLACED
            "version" -> VERSION
            "error" -> ERROR
            else -> UNKNOWN
        }
    }
}
