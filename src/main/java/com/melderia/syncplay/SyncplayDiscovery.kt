package com.melderia.syncplay

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * LAN-sökning efter Syncplay-servrar. Ett broadcast-paket
 * `{"yarmiplay":"discover","protocol":1}` skickas via UDP till varje aktivt
 * nätverksinterfaces broadcast-adress (+ global 255.255.255.255) på varje port
 * i [COMMON_PORTS], och svaren samlas in tills tidsgränsen löpt ut. Ett svar
 * ser ut som
 *
 * ```json
 * {"yarmiplay":"server","port":…,"serverId":"…","version":"…","tls":…}
 * ```
 */
object SyncplayDiscovery {
    /** Portar som sökningen broadcastar till. */
    val COMMON_PORTS: Set<Int> = setOf(8999, 8995, 8996, 8997, 8998)

    const val PROTOCOL = 1

    /** Standardväntetid för svar per sökning, i ms. */
    const val TIMEOUT_MS = 1500

    private val json = Json { ignoreUnknownKeys = true }

    /** Broadcast-paketet, `{"yarmiplay":"discover","protocol":1}` som UTF-8. */
    val request: ByteArray =
        buildJsonObject { put("yarmiplay", "discover"); put("protocol", PROTOCOL) }
            .toString().toByteArray()

    /**
     * Testkrok: om satt används dess lista i stället för en riktig UDP-sökning.
     * Returnerar den null, eller är kroken null, görs en riktig sökning.
     */
    @Volatile
    var scanner: (suspend (Set<Int>) -> List<LanServer>?)? = null

    /**
     * Söker servrar på nätverket. Tom lista = ingen svarade.
     */
    suspend fun discover(ports: Set<Int>, timeoutMs: Int = TIMEOUT_MS): List<LanServer> =
        scanner?.invoke(ports) ?: scan(ports, timeoutMs)

    /**
     * Servrarna vars TLS-namn är [name] (trimmat, skiftlägesokänsligt), eller
     * vars serverId är [serverId] när ett sådant är angivet.
     */
    fun matching(servers: List<LanServer>, name: String, serverId: String?): List<LanServer> {
        val wanted = name.trim()
        return servers.filter {
            // A server without TLS yields null here, which never equals the non-null trimmed name,
            // so it can match only by serverId.
            it.tls?.name.equals(wanted, ignoreCase = true) ||
                (!serverId.isNullOrEmpty() && it.serverId == serverId)
        }
    }

    /** Parsar ett svars-paket. Null om det inte ÄR ett giltigt server-svar. */
    fun parseReply(text: String, source: String): LanServer? {
        val o = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        if ((o["yarmiplay"] as? JsonPrimitive)?.contentOrNull != "server") return null
        val port = (o["port"] as? JsonPrimitive)?.intOrNull ?: return null
        if (port !in 1..65535) return null
        val tls = o["tls"]
            ?.takeIf { it !is JsonNull }
            ?.let { ServerTlsFormat.parse(it) }
        return LanServer(
            serverId = (o["serverId"] as? JsonPrimitive)?.contentOrNull ?: "",
            version = (o["version"] as? JsonPrimitive)?.contentOrNull ?: "",
            port = port,
            tls = tls,
            address = source,     // varifrån paketet kom
        )
    }

    private suspend fun scan(ports: Set<Int>, timeoutMs: Int): List<LanServer> = withContext(Dispatchers.IO) {
        val found = LinkedHashMap<String, LanServer>()    // ordning = första svar
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // receive() returns at least every 200 ms, so the deadline is rechecked and the
                // loop can overrun it by up to about that much.
                socket.soTimeout = 200    // korta receive-loopar, kolla klockan däremellan
                for (target in broadcastAddresses()) {
                    for (port in ports) {
                        // A failed send to one address or port is ignored, so the remaining
                        // targets are still tried.
                        runCatching {
                            socket.send(DatagramPacket(request, request.size, target, port))
                        }
                    }
                }
                // The deadline starts after all sends, so total time is send time plus timeoutMs.
                val deadline = System.currentTimeMillis() + timeoutMs
                // Replies longer than 4096 bytes are truncated, fail to parse and are dropped.
                val buf = ByteArray(4096)
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    // Drops an IPv6 zone suffix, e.g. "fe80::1%wlan0" becomes "fe80::1".
                    val source = packet.address.hostAddress.substringBefore('%')
                    val server = parseReply(
                        String(packet.data, 0, packet.length, Charsets.UTF_8), source,
                    ) ?: continue
                    found.putIfAbsent(server.serverId.ifEmpty { "$source:${server.port}" }, server)
                }
            }
        } catch (_: Throwable) {
            // Socket-fel = "inga servrar", inte en krasch.
        }
        found.values.toList()
    }

    /** Den globala 255.255.255.255 först, sen varje aktivt icke-loopback-interfaces IPv4-broadcast. */
    internal fun broadcastAddresses(): List<InetAddress> {
        // A linked set keeps insertion order and drops an interface broadcast equal to the global
        // one.
        val result = linkedSetOf<InetAddress>(InetAddress.getByName("255.255.255.255"))
        // If interface enumeration fails, the global broadcast address is still returned.
        runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .filter { it.address is Inet4Address }
                .mapNotNull { it.broadcast }
                .forEach { result.add(it) }
        }
        return result.toList()
    }
}
