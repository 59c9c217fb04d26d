package com.melderia.syncplay

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The server's TLS identity: the name its certificate is for. */
data class ServerTls(val name: String)

/**
 * Returns null for a non-object, a missing name, a name that is not a primitive, or a JSON null
 * name.
 */
object ServerTlsFormat {
    /** `{"name": …}` → [ServerTls]; null when there is no name. */
    fun parse(element: JsonElement): ServerTls? =
        ((element as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull?.let { ServerTls(it) }
}
