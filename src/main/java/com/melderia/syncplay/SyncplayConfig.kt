package com.melderia.syncplay

/**
 * Connection parameters for a Syncplay server.
 */
data class SyncplayConfig(
    val host: String,
    val port: Int = 8999,
    val username: String,
    val room: String,
    val password: String? = null,
    val useTls: Boolean = true,
    val autoReconnect: Boolean = true,
    /** Optional device authentication. */
    val deviceAuth: DeviceAuth? = null,
    /** Client version string. */
    val appVersion: String = "",
    /** Ask the room for access. */
    val requestAccess: Boolean = true,
    /** Name to verify the certificate against instead of [host]. */
    val tlsName: String? = null,
    /** Alternative LAN addresses of the server. */
    val lanAddresses: List<String> = emptyList(),
    /** Previously stored server identity. */
    val knownServerId: String? = null,
) {
    /** What the TLS layer verifies the certificate against. */
    val verifyAs: String get() = tlsName ?: host.trim()
}
