package com.melderia.syncplay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Ticks the client every 100 ms while the scope is active. */
internal class SyncplayClientStartClosure1x2(private val client: SyncplayClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // The first tick comes 100 ms after start, and each gap also includes the tick's own
            // run time.
            delay(100L)
            client.tick()
        }
    }
}
