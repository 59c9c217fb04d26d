/*
 * Room options where autoSkip defaults to false and setBy defaults to null.
 */
package com.melderia.syncplay

data class RoomSettings(val autoSkip: Boolean = false, val setBy: String? = null)
