package com.melderia.syncplay

/** Sends voice packets and delivers received ones to a handler. */
interface SyncplayVoiceMux {
    /**
     * The handler receives each packet as raw bytes; null is an accepted argument.
     */
    fun setOnPacket(handler: ((ByteArray) -> Unit)?)
    fun send(packet: ByteArray)
}
