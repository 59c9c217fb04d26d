package com.melderia.syncplay

/**
 * Ourselves first; everyone else compares equal here.
 */
internal class SyncplayClientPublishUsersInlinedCompareByClosure(private val me: String) : Comparator<RoomUser> {
    /**
     * false sorts before true, so the user named `me` comes first.
     */
    override fun compare(a: RoomUser, b: RoomUser) = compareValues(a.name != me, b.name != me)
}
