package com.melderia.syncplay

/** A media file as the room sees it: name, duration in seconds, size in bytes. */
data class FileInfo(val name: String, val duration: Double, val size: Long)
