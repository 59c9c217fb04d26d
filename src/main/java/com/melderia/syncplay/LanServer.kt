package com.melderia.syncplay

/** A server found on the local network. */
data class LanServer(
    val serverId: String,
    val version: String,
    val port: Int,
    /** Present when the server runs TLS; carries the name to dial. */
    val tls: ServerTls?,
    /** Plain address, used when no TLS name is known. */
    val address: String
) {
    /** What the client should actually dial: the TLS name if any, else the address. */
    val host: String get() = tls?.name ?: address
}
