/*
 * Checks the Yarmiplay extensions against a stub server run with Python: server info and session,
 * shared room settings, file relay offers and upload requests, voice chat over the mux channel,
 * operators setting others ready, and finding a known server on the LAN. The first test also runs
 * the same calls against the vanilla server to show they send nothing there and report VANILLA.
 * Tests wait on the client's yarmiplay state flow before using a feature it reports.
 */
package com.melderia.syncplay

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class YarmiplayTest : ClientTest() {
    private val port get() = Hosts.yarmiplay

    @Test
    fun `a Yarmiplay server gives its info and a session, a vanilla one gives VANILLA and no voice`() {
        val yuri = join(port, "yuri", "info")
        eventually("the session is granted") { yuri.yarmiplay.value.session }
        val info = yuri.yarmiplay.value
        assertEquals(ServerKind.YARMIPLAY, info.serverKind)
        // The stub reports every feature, with voice carried over the Syncplay connection itself
        // (usesSyncplayMux).
        assertTrue(info.relayActive && info.roomSettingsShared && info.voiceAvailable && info.voice!!.usesSyncplayMux)
        assertTrue(yuri.session!!.baseUrl.startsWith("https://"))
        val vera = join(Hosts.syncplay, "vera", "info")
        assertEquals(ServerKind.VANILLA, vera.yarmiplay.value.serverKind)
        // On a vanilla server these calls send nothing on the wire, and voice closes with VANILLA.
        vera.joinVoice()
        vera.setRoomAutoSkip(true)
        vera.leaveVoice()
        assertEquals(VoiceClosedReason.VANILLA, vera.voiceClosed.value)
        // The pause gives any stray message time to be sent and logged before the check that none
        // was.
        Thread.sleep(500)
        assertTrue(vera.connected.value && told.none { it.startsWith("vera: >> {\"Yarmiplay\"") })
        // A separate stub is started with voice off, so joining voice closes with DISABLED and
        // tells the user.
        val quiet = join(Hosts.start("/usr/bin/python3", "stubs/yarmiplay-server", "--voice", "off"), "quinn", "info")
        eventually("the session is granted") { quiet.yarmiplay.value.session }
        quiet.joinVoice()
        assertEquals(VoiceClosedReason.DISABLED, quiet.voiceClosed.value)
        assertTrue(told.contains("quinn: voice chat is off on this server"))
    }

    @Test
    fun `auto-skip set by one reaches the other`() {
        val ada = join(port, "ada", "skip")
        val bo = join(port, "bo", "skip")
        eventually("room settings are shared") { ada.yarmiplay.value.roomSettingsShared }
        ada.setRoomAutoSkip(true)
        eventually("bo sees it") { bo.yarmiplay.value.roomSettings == RoomSettings(true, "ada") }
    }

    @Test
    fun `an offer is relayed, its upload is requested, and a failure drops the source`() = runBlocking {
        val olly = join(port, "olly", "relay")
        val pia = join(port, "pia", "relay")
        eventually("relay is active") { olly.yarmiplay.value.relayActive }
        // UNDISPATCHED runs the block until first() suspends, so the collector is already waiting
        // before offer can trigger a request.
        val request = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { olly.uploadRequests.first() } }
        // 3L shl 20 is 3,145,728 bytes, which is three MiB.
        val file = FileInfo("clip.mkv", 60.0, 3L shl 20)
        // Fills each byte with the low 8 bits of its absolute offset. The content depends only on
        // position, so the quick hash can be recomputed the same way.
        val read = { offset: Long, buffer: ByteArray -> buffer.indices.forEach { buffer[it] = (offset + it).toByte() } }
        olly.offer(file, read)
        eventually("both see the file") { listOf(olly, pia).all { it.yarmiplay.value.relayFiles.singleOrNull()?.sources == 1 } }
        // A second offer of the same file is not sent again, since only one offer line is logged
        // at the end.
        olly.offer(file, read)
        val relayed = pia.yarmiplay.value.relayFiles.single()
        // The relayed quick hash must equal QuickHash.of computed over the same size and reader.
        assertEquals(QuickHash.of(file.size, read), relayed.quickHash)
        val upload = request.await()
        // The first request asks for offset 0 and 1 shl 20 = 1,048,576 bytes, one MiB of the
        // three.
        assertEquals(listOf(relayed.id, relayed.quickHash, "0", "${1 shl 20}"), listOf(upload.file, upload.quickHash, "${upload.offset}", "${upload.length}"))
        // Reporting the failure makes the server drop this uploader as a source, so the source
        // count falls to 0.
        olly.reportUploadFailed(upload.id, "disk error")
        eventually("the source is dropped") { pia.yarmiplay.value.relayFiles.single().sources == 0 }
        assertEquals(1, told.count { it.startsWith("olly: >> {\"Yarmiplay\":{\"offer\"") })
    }

    @Test
    fun `two join voice, see each other speak, pass a mux packet, and one leaves`() {
        val (vic, wes) = listOf("vic", "wes").map { join(port, it, "voice") }
        eventually("voice is available") { vic.yarmiplay.value.voiceAvailable && wes.yarmiplay.value.voiceAvailable }
        vic.joinVoice()
        wes.joinVoice()
        // Each peer list includes the user itself, so two peers means both have joined. The media
        // is non-null only once voice is set up on each side.
        eventually("both are in voice") { wes.voicePeers.value.size == 2 && vic.voiceMedia.value != null && wes.voiceMedia.value != null }
        val media = vic.voiceMedia.value!!
        assertTrue(media.syncplayMediaOnly && media.key.isNotEmpty())
        vic.sendVoiceActivity(true)
        eventually("wes sees vic speak") { wes.voicePeers.value.any { it.username == "vic" && it.speaking } }
        var heard: ByteArray? = null
        // Packets sent on one client's mux arrive here on the other client's mux.
        wes.voiceMux.setOnPacket { heard = it }
        val packet = ByteArray(80) { it.toByte() }
        // The 80 bytes 0..79 go through the Syncplay connection and must arrive unchanged.
        media.syncplayMux!!.send(packet)
        eventually("wes hears the packet") { heard != null }
        assertContentEquals(packet, heard)
        vic.leaveVoice()
        eventually("vic has left") { vic.voiceClosed.value == VoiceClosedReason.LEFT && wes.voicePeers.value.map { it.username } == listOf("wes") }
        // The media key must never appear in any logged line.
        assertTrue(told.none { media.key in it })
    }

    @Test
    fun `a room operator sets another user ready`() {
        val op = join(port, "op", "crew-start")
        op.createManagedRoom("crew")
        eventually("op runs the room") { op.user("op")?.isController == true }
        // op.room.value is the actual name the managed room got, not the plain name crew.
        val guest = join(port, "guest", op.room.value)
        op.setOthersReady("guest", true)
        eventually("guest is ready") { guest.user("guest")?.isReady == true }
    }

    @Test
    fun `a known server found on the LAN is dialled when the public host can't be reached`() {
        // The server id learned while connected is what LAN discovery must match later.
        val id = join(port, "scout", "lan").yarmiplay.value.serverId!!
        // Replaces the scanner with one that sends the discovery request to each given port on
        // loopback. It then parses the first answer, waiting at most 2 seconds.
        SyncplayDiscovery.scanner = { ports ->
            DatagramSocket().use { socket ->
                socket.soTimeout = 2_000
                ports.forEach { socket.send(DatagramPacket(SyncplayDiscovery.request, SyncplayDiscovery.request.size, InetAddress.getLoopbackAddress(), it)) }
                val answer = DatagramPacket(ByteArray(2048), 2048).also { socket.receive(it) }
                listOfNotNull(SyncplayDiscovery.parseReply(String(answer.data, 0, answer.length), "localhost"))
            }
        }
        try {
            val found = runBlocking { SyncplayDiscovery.discover(setOf(port)) }
            assertEquals(listOf(LanServer(id, "stand-in", port, null, "localhost")), found)
            // A different host and server id match nothing.
            assertEquals(emptyList(), SyncplayDiscovery.matching(found, "other.example", "other-id"))
            // With knownServerId set and the public host unreachable, the client dials the LAN
            // server it found.
            join(port, "roamer", "lan", config = SyncplayConfig("unreachable.invalid", port, "roamer", "lan", knownServerId = id))
        } finally {
            // The scanner is unset again so later tests do not use this one.
            SyncplayDiscovery.scanner = null
        }
    }
}
