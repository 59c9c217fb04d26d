package com.melderia.syncplay

import kotlinx.coroutines.CoroutineScope

/** Sends one voice packet over the transport, logging any failure. */
internal class SyncplayClientVoiceMuxSendClosure1x1(
    private val client: SyncplayClient,
    private val packet: ByteArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A null transport skips the send without logging; a thrown error is only logged,
            // never rethrown.
            client.transport?.writeVoicePacket(packet)
        } catch (t: Throwable) {
            client.log("voice mux send failed: ${t.message}")
        }
    }
}
