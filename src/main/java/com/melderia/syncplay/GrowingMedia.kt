/*
 * Holds a media item's growing and live flags, content type and length.
 */
package com.melderia.syncplay

data class GrowingMedia(val growing: Boolean, val live: Boolean, val contentType: String, val length: Long)
