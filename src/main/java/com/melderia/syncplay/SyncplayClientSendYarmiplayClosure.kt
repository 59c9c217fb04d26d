/*
 * Invoke opens a "Yarmiplay" object in the builder it is given and runs the stored block with that
 * inner object as receiver.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

// Wraps the given block in a "Yarmiplay" object.
public class SyncplayClientSendYarmiplayClosure(
    private val block: JsonObjectBuilder.() -> Unit,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Yarmiplay") {
            // Whatever keys the block adds therefore sit inside "Yarmiplay"; an empty block leaves
            // {}.
            block()
        }
    }
}
