package com.melderia.syncplay

import java.net.URI

/**
 * Session credentials for a server. toString leaves out the token.
 */
class YarmiplaySession(val token: String, val protocol: Int, val baseUrl: String, val resolveTo: String? = null) {
    /**
     * Empty when baseUrl fails to parse or has no host. IPv6 brackets are stripped, so "[::1]"
     * becomes "::1".
     */
    val host: String get() = runCatching { URI(baseUrl).host }.getOrNull().orEmpty().removePrefix("[").removeSuffix("]")
    val authorization: String get() = "Bearer $token"
    override fun toString(): String = "YarmiplaySession(protocol=$protocol, baseUrl=$baseUrl, token=…)"
}
