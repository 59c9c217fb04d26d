/*
 * Checks how a client connects: a plain join that warns about missing encryption, a STARTTLS join
 * against a freshly made self-signed certificate, a refused password, falling back to a LAN
 * address, reopening a dropped connection, keeping a partial line in SocketTransport, and hiding
 * secrets in logged lines. Each test starts clients through ClientTest.join. It then asserts on
 * the client's state flows and on the log lines gathered in told.
 */
package com.melderia.syncplay

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConnectTest : ClientTest() {
    @Test
    fun `joins a plain server and says so`() {
        val client = join(Hosts.syncplay, "alice", "plain")
        assertEquals("plain", client.room.value)
        assertEquals(ServerKind.VANILLA, client.yarmiplay.value.serverKind)
        // A plain socket must be reported to the user as unencrypted, while the STARTTLS test
        // asserts that no such line appears.
        assertTrue(told.any { "not encrypted" in it })
        assertTrue(told.any { it == "alice: Joined room plain as alice (server 1.6.9)" })
    }

    @Test
    fun `joins over STARTTLS with a certificate it trusts`() {
        val dir = Files.createTempDirectory("tls").toFile()
        // openssl writes a self-signed RSA key and certificate for localhost, valid two days, with
        // localhost also in the subject alternative names. A non-zero exit status fails the test
        // at the next line.
        val made = ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
            "-keyout", "privkey.pem", "-out", "cert.pem", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost")
            .directory(dir).redirectErrorStream(true).start().waitFor()
        assertEquals(0, made)
        // The server is given the whole directory, so the certificate is also placed there as
        // chain.pem, next to privkey.pem and cert.pem.
        File(dir, "cert.pem").copyTo(File(dir, "chain.pem"))
        val port = Hosts.start("syncplay-server", "--tls", dir.path)
        // The trust store holds only this certificate, so this context's handshake succeeds only
        // if the server presents it.
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("server", File(dir, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
        val client = join(port, "tina", "secure",
            transportFactory = { host, p, name -> SocketTransport(host, p, sslSocketFactory = context.socketFactory, tlsName = name) })
        assertTrue(client.transport!!.isTls)
        assertTrue(told.none { "not encrypted" in it })
    }

    @Test
    fun `a wrong server password is reported and does not connect`() {
        val port = Hosts.start("syncplay-server", "--password", "right")
        // autoReconnect is off, so one refusal ends the attempt. connect = false is needed because
        // join would otherwise wait for a connection that never comes.
        val client = join(port, "mallory", "r", config = SyncplayConfig("localhost", port, "mallory", "r", password = "wrong", autoReconnect = false), connect = false)
        eventually("the refusal is told") { told.any { "Could not connect" in it && "Wrong password" in it } }
        assertFalse(client.connected.value)
        // Neither the password nor its MD5 hex form may appear in any logged line.
        assertTrue(told.none { md5Hex("wrong") in it })
        // The right password then connects, which shows the refusal came from the password alone.
        join(port, "bob", "r", config = SyncplayConfig("localhost", port, "bob", "r", password = "right"))
    }

    @Test
    fun `a LAN address wins when the public host can't be reached`() {
        val port = Hosts.syncplay
        // Names under .invalid never resolve, so only the listed LAN address can serve this join.
        val client = join(port, "carol", "lan", config = SyncplayConfig("unreachable.invalid", port, "carol", "lan", lanAddresses = listOf("localhost")))
        assertEquals("lan", client.room.value)
    }

    @Test
    fun `a lost connection is reopened and the file sent again`() {
        var last: Transport? = null
        val rita = join(Hosts.syncplay, "rita", "again", transportFactory = { host, port, name -> SocketTransport(host, port, tlsName = name).also { last = it } })
        val sid = join(Hosts.syncplay, "sid", "again")
        rita.sendFile(FileInfo("show.mkv", 1200.0, 42))
        eventually("sid sees rita's file") { sid.user("rita")?.file?.name == "show.mkv" }
        // Closing the transport that the factory built last cuts the connection without stopping
        // the client. The client must notice, reconnect and send its file again.
        last!!.close()
        eventually("rita is disconnected") { !rita.connected.value && sid.user("rita") == null }
        eventually("rita is back with her file") { rita.connected.value && sid.user("rita")?.file?.name == "show.mkv" }
    }

    @Test
    fun `a bounded read that times out mid-line keeps the line for the next read`() = runBlocking {
        ServerSocket(0).use { server ->
            val transport = SocketTransport("localhost", server.localPort)
            transport.connect()
            server.accept().use { peer ->
                peer.getOutputStream().write("{\"Hello\":".toByteArray())
                assertNull(transport.readLine(300))
                peer.getOutputStream().write("{}}\r\n".toByteArray())
                assertEquals("{\"Hello\":{}}", transport.readLine(5_000))
            }
            transport.close()
        }
    }

    @Test
    fun `redact hides secrets in logged lines`() {
        // The values of password, token and key are replaced by *** at any nesting depth, while
        // other fields such as username stay as they are.
        assertEquals("""{"Hello":{"username":"a","password":"***"},"x":{"token":"***","key":"***"}}""",
            SyncplayClient.redact("""{"Hello":{"username":"a","password":"abc"},"x":{"token":"t1","key":"k"}}"""))
    }
}
