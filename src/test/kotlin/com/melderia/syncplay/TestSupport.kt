/*
 * Shared test scaffolding. Hosts starts server processes on free ports, eventually polls a
 * condition, and ClientTest builds SyncplayClient instances that log into one queue and stops them
 * after each test. Tests reach the servers through Hosts, whose lazy properties start each default
 * server at most once per JVM.
 */
package com.melderia.syncplay

import com.melderia.syncplay.example.ClockPlayer
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.AfterTest

/** The hosts the tests talk to, started once on free loopback ports and ended with the JVM. */
object Hosts {
    private val processes = mutableListOf<Process>()

    init {
        // Server processes would otherwise outlive the test run, so they are killed when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(Thread { processes.forEach { it.destroyForcibly() } })
    }

    /**
     * Binds port 0 so the OS picks a free port, then releases it for the server to take.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Synchronized because the lazy servers and direct calls can all start processes, and
     * processes is a plain list.
     */
    @Synchronized
    fun start(vararg command: String): Int {
        val port = freePort()
        File("target").mkdirs()
        // Each server's output goes to target/server-<port>.log.
        processes += ProcessBuilder(*command, "--port", "$port").redirectErrorStream(true)
            .redirectOutput(File("target/server-$port.log")).start()
        // Polls up to 150 times at 100 ms intervals, about 15 seconds, until a TCP connection to
        // the port succeeds.
        repeat(150) {
            if (runCatching { Socket("localhost", port).close() }.isSuccess) return port
            Thread.sleep(100)
        }
        error("${command.toList()} did not start")
    }

    val syncplay by lazy { start("syncplay-server") }
    val yarmiplay by lazy { start("/usr/bin/python3", "stubs/yarmiplay-server") }
}

fun eventually(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The condition is always checked at least once. After the timeout (10 seconds by default) it
    // fails with the description, and until then it polls every 50 ms.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting until $what" }
        Thread.sleep(50)
    }
}

/** Starts clients the way an app does and stops them after each test; what they tell goes to [told]. */
open class ClientTest {
    private val clients = mutableListOf<SyncplayClient>()
    /**
     * A concurrent queue, because client loggers add lines from their own threads while tests read
     * them.
     */
    val told = ConcurrentLinkedQueue<String>()

    fun join(
        port: Int, username: String, room: String,
        settings: SyncSettings = SyncSettings(),
        player: PlayerAdapter = ClockPlayer(),
        config: SyncplayConfig = SyncplayConfig("localhost", port, username, room),
        transportFactory: ((String, Int, String) -> Transport)? = null,
        savedOperatorPassword: (String) -> String? = { null },
        connect: Boolean = true,
    ): SyncplayClient {
        // Each line is prefixed with the username so tests can tell clients apart within one
        // queue.
        val logger = { line: String -> told += "$username: $line" }
        // Without a factory, the client builds its own default transport.
        val client = if (transportFactory == null) SyncplayClient(config, player, settings, savedOperatorPassword = savedOperatorPassword, logger = logger)
        else SyncplayClient(config, player, settings, transportFactory, savedOperatorPassword, logger)
        clients += client
        client.start()
        // A client counts as joined once it is connected and has logged a received State message,
        // which is a line starting with <<.
        if (connect) eventually("$username is connected and has the room's state") {
            client.connected.value && told.any { it.startsWith("$username: << {\"State\"") }
        }
        return client
    }

    fun SyncplayClient.user(name: String) = users.value.firstOrNull { it.name == name }

    @AfterTest
    fun stopClients() = clients.forEach { it.stop() }
}
