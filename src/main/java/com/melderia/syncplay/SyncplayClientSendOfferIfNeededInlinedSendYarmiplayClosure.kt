/*
 * Writes a file offer into a JSON message builder: a "files" array under "Yarmiplay" and "offer",
 * one object per RelayOffer carrying name, size, duration and quickHash.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Yarmiplay{offer{files[{name,size,duration,quickHash}]}}. */
class SyncplayClientSendOfferIfNeededInlinedSendYarmiplayClosure(
    private val files: List<RelayOffer>,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Yarmiplay") {
            putJsonObject("offer") {
                putJsonArray("files") {
                    // Order follows the list; an empty list gives an empty files array.
                    files.forEach { f ->
                        add(buildJsonObject {
                            put("name", f.name)
                            put("size", f.size)
                            put("duration", f.duration)
                            put("quickHash", f.quickHash)
                        })
                    }
                }
            }
        }
    }
}
