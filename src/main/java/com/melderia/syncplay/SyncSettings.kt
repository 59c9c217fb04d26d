package com.melderia.syncplay

/**
 * Client-side synchronisation preferences (desync rewinding, slowdown,
 * auto-unpause mode).
 */
data class SyncSettings(
    val rewindOnDesync: Boolean = true,
    /** Desync, in seconds, at which a rewind is triggered. */
    val rewindThreshold: Double = 4.0,
    val slowOnDesync: Boolean = true,
    /** Desync, in seconds, at which slowdown is applied. */
    val slowdownThreshold: Double = 2.5,
    val unpauseMode: UnpauseMode = UnpauseMode.IF_OTHERS_READY,
    /** Mark ourselves ready at start. */
    val readyAtStart: Boolean = false,
    /** Use shared playlists. */
    val sharedPlaylists: Boolean = true,
    /** Loop the whole playlist. */
    val loopPlaylist: Boolean = false,
    /** Loop the current file. */
    val loopSingleFile: Boolean = false,
)
