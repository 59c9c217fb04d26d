package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Yarmiplay: builds the `voiceJoin` message with the voice version, adding
 * `mux` only when it is set.
 */
internal class SyncplayClientJoinVoiceInvokeSuspendInlinedSendYarmiplayClosure1x1(
    private val version: Int,
    private val mux: Boolean,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Yarmiplay") {
            putJsonObject("voiceJoin") {
                put("version", version)
                // A false `mux` omits the key rather than sending false, e.g. version 2 gives
                // {"voiceJoin":{"version":2}}.
                if (mux) put("mux", true)
            }
        }
    }
}
