package com.melderia.syncplay

import kotlinx.coroutines.CoroutineScope

// Runs the client's connection loop inside the launched coroutine.
internal class SyncplayClientStartClosure1x1(
    private val client: SyncplayClient,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The launched coroutine ends when connectionLoop returns or throws.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        client.connectionLoop()
    }
}
