/*
 * Builder callback that writes a named user's ready state, from the stored username and flag, two
 * levels down into the given JsonObjectBuilder.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Builds {"Set": {"ready": {"username": ..., "isReady": ..., "manuallyInitiated": true}}}
public class SyncplayClientSetOthersReadyInvokeSuspendInlinedSendSetClosure1x1(
    private val username: String,
    private val isReady: Boolean,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Set") {
            putJsonObject("ready") {
                put("username", username)
                put("isReady", isReady)
                // Unlike the two stored values, this flag is fixed, so every message built here is
                // marked as manually initiated.
                put("manuallyInitiated", true)
            }
        }
    }
}
