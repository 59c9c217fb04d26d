/*
 * Models one server read result: either a text line or a binary voice packet.
 */
package com.melderia.syncplay

/** A single message read from the server stream. */
sealed class SyncplayInbound {
    data class Line(val text: String) : SyncplayInbound()

    class VoicePacket(val bytes: ByteArray) : SyncplayInbound() {
        /**
         * Compares array contents, because ByteArray's own equals checks identity, so packets with
         * equal bytes match.
         */
        override fun equals(other: Any?): Boolean =
            other is VoicePacket && bytes.contentEquals(other.bytes)

        override fun hashCode(): Int = bytes.contentHashCode()

        override fun toString(): String = "VoicePacket(bytes=${bytes.contentToString()})"
    }
}
