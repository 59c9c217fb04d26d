package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

// Wraps the given block in a "Set" object.
public class SyncplayClientSendSetClosure(
    private val block: JsonObjectBuilder.() -> Unit,
) : (JsonObjectBuilder) -> Unit {
    /**
     * The block runs against the inner "Set" builder, so its keys land one level down.
     */
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Set") {
            block()
        }
    }
}
