package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Builds the `uploadFailed` entry with the request id and the error text. */
internal class SyncplayClientReportUploadFailedInvokeSuspendInlinedSendYarmiplayClosure1x1x1(
    private val id: String,
    private val error: String,
) : (JsonObjectBuilder) -> Unit {
    /**
     * Unlike the voice builders, this adds no `Yarmiplay` wrapper. Both fields are written as JSON
     * strings.
     */
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("uploadFailed") {
            put("id", id)
            put("error", error)
        }
    }
}
