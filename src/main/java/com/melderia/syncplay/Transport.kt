/*
 * Defines a connection contract with line reads and writes, optional voice-packet writes and a TLS
 * upgrade, and builds its timed and inbound reads on readLine. readJsonLine reads one
 * newline-terminated UTF-8 line, given its first byte, and drops carriage returns.
 */
package com.melderia.syncplay

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.withTimeoutOrNull

interface Transport : Closeable {
    suspend fun connect()
    suspend fun readLine(): String?

    /** Remote address of the connection; null if unknown. */
    val remoteAddress: String?
        get() = null

    /** Read next inbound message; null at stream end. */
    suspend fun readInbound(): SyncplayInbound? = readLine()?.let { SyncplayInbound.Line(it) }

    /** [readLine] bounded by [timeoutMs]; null on timeout or stream end. */
    suspend fun readLine(timeoutMs: Long): String? =
        withTimeoutOrNull(timeoutMs) { readLine() }

    suspend fun writeLine(line: String)

    /**
     * The default rejects voice frames, so implementations that carry them must override it.
     */
    suspend fun writeVoicePacket(packet: ByteArray) {
        throw IOException("This Syncplay connection does not support voice mux frames")
    }

    val isTls: Boolean
    suspend fun startTls()
}

const val VOICE_MUX_MARKER = 30
const val VOICE_MUX_MIN_PACKET = 56
const val VOICE_MUX_MAX_PACKET = 1200
const val SYNCPLAY_MAX_LINE = 64 * 1024

fun readJsonLine(inp: InputStream, first: Int): String? {
    val buf = ByteArrayOutputStream()
    var c = first
    while (c != '\n'.code) {
        if (c != '\r'.code) buf.write(c)
        // The limit is 4 × 65536 = 262144 bytes, checked after each write.
        if (buf.size() > SYNCPLAY_MAX_LINE * 4) throw IOException("Syncplay line too long")
        c = inp.read()
        // End of stream returns null only when nothing was buffered; otherwise the partial line is
        // returned.
        if (c < 0) {
            if (buf.size() == 0) return null
            break
        }
    }
    return String(buf.toByteArray(), Charsets.UTF_8).trim()
}
