/*
 * Writes a controller-auth request into a JSON message builder, nesting room and password under
 * "Set" then "controllerAuth".
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Set{controllerAuth{room,password}}. */
class SyncplayClientSendControllerAuthInlinedSendSetClosure(
    private val room: String,
    private val password: String,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // A second "Set" put on the same builder would replace this one.
        builder.putJsonObject("Set") {
            putJsonObject("controllerAuth") {
                put("room", room)
                put("password", password)
            }
        }
    }
}
