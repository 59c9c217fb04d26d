/*
 * Drives ClockPlayer instances through shared rooms to check playback sync. It covers following
 * pause, unpause and seek, correcting drift by rewinding or slowing, refusing an unpause until
 * others are ready, starting a late file at the room's position, and looping a single file. pair
 * puts a leader with UnpauseMode.ALWAYS and a follower with default settings into one room, and
 * both send the same file.
 */
package com.melderia.syncplay

import com.melderia.syncplay.example.ClockPlayer
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertTrue

class SyncTest : ClientTest() {
    private val port get() = Hosts.syncplay
    /**
     * ALWAYS lets this side unpause even when others are not ready.
     */
    private val always = SyncSettings(unpauseMode = UnpauseMode.ALWAYS)
    private val file = FileInfo("film.mkv", 3600.0, 1)

    /**
     * Returns the leader's player, the follower's player and the follower's client, which the
     * readiness test inspects.
     */
    private fun pair(room: String): Triple<ClockPlayer, ClockPlayer, SyncplayClient> {
        val lead = ClockPlayer()
        val follower = ClockPlayer()
        join(port, "lead-$room", room, always, lead).sendFile(file)
        return Triple(lead, follower, join(port, "follow-$room", room, player = follower).apply { sendFile(file) })
    }

    @Test
    fun `the other's player follows pause, unpause and seek`() {
        val (lead, follower) = pair("follow")
        lead.isPaused = false
        eventually("the follower plays") { !follower.isPaused }
        // 600 seconds appears as 10:00 in the follower's jump message.
        lead.seekAsUser(600.0)
        eventually("the follower jumps") { abs(follower.getPosition() - lead.getPosition()) < 0.5 }
        lead.isPaused = true
        eventually("the follower pauses") { follower.isPaused }
        assertTrue(told.any { it.startsWith("follow-follow: lead-follow jumped from ") && it.endsWith(" to 10:00") })
    }

    @Test
    fun `a player ahead past the rewind threshold is rewound, a little ahead is slowed and then reset`() {
        val (lead, follower) = pair("drift")
        // Ten seconds ahead while paused is far enough for the follower to be rewound to the
        // leader.
        follower.seek(follower.getPosition() + 10)
        eventually("the follower is rewound") { abs(follower.getPosition() - lead.getPosition()) < 1 }
        lead.isPaused = false
        eventually("both play") { !follower.isPaused }
        // Three seconds ahead while playing only slows the follower to 0.95. Moving back three
        // seconds brings it into step, so its speed returns to 1.0.
        follower.seek(follower.getPosition() + 3)
        eventually("the follower is slowed") { follower.speed == 0.95 }
        follower.seek(follower.getPosition() - 3)
        eventually("the follower's speed is reset") { follower.speed == 1.0 }
        assertTrue(told.any { it.startsWith("follow-drift: Rewinded due to time difference with ") })
    }

    @Test
    fun `an unpause waits for the others when it should, and ALWAYS plays`() {
        val (lead, waiting, client) = pair("ready")
        // With default settings, unpausing while the other user is not ready is undone, and this
        // user is marked ready instead.
        waiting.isPaused = false
        eventually("the unpause is refused and we are set ready") { client.user("follow-ready")?.isReady == true && waiting.isPaused }
        lead.isPaused = false
        eventually("ALWAYS plays and the other follows") { !waiting.isPaused }
    }

    @Test
    fun `a file opened after joining a playing room starts at the room's position`() {
        val (lead, follower) = pair("late")
        lead.seekAsUser(600.0)
        lead.isPaused = false
        eventually("the room plays at 10:00") { !follower.isPaused && abs(follower.getPosition() - lead.getPosition()) < 0.5 }
        var loaded = false
        // This player delegates everything to a ClockPlayer but reports no file loaded until the
        // flag is set. The client must therefore answer the room's state before a file exists,
        // then catch up once the file loads.
        val late = object : PlayerAdapter by ClockPlayer() { override fun isFileLoaded() = loaded }
        join(port, "late", "late", always, late)
        eventually("the state is answered before the file is open") { told.any { it.startsWith("late: >> {\"State\"") } }
        loaded = true
        eventually("the late file catches up") { abs(late.getPosition() - lead.getPosition()) < 1 }
    }

    @Test
    fun `at the end of a file loopSingleFile plays it again`() {
        // Starting at 29 of 30 seconds, the file ends within about a second. It must then restart
        // near the beginning and keep playing.
        val player = ClockPlayer(duration = 30.0)
        join(port, "looper", "loop", always.copy(loopSingleFile = true), player).sendFile(file)
        player.seek(29.0)
        player.isPaused = false
        eventually("it starts again") { player.getPosition() in 0.5..5.0 && !player.isPaused }
    }
}
