/*
 * Bundles the connection, transport and audio settings for a voice session into one immutable
 * value; only host, token and key must be supplied, and every other field has a default.
 */
package com.melderia.syncplay

data class VoiceMediaParams(
    val host: String,
    val token: String,
    val key: String,
    val provider: String = "discord-lobby",
    val appId: String = "YOUR_DISCORD_APP_ID",
    val lobbyId: String = "",
    val lobbySecret: String = "",
    val udpPort: Int = 9000,
    val tcpPort: Int = 9000,
    val fingerprint: String = "",
    val wsPath: String = "/yarmiplay/voice",
    val maxBitrate: Int = 32000,
    val fec: Boolean = true,
    val dtx: Boolean = true,
    val clockRate: Int = 48000,
    val channels: Int = 1,
    val ptimeMs: Int = 20,
    val forceTcp: Boolean = false,
    val syncplayPort: Int = 0,
    val secure: Boolean = false,
    val syncplayMediaOnly: Boolean = false,
    val syncplayMux: SyncplayVoiceMux? = null
) {
    /**
     * Matches provider case-insensitively, so "Discord-Lobby" also counts; with the default
     * provider this is true.
     */
    val isDiscordLobby: Boolean
        get() = provider.equals("discord-lobby", ignoreCase = true)
}
