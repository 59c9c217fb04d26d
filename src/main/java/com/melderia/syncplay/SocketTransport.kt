package com.melderia.syncplay

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Syncplay server link over TCP. Control lines are CRLF-terminated JSON; the same socket
 * carries binary voice packets as 0x1e-prefixed frames, so reads are byte-synchronized
 * across the two kinds.
 */
class SocketTransport(
    private val host: String,
    private val port: Int,
    private val connectTimeoutMs: Int = 10_000,
    // Defaults to the platform factory; the server certificate is verified against [tlsName].
    private val sslSocketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
    private val tlsName: String = host,
) : Transport {

    @Volatile
    private var socket: Socket? = null
    private var input: PeekableInputStream? = null
    private var output: OutputStream? = null
    private val writeLock = Mutex()

    override var isTls = false
        private set

    /**
     * Absolute nanoTime deadline of the current bounded read, or 0 when reads are unbounded.
     * It is enforced through per-read [Socket.soTimeout] adjustments, because cancelling the
     * coroutine does not unblock a thread in `InputStream.read()`. A timed-out reader leaves
     * the stream positioned for the next call.
     */
    @Volatile
    private var readDeadline = 0L

    /**
     * Enforces the absolute read deadline on every platform read.
     */
    private inner class DeadlineInputStream(
        private val s: Socket,
        private val raw: InputStream,
    ) : InputStream() {
        private fun bound() {
            val deadline = readDeadline
            if (deadline != 0L) {
                // Truncates to whole milliseconds. With 0.9 ms left this gives 0, which must
                // throw, because soTimeout 0 would mean wait forever.
                val leftMs = (deadline - System.nanoTime()) / 1_000_000L
                if (leftMs <= 0) throw SocketTimeoutException("Read timed out")
                // soTimeout takes an Int, so a long remaining budget is capped rather than
                // overflowing.
                s.soTimeout = leftMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
        }
        override fun read(): Int { bound(); return raw.read() }
        override fun read(b: ByteArray, off: Int, len: Int): Int { bound(); return raw.read(b, off, len) }
        override fun available(): Int = raw.available()
        override fun close() = raw.close()
    }

    /**
     * Drops an IPv6 scope suffix, so "fe80::1%eth0" becomes "fe80::1".
     */
    override val remoteAddress: String?
        get() = socket?.inetAddress?.hostAddress?.substringBefore('%')

    /**
     * Resolves all addresses, alternates the families starting with the resolver's first one,
     * and tries them in sequence with a slice of [connectTimeoutMs] each (at least 3 s, or the
     * whole timeout if that is shorter), so one dead family degrades to a short delay instead
     * of a hard failure.
     */
    override suspend fun connect(): Unit = withContext(Dispatchers.IO) {
        // Brackets around an IPv6 literal such as "[::1]" are stripped before resolving.
        val addresses = InetAddress.getAllByName(host.removePrefix("[").removeSuffix("]"))
            .toList()
            .interleaved()
        var lastError: IOException? = null
        // getAllByName throws instead of returning no addresses, so the divisor is at least 1. For
        // example, 10 000 ms over 4 addresses gives 2 500, raised to 3 000; 2 000 ms over 4 gives
        // 500, raised to 2 000. The total can therefore exceed connectTimeoutMs.
        val perAttempt = (connectTimeoutMs / addresses.size).coerceAtLeast(minOf(connectTimeoutMs, 3_000))
        for (address in addresses) {
            val attempt = Socket()
            try {
                attempt.tcpNoDelay = true
                attempt.keepAlive = true
                attempt.connect(InetSocketAddress(address, port), perAttempt)
                attach(attempt)
                return@withContext
            } catch (e: IOException) {
                runCatching { attempt.close() }
                // Earlier failures ride along as suppressed exceptions, so the final error records
                // every address tried.
                e.apply { lastError?.let { addSuppressed(it) } }
                lastError = e
            }
        }
        throw lastError ?: IOException("No address for $host")
    }

    /** Alternate IPv6 and IPv4 attempts instead of exhausting the OS resolver's order. */
    private fun List<InetAddress>.interleaved(): List<InetAddress> {
        val preference = firstOrNull() is Inet6Address
        val (preferred, other) = partition { (it is Inet6Address) == preference }
        // For example, [v6a, v6b, v4a] becomes [v6a, v4a, v6b].
        return List(maxOf(preferred.size, other.size)) {
            listOfNotNull(preferred.getOrNull(it), other.getOrNull(it))
        }.flatten()
    }

    /**
     * Adopts [s] as the live socket; reads go through the deadline layer.
     */
    private fun attach(s: Socket) {
        socket = s
        input = PeekableInputStream(DeadlineInputStream(s, s.getInputStream()))
        output = s.getOutputStream()
    }

    override suspend fun readLine(timeoutMs: Long): String? {
        // Bounded socket read + byte-level reader: on timeout the stream stays positioned
        // for the next call.
        val s = socket ?: return null
        val input = input ?: return null
        val previous = runCatching { s.soTimeout }.getOrDefault(0)
        readDeadline = System.nanoTime() + timeoutMs * 1_000_000L
        // What a timed-out read consumed is put back, so the next call starts at the same item.
        input.mark(SYNCPLAY_MAX_LINE * 4)
        return try {
            withTimeoutOrNull(timeoutMs) { readLine() }
        } catch (_: SocketTimeoutException) {
            null
        } finally {
            readDeadline = 0L
            // Restore the socket's previous timeout (0 = infinite).
            runCatching { s.soTimeout = previous }
        }.also { if (it == null) input.reset() }
    }

    override suspend fun readLine(): String? {
        while (true) {
            when (val item = readInbound() ?: return null) {
                is SyncplayInbound.Line -> return item.text
                // Voice frames are skipped when only control lines are wanted.
                is SyncplayInbound.VoicePacket -> Unit
            }
        }
    }

    override suspend fun readInbound(): SyncplayInbound? = withContext(Dispatchers.IO) {
        val input = input ?: return@withContext null
        while (true) {
            // A brace or a whitespace byte starts a control line and is passed on to readJsonLine.
            // Any other byte except the voice marker breaks framing.
            when (val marker = input.read()) {
                -1 -> return@withContext null
                '{'.code, ' '.code, '\n'.code, '\r'.code, '\t'.code -> {
                    val line = readJsonLine(input, marker) ?: return@withContext null
                    // Empty results are skipped and reading continues.
                    if (line.isNotEmpty()) {
                        if (line.length > SYNCPLAY_MAX_LINE) throw IOException("Syncplay line too long")
                        return@withContext SyncplayInbound.Line(line)
                    }
                }
                VOICE_MUX_MARKER -> {
                    val high = readByteOrNull(input) ?: return@withContext null
                    val low = readByteOrNull(input) ?: return@withContext null
                    // The length is big-endian over two bytes: 0x01, 0x2c gives 300.
                    val length = (high shl 8) or low
                    if (length !in VOICE_MUX_MIN_PACKET..VOICE_MUX_MAX_PACKET) throw IOException("Invalid Syncplay voice frame length $length")
                    val packet = ByteArray(length)
                    readFully(input, packet)
                    return@withContext SyncplayInbound.VoicePacket(packet)
                }
                else -> throw IOException("Unexpected Syncplay byte 0x${marker.toString(16)}")
            }
        }
        // The loop leaves only by return or throw; this line only gives the block its type.
        error("unreachable")
    }

    /**
     * The shared writeLock keeps a line and a voice frame from interleaving their bytes. It also
     * keeps writes out while startTls swaps the streams.
     */
    override suspend fun writeLine(line: String): Unit = writeLock.withLock {
        withContext(Dispatchers.IO) {
            val output = output ?: error("Not connected")
            output.write(line.toByteArray(Charsets.UTF_8))
            output.write(CRLF)
            output.flush()
        }
    }

    override suspend fun writeVoicePacket(packet: ByteArray) = writeLock.withLock {
        withContext(Dispatchers.IO) {
            val output = output ?: error("Not connected")
            if (packet.size !in VOICE_MUX_MIN_PACKET..VOICE_MUX_MAX_PACKET) throw IOException("Voice packet size ${packet.size} out of range")
            output.write(VOICE_MUX_MARKER)
            // This high-then-low order matches the way readInbound decodes the length.
            output.write((packet.size ushr 8) and 0xff)
            output.write(packet.size and 0xff)
            output.write(packet)
            output.flush()
        }
    }

    override suspend fun startTls(): Unit = writeLock.withLock {
        withContext(Dispatchers.IO) {
            val plain = socket ?: error("Not connected")
            // Nothing may arrive from the server before our handshake is answered:
            // buffered leftovers (the classic STARTTLS injection window) are rejected
            // rather than trusted or silently discarded.
            if ((input?.buffered ?: 0) > 0) {
                throw SSLException("Unexpected data from the server before the TLS handshake")
            }
            // With autoClose set to true, closing the TLS socket also closes the plain socket
            // beneath it.
            val tls = sslSocketFactory.createSocket(plain, tlsName, port, true) as SSLSocket
            // "HTTPS" identification makes the handshake check the certificate against tlsName.
            tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            tls.useClientMode = true
            tls.startHandshake()
            // From here on, all reads and writes go through the TLS streams.
            attach(tls)
            isTls = true
        }
    }

    /**
     * After close, reads return null and writes fail with "Not connected".
     */
    override fun close() {
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    private companion object {
        val CRLF = byteArrayOf(13, 10)

        fun readByteOrNull(inp: InputStream): Int? = inp.read().takeIf { it >= 0 }

        fun readFully(inp: InputStream, dest: ByteArray) {
            var offset = 0
            while (offset < dest.size) {
                val read = inp.read(dest, offset, dest.size - offset)
                // An end of stream inside a frame throws, while an end of stream before the marker
                // or length returns null.
                if (read < 0) throw EOFException("Unexpected end of Syncplay stream")
                offset += read
            }
        }
    }
}
