/*
 * Serves as a builder callback that writes the stored speaking flag, nested two levels down, into
 * the JsonObjectBuilder it is given.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Builds {"Yarmiplay": {"voiceActivity": {"speaking": ...}}}
public class SyncplayClientSendVoiceActivityInvokeSuspendInlinedSendYarmiplayClosure1x1(
    private val speaking: Boolean,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Yarmiplay") {
            putJsonObject("voiceActivity") {
                // The flag is written as a JSON boolean, not a string.
                put("speaking", speaking)
            }
        }
    }
}
