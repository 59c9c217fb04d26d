package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/**
 * Yarmiplay: builds the `voiceLeave` message, which has an empty body.
 */
internal class SyncplayClientLeaveVoiceInvokeSuspendInlinedSendYarmiplayClosure1x1 : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("Yarmiplay") {
            // The body stays an empty object, giving {"Yarmiplay":{"voiceLeave":{}}}.
            putJsonObject("voiceLeave") {}
        }
    }
}
