/*
 * Holds which server features are on, each false unless given, and checks whether three of them
 * are all off.
 */
package com.melderia.syncplay

data class YarmiplayCapabilities(val fileRelay: Boolean = false, val jellyfin: Boolean = false, val https: Boolean = false, val prefetch: Boolean = false, val roomSettings: Boolean = false, val voice: Boolean = false, val voiceDisabled: Boolean = false, val growingFiles: Boolean = false, val subtitles: Boolean = false) {
    /**
     * Looks only at fileRelay, jellyfin and https, so a server offering just voice or subtitles
     * still counts as all off.
     */
    val allOff: Boolean get() = !fileRelay && !jellyfin && !https
}
