/*
 * Writes file duration, name and size into a JSON message builder, nested under "Set" then "file",
 * when invoked.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Set{file{duration,name,size}}. */
class SyncplayClientSendFileInlinedSendSetClosure(
    private val file: FileInfo,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Set") {
            putJsonObject("file") {
                // Fields are read from file each time the closure is invoked.
                put("duration", file.duration)
                put("name", file.name)
                put("size", file.size)
            }
        }
    }
}
