package com.melderia.syncplay

data class YarmiplayInfo(
    val serverKind: ServerKind = ServerKind.UNKNOWN,
    val serverVersion: String? = null,
    val protocol: Int = 0,
    val serverId: String? = null,
    val access: String? = null,
    val approvedDevice: Boolean = false,
    val device: DeviceState = DeviceState.None,
    val capabilities: YarmiplayCapabilities = YarmiplayCapabilities(),
    val jellyfin: SharedJellyfin = SharedJellyfin(),
    val relayFiles: List<RelayFile> = emptyList(),
    val session: Boolean = false,
    val tls: ServerTls? = null,
    val roomSettings: RoomSettings? = null,
    val voice: VoiceDescriptor? = null,
) {
    /** True when a session is live and the server offers file relay. */
    val relayActive: Boolean get() = session && capabilities.fileRelay

    /** True when a session is live and the server shares room settings. */
    val roomSettingsShared: Boolean get() = session && capabilities.roomSettings

    /** True when a session is live and the server offers voice chat that is enabled. */
    val voiceAvailable: Boolean get() = session && capabilities.voice && voice?.enabled == true

    /** Reason when voice is considered off, null otherwise. */
    val voiceDisabledMessage: String? get() = when {
        // A descriptor marked disabled wins even without a live session. A blank or missing
        // message falls back to the generic text.
        voice != null && !voice.enabled -> voice.message?.takeIf { it.isNotBlank() } ?: "voice disabled on this server"
        // The capability flag is consulted only during a session and when no disabled descriptor
        // is present.
        session && capabilities.voiceDisabled -> "voice disabled on this server"
        else -> null
    }
}
