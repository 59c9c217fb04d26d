/*
 * Immutable value pairing a file's name and size with duration and quick hash.
 */
package com.melderia.syncplay

data class RelayOffer(val name: String, val size: Long, val duration: Double, val quickHash: String)
