/*
 * Checks room behaviour as a second client sees it: user list order and readiness, file
 * announcements, leaving, playlists set through playInRoom, and managed rooms with operator
 * passwords. All clients talk to the shared server from Hosts.syncplay.
 */
package com.melderia.syncplay

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RoomTest : ClientTest() {
    private val port get() = Hosts.syncplay

    @Test
    fun `the other sees a join, readiness, a file and a leave`() {
        val zoe = join(port, "zoe", "den")
        val bob = join(port, "bob", "den", SyncSettings(readyAtStart = true))
        // The list keeps join order. The first joiner stays first and starts not ready, while the
        // second asked to be ready at start.
        eventually("bob is in zoe's list, ready, after her") { zoe.users.value.map { it.name to it.isReady } == listOf("zoe" to false, "bob" to true) }
        bob.sendReady(false, true)
        eventually("bob is not ready") { zoe.user("bob")?.isReady == false }
        bob.sendFile(FileInfo("movie.mkv", 5400.0, 123456))
        eventually("bob's file is seen") { zoe.user("bob")?.file == FileInfo("movie.mkv", 5400.0, 123456) }
        // 5400 seconds is shown as 1:30:00, an hour and a half.
        assertTrue(told.contains("zoe: bob is playing 'movie.mkv' (1:30:00)"))
        bob.stop()
        eventually("bob has left") { zoe.user("bob") == null }
    }

    @Test
    fun `a playlist set with playInRoom and a moved index reach the other`() = runBlocking {
        val ann = join(port, "ann", "cinema")
        val ben = join(port, "ben", "hall")
        // Called from another room, playInRoom moves the caller into cinema and sets the playlist
        // there, starting at index 0.
        ben.playInRoom("cinema", listOf("a.mkv", "b.mkv"))
        eventually("ann has ben's playlist") { ann.playlist.value == listOf("a.mkv", "b.mkv") && ann.playlistIndex.value == 0 }
        assertEquals("cinema", ben.room.value)
        assertTrue(ann.user("ben") != null)
        // The lists are merged, not replaced: a,b plus b,c becomes a,b,c, and the index points at
        // b, position 1.
        ann.playInRoom("cinema", listOf("b.mkv", "c.mkv"))
        eventually("only c.mkv is added and b.mkv chosen") { ben.playlist.value == listOf("a.mkv", "b.mkv", "c.mkv") && ben.playlistIndex.value == 1 }
        ben.sendPlaylistIndex(2)
        eventually("ann follows the index") { ann.playlistIndex.value == 2 }
    }

    @Test
    fun `a managed room makes its creator operator, and the right password makes another one`() {
        val olga = join(port, "olga", "start")
        // A blank name is refused and no room is created.
        assertFalse(olga.createManagedRoom("  "))
        assertTrue(olga.createManagedRoom("film"))
        eventually("olga is operator of her new room") { ManagedRooms.isManaged(olga.room.value) && olga.user("olga")?.isController == true }
        val room = olga.room.value
        assertEquals("film", ManagedRooms.display(room))
        // The operator password is only known from the creator's log line, so it is read from
        // there.
        val password = Regex("password is (\\S+)").find(told.first { "operator password" in it })!!.groupValues[1]
        val pete = join(port, "pete", room)
        // A wrong password is announced to the room and leaves the user without control.
        pete.sendControllerAuth(room, "ZZ-000-000")
        eventually("the wrong password is refused") { told.any { it == "olga: pete failed to become operator of $room" } }
        assertFalse(pete.user("pete")!!.isController)
        // The lower-cased password is accepted too.
        pete.sendControllerAuth(room, password.lowercase())
        eventually("pete is operator") { olga.user("pete")?.isController == true }
        // savedOperatorPassword returns the stored password for this room only. The client uses it
        // on joining, with no explicit sendControllerAuth call.
        val saved = join(port, "sam", room, savedOperatorPassword = { if (it == room) password else null })
        eventually("sam is operator by the saved password") { saved.user("sam")?.isController == true }
    }
}
