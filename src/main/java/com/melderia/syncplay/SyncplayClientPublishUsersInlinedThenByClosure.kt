package com.melderia.syncplay

/**
 * Falls back to the lowercased name when the previous comparator ties.
 */
internal class SyncplayClientPublishUsersInlinedThenByClosure(private val previous: Comparator<RoomUser>) :
    Comparator<RoomUser> {
    /**
     * Case-insensitive tiebreak: "bob" precedes "Carl", and names differing only in case compare
     * equal.
     */
    override fun compare(a: RoomUser, b: RoomUser) =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.name.lowercase(), b.name.lowercase())
}
