/*
 * Immutable value for one voice participant, who counts as not speaking unless told otherwise.
 */
package com.melderia.syncplay

data class VoicePeer(
    val participantId: String,
    val username: String,
    val speaking: Boolean = false
)
