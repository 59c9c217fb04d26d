/*
 * Serializes a replacement playlist as a `Set` object whose `playlistChange.files` array holds
 * each file name as a JSON string, in list order.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds `Set.playlistChange` carrying the given file list.
 */
internal class SyncplayClientPlayInRoomInvokeSuspendInlinedSendSetClosure1x1(private val newFiles: List<String>) :
    (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Set") {
            putJsonObject("playlistChange") {
                // An empty list still emits `files`, as an empty array rather than a missing key.
                putJsonArray("files") { newFiles.forEach { add(JsonPrimitive(it)) } }
            }
        }
    }
}
