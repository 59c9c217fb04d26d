package com.melderia.syncplay

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Runs one route's open attempt after its delay elapses and reports the
 * outcome. Whatever happens - a win, a failure, cancellation, an exception - the
 * attempt counts itself out of `left`; the last one out completes `result` with
 * null.
 */
internal class SyncplayClientFirstOpenAttemptsClosure1x1(
    private val route: SyncplayClient.Route,
    private val result: CompletableDeferred<Pair<SyncplayClient.Route, Transport>?>,
    private val client: SyncplayClient,
    private val opened: MutableList<Transport>,
    private val left: AtomicInteger,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            delay(route.delayMs)
            // Skip dialing entirely if another route won while this one was waiting out its delay.
            if (result.isCompleted) return
            val transport = client.transportFactory(route.dial, route.port, route.verifyAs)
            // Listed before open, so a transport whose open fails or is cancelled is still
            // recorded.
            opened.add(transport)
            try {
                client.open(route, transport)
                // Another route already won: drop this transport.
                if (!result.complete(route to transport)) transport.close()
            } catch (e: CancellationException) {
                transport.close()
                // Rethrown after closing, so cancellation is never stored as the route's error.
                throw e
            } catch (e: Exception) {
                route.error = e
                transport.close()
                if (route.atHome) {
                    client.log("Not reachable at $route: ${e.message}")
                }
            }
        } finally {
            // In finally, so every exit counts down. If no route won, the last attempt completes
            // with null. After a win, this complete is a no-op.
            if (left.decrementAndGet() == 0) result.complete(null)
        }
    }
}
