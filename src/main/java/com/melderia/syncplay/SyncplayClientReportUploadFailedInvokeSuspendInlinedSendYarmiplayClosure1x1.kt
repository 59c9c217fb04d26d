/*
 * Adds a nested "Yarmiplay" object to a JSON builder for an upload-failure report when invoked.
 */
package com.melderia.syncplay

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

/** Wraps the upload-failure report for [id] in a Yarmiplay object. */
class SyncplayClientReportUploadFailedInvokeSuspendInlinedSendYarmiplayClosure1x1(
    private val id: String,
    private val error: String,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // Contents come from a second closure holding the same id and error.
        builder.putJsonObject(
            "Yarmiplay",
            SyncplayClientReportUploadFailedInvokeSuspendInlinedSendYarmiplayClosure1x1x1(id, error),
        )
    }
}
