package com.melderia.syncplay

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * QuickHash: SHA-256 over the first and last 1 MiB plus the byte size
 * (little-endian). The reader is passed in by the caller.
 */
object QuickHash {
    private const val MIB = 1_048_576

    fun of(size: Long, read: (Long, ByteArray) -> Unit): String {
        require(size > 0) { "Empty file" }
        // Capped at size: a 500-byte file is read whole twice, so head and tail overlap.
        val n = minOf(MIB.toLong(), size).toInt()
        val sha = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(n)
        read(0L, buf); sha.update(buf)
        read(size - n, buf); sha.update(buf)
        // Size is hashed too, so files sharing head and tail still differ.
        sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(size).array())
        return sha.digest().joinToString("") { "%02x".format(it) }
    }
}
