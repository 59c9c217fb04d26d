package com.melderia.syncplay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Serialize every outgoing write through one channel-backed writer coroutine:
 * only this coroutine touches [t]'s write side, so frames can never interleave
 * on the wire. On failure the transport is closed and the error rethrown.
 */
internal class SyncplayClientRunSessionWriterClosure2x1(
    private val out: Channel<String>,
    private val client: SyncplayClient,
    private val t: Transport,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The loop waits for each line and ends only when the channel is closed, so closing
            // out stops the writer.
            for (line in out) {
                client.log(">> ${SyncplayClient.redact(line)}")
                t.writeLine(line)
            }
        } catch (e: Throwable) {
            // runCatching stops a close failure from replacing the original error. Catching
            // Throwable also closes the transport when the writer is cancelled.
            runCatching { t.close() }
            throw e
        }
    }
}
