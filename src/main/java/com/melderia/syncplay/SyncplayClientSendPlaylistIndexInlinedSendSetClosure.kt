/*
 * Writes a playlist position into a JSON message builder under "Set" then "playlistIndex" when
 * invoked.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Set{playlistIndex{index}}. */
class SyncplayClientSendPlaylistIndexInlinedSendSetClosure(
    private val index: Int,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Set") {
            putJsonObject("playlistIndex") {
                // Sent as a JSON number unchecked; index 2 gives "index":2.
                put("index", index)
            }
        }
    }
}
