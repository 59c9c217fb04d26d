/*
 * Drives a SyncplayClient from the command line, using a player adapter whose position comes only
 * from elapsed monotonic time. ClockPlayer folds the elapsed time into base whenever running or
 * speed changes. main starts the client with a logger that drops the >> and << traffic lines,
 * prints the current room's users whenever that list is non-empty, then stops after the wait.
 */
package com.melderia.syncplay.example

import com.melderia.syncplay.PlayerAdapter
import com.melderia.syncplay.SyncplayClient
import com.melderia.syncplay.SyncplayConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The app's part: a player that only keeps a clock. At the end of the file it stops, paused. */
class ClockPlayer(private val duration: Double = 3600.0) : PlayerAdapter {
    /**
     * Position at the last rebase; clock adds the nanoTime elapsed since then, times speed, while
     * running, capped at duration. Example: base 10 and 2 s running at speed 0.95 give 11.9.
     */
    private var base = 0.0
    private var since = System.nanoTime()
    private var running = false
    @Volatile var speed = 1.0
        private set
    override var userSeeked = false
        private set

    private fun clock() = minOf(duration, base + if (running) (System.nanoTime() - since) / 1e9 * speed else 0.0)
    private fun rebase(position: Double = clock()) {
        base = position
        since = System.nanoTime()
    }

    @Synchronized override fun getPosition() = clock()
    override fun getDuration() = duration
    override fun isFileLoaded() = true
    override var isPaused: Boolean
        /**
         * Reads as paused once the clock reaches duration, even while running is still true.
         */
        @Synchronized get() = !running || clock() >= duration
        @Synchronized set(value) {
            rebase()
            running = !value
        }

    @Synchronized override fun seek(position: Double) {
        rebase(position)
        userSeeked = false
    }

    @Synchronized override fun seekAsUser(position: Double) {
        rebase(position)
        userSeeked = true
    }

    @Synchronized override fun setSpeed(speed: Double) {
        rebase()
        this.speed = speed
    }
}

/** Usage: host port username room [seconds]. Joins, prints what the client tells and who is in the room. */
fun main(args: Array<String>) = runBlocking {
    val client = SyncplayClient(
        SyncplayConfig(host = args[0], port = args[1].toInt(), username = args[2], room = args[3], autoReconnect = false),
        ClockPlayer(),
        logger = { if (!it.startsWith(">> ") && !it.startsWith("<< ")) println(it) },
    )
    client.start()
    val watcher = launch {
        client.users.collect { users ->
            if (users.isNotEmpty()) println("In ${client.room.value}: " + users.joinToString { it.name + if (it.isReady) " (ready)" else "" })
        }
    }
    // Waits the optional fifth argument in seconds, five by default, before cancelling the printer
    // and stopping the client.
    delay((args.getOrNull(4)?.toLong() ?: 5) * 1000)
    watcher.cancel()
    client.stop()
}
