/*
 * Serves as a builder callback: invoke adds the two stored flags, nested two levels down, to
 * whichever JsonObjectBuilder it is handed, so one instance can fill many builders.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Builds {"Set": {"ready": {"isReady": ..., "manuallyInitiated": ...}}}
public class SyncplayClientSendReadyInlinedSendSetClosure(
    private val ready: Boolean,
    private val manuallyInitiated: Boolean,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // A builder that already holds a "Set" key has that entry replaced, not merged.
        builder.putJsonObject("Set") {
            putJsonObject("ready") {
                put("isReady", ready)
                put("manuallyInitiated", manuallyInitiated)
            }
        }
    }
}
