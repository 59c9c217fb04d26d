/*
 * Holds voice settings as an immutable data class with a default for every field, plus two flags
 * derived from the provider, mux and transport strings.
 */
package com.melderia.syncplay

// Descriptor de la configuración de voz.
data class VoiceDescriptor(
  val version: Int = 1,
  val enabled: Boolean = true,
  val message: String? = null,

  val provider: String = "discord-lobby",
  val appId: String = "YOUR_DISCORD_APP_ID",

  val codec: String = "opus",
  val clockRate: Int = 48000,
  val channels: Int = 1,
  val ptimeMs: Int = 20,
  val maxBitrate: Int = 32000,
  val fec: Boolean = true,
  val dtx: Boolean = true,

  val transport: String = "yv1",           // "yv1" | "yv1-syncplay"
  val mux: String? = null,                 // "syncplay" cuando la voz va por el mismo socket Syncplay
  val port: Int? = null,

  val udpPort: Int = 9000,
  val tcpPort: Int = 9000,
  val wsPath: String = "/yarmiplay/voice",

  val maxParticipants: Int = 8,
  val fingerprint: String = "",
) {
  /**
   * Compares ignoring case, so "Discord-Lobby" also matches; with the default provider it is true.
   */
  val isDiscordLobby: Boolean get() = provider.equals("discord-lobby", ignoreCase = true)
  /**
   * Either signal suffices; a null mux compares false without throwing, so the defaults (mux null,
   * transport "yv1") give false.
   */
  val usesSyncplayMux: Boolean get() =
    mux.equals("syncplay", ignoreCase = true) || transport.equals("yv1-syncplay", ignoreCase = true)
}
