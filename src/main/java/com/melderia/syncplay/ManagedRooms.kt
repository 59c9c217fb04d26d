package com.melderia.syncplay

import java.security.SecureRandom

/**
 * Managed rooms on the client: `+<baseName>:<suffix>` – the name starts with `+`,
 * the separator is the last `:`, and the suffix is 12 word chars.
 */
object ManagedRooms {

    const val MAX_BASE_NAME_LENGTH = 21
    /**
     * Sum of the largest base name, separator, suffix and leading plus.
     */
    const val MAX_ROOM_LENGTH = 35          // 21 + ":" + 12 + "+"

    // \w = [A-Za-z0-9_]; the last 12 word chars follow the final ':'.
    private val NAME = Regex("^\\+(.*):(\\w{12})$")
    // Two uppercase letters - 3 digits - 3 digits.
    private val PASSWORD = Regex("^[A-Z]{2}-\\d{3}-\\d{3}$")

    /** True when [room] looks like a managed room name (with password part). */
    fun isManaged(room: String): Boolean = NAME.matches(room)

    /** The base name of a managed room, or the room unchanged when not managed. */
    fun display(room: String): String = NAME.matchEntire(room)?.groupValues?.get(1) ?: room

    /** Display string: adds a lock hint when [room] is a managed room. */
    fun label(room: String): String = if (isManaged(room)) "🔒 ${display(room)}" else room

    /**
     * Length is checked after trimming, so blank names fail and surrounding spaces don't count.
     */
    fun isValidBaseName(baseName: String): Boolean =
        baseName.trim().length in 1..MAX_BASE_NAME_LENGTH

    /**
     * Case-sensitive: lowercase input fails unless it goes through normalizePassword first.
     */
    fun isValidPassword(password: String): Boolean = PASSWORD.matches(password)

    /** Trims + uppercases pasted input ("ab-1a2-b3c" → "AB-1A2-B3C"). */
    fun normalizePassword(input: String): String = input.trim().uppercase()

    /** Fresh password: two letters, then two 3-digit groups. */
    fun generatePassword(random: SecureRandom = SecureRandom()): String {
        // nextInt(26) yields 0..25, so only A–Z.
        fun letter() = ('A'.code + random.nextInt(26)).toChar()
        // %03d zero-pads, so 7 becomes "007" and each group always has three digits.
        fun digits() = "%03d".format(random.nextInt(1000))
        return "${letter()}${letter()}-${digits()}-${digits()}"
    }
}
