package com.melderia.syncplay

/** A user on the server, with the room they are in and what they play. */
data class RoomUser(
    val name: String,
    val room: String,
    val file: FileInfo?,
    val isReady: Boolean,
    val isController: Boolean,
)
