/*
 * Builder callback that writes the stored on flag as the room's autoSkip setting, two levels down
 * in the given JsonObjectBuilder.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Builds {"Yarmiplay": {"roomSettings": {"autoSkip": ...}}}
public class SyncplayClientSetRoomAutoSkipInvokeSuspendInlinedSendYarmiplayClosure1x1(
    private val on: Boolean,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Yarmiplay") {
            putJsonObject("roomSettings") {
                // The field on is emitted under the key autoSkip, as a JSON boolean.
                put("autoSkip", on)
            }
        }
    }
}
