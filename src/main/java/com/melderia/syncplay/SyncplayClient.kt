/*
 * Keeps a local player in step with a Syncplay room and publishes what it learns as flows.
 * connectionLoop builds routes and lets firstOpen race them. open performs the TLS request and
 * Hello and saves the Hello-phase lines on the route; runSession replays them through handle, then
 * dispatches each inbound line or voice packet until the transport ends. Outgoing JSON goes
 * through send into an unbounded channel that a writer coroutine drains, and it is dropped while
 * no session exists. Room playstates arrive through onState and applyGlobal, the person's own
 * changes leave through tick and sendState, and both share the global, seen and ignoring fields.
 */
package com.melderia.syncplay

import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The Syncplay client: connects to the server, joins the room and keeps [player] in step with it.
 * State is published as flows; messages for the person go to [logger].
 */
class SyncplayClient(
    val config: SyncplayConfig,
    val player: PlayerAdapter,
    val settings: SyncSettings = SyncSettings(),
    internal val transportFactory: (host: String, port: Int, tlsName: String) -> Transport =
        { host, port, tlsName -> SocketTransport(host, port, tlsName = tlsName) },
    private val savedOperatorPassword: (String) -> String? = SyncplayClientSavedOperatorPasswordClosure,
    private val logger: (String) -> Unit = {},
) {
    /** One way to reach the server; home routes are on the local network. */
    class Route(val dial: String, val port: Int, val verifyAs: String, val atHome: Boolean, val delayMs: Long) {
        /**
         * Read by connectionLoop, which logs the distinct messages of every route when none of
         * them opens.
         */
        @Volatile var error: Exception? = null
        /** What the server sent up to and including its Hello answer. */
        internal val lines = mutableListOf<JsonObject>()
        /**
         * Used in log lines, so a route shows as host:port.
         */
        override fun toString() = "$dial:$port"
    }

    // A parallelism of one means the scope's coroutines never run at the same time; SupervisorJob
    // keeps one failed child, such as a losing route attempt, from cancelling the rest.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    // Non-null only during runSession; tick does nothing while it is null.
    @Volatile internal var transport: Transport? = null
    // Null between sessions, so send quietly drops anything built then.
    @Volatile private var outgoing: Channel<String>? = null
    @Volatile private var onVoicePacket: ((ByteArray) -> Unit)? = null
    // The name the server gave back in Hello, which can differ from config.username; it is
    // compared with setBy and with user names to recognise ourselves.
    private var username = config.username
    // Port of the route that won, handed to voice media when voice rides this connection.
    private var sessionPort = config.port
    // Kept so onHello can announce the same file again after a reconnect.
    @Volatile private var file: FileInfo? = null
    // Every known user on the server, keyed by name and across all rooms; publishUsers filters it
    // down to the current room.
    private val allUsers = LinkedHashMap<String, RoomUser>()
    // The room whose playlist has arrived since the latest switchRoom, or null until then;
    // playInRoom waits for it to match.
    private val playlistRoom = MutableStateFlow<String?>(null)

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()
    private val _room = MutableStateFlow(config.room)
    val room: StateFlow<String> = _room.asStateFlow()
    private val _users = MutableStateFlow<List<RoomUser>>(emptyList())
    val users: StateFlow<List<RoomUser>> = _users.asStateFlow()
    private val _playlist = MutableStateFlow<List<String>>(emptyList())
    val playlist: StateFlow<List<String>> = _playlist.asStateFlow()
    private val _playlistIndex = MutableStateFlow<Int?>(null)
    val playlistIndex: StateFlow<Int?> = _playlistIndex.asStateFlow()
    private val _yarmiplay = MutableStateFlow(YarmiplayInfo())
    val yarmiplay: StateFlow<YarmiplayInfo> = _yarmiplay.asStateFlow()
    private val _voicePeers = MutableStateFlow<List<VoicePeer>>(emptyList())
    val voicePeers: StateFlow<List<VoicePeer>> = _voicePeers.asStateFlow()
    private val _voiceMedia = MutableStateFlow<VoiceMediaParams?>(null)
    val voiceMedia: StateFlow<VoiceMediaParams?> = _voiceMedia.asStateFlow()
    private val _voiceClosed = MutableStateFlow<VoiceClosedReason?>(null)
    val voiceClosed: StateFlow<VoiceClosedReason?> = _voiceClosed.asStateFlow()
    @Volatile var session: YarmiplaySession? = null
        private set
    // With no collector, tryEmit drops the request; with a slow collector, up to 64 requests wait
    // in the buffer and any further ones are lost.
    private val _uploadRequests = MutableSharedFlow<UploadRequest>(extraBufferCapacity = 64)
    val uploadRequests: SharedFlow<UploadRequest> = _uploadRequests.asSharedFlow()

    /** Voice packets over the Syncplay connection itself (0x1e frames). */
    val voiceMux: SyncplayVoiceMux = object : SyncplayVoiceMux {
        override fun setOnPacket(handler: ((ByteArray) -> Unit)?) { onVoicePacket = handler }
        override fun send(packet: ByteArray) {
            // Launched on the client's scope, so the packet is handled there rather than on the
            // caller's thread.
            scope.launch(block = SyncplayClientVoiceMuxSendClosure1x1(this@SyncplayClient, packet))
        }
    }

    // Playback sync state (Syncplay's rules); times are in seconds.
    private var globalPosition = 0.0
    // The room's playstate as last received; globalUpdate records when it was applied.
    private var globalPaused = true
    // now() when a room playstate was last applied; 0.0 means none yet this session, which makes
    // applyGlobal seek on the next one and keeps tick idle.
    private var globalUpdate = 0.0
    // What the player was last seen or made to do; tick treats only departures from both this and
    // the room state as the person's own action.
    private var seenPosition = 0.0
    private var seenPaused = true
    private var seenAt = 0.0
    // True while the player runs at SLOWDOWN_RATE, so the slowdown is applied once and reverted
    // once.
    private var speedChanged = false
    // Counts our own pause or seek changes that the server has not yet acknowledged; while it is
    // above zero, incoming room playstates are not applied.
    private var clientIgnoring = 0
    // The server's counter, echoed back in the next State and then reset to 0.
    private var serverIgnoring = 0
    private var rtt = 0.0
    // Smoothed round trip in seconds; 0.0 means no sample yet.
    private var averageRtt = 0.0
    // Seconds added to a playing room position to cover the time the state spent travelling.
    private var forwardDelay = 0.0

    // Both coroutines run on scope; once stop has cancelled it, new launches on it never run, so
    // an instance is not restarted.
    fun start() {
        scope.launch(block = SyncplayClientStartClosure1x1(this))
        scope.launch(block = SyncplayClientStartClosure1x2(this))
    }

    fun stop() {
        // The scope is cancelled before the transport is closed, and connected drops at once
        // instead of waiting for runSession's cleanup.
        scope.cancel()
        transport?.close()
        _connected.value = false
    }

    internal fun log(message: String) = logger(message)

    // Runs until cancelled or, without autoReconnect, after a single attempt, whether or not it
    // connected.
    internal suspend fun connectionLoop() {
        while (true) {
            // Routes are rebuilt on each pass, so discovery runs again and each Route starts with
            // empty lines and no error.
            val routes = routes()
            val won = firstOpen(routes)
            if (won == null) {
                log("Could not connect to ${config.host}:${config.port}: " +
                    routes.mapNotNull { it.error?.message }.distinct().joinToString("; "))
            } else {
                val error = runCatching { runSession(won.first, won.second) }.exceptionOrNull()
                // Cancellation from stop is rethrown so the loop ends; every other failure is only
                // logged.
                if (error is CancellationException) throw error
                log("Disconnected from the server" + (error?.message?.let { ": $it" } ?: ""))
            }
            if (!config.autoReconnect) return
            delay(RECONNECT_DELAY_MS)
        }
    }

    private suspend fun routes(): List<Route> {
        val verifyAs = config.verifyAs
        // LAN discovery only runs when a server id is known; it probes the common ports plus the
        // configured one.
        val found = config.knownServerId?.let { id ->
            SyncplayDiscovery.matching(SyncplayDiscovery.discover(SyncplayDiscovery.COMMON_PORTS + config.port), verifyAs, id)
        }.orEmpty()
        val home = config.lanAddresses.map { Route(it, config.port, verifyAs, true, 0) } +
            found.map { Route(it.host, it.port, verifyAs, true, 0) }
        // The direct route comes last and waits HEAD_START_MS only when there are home routes:
        // with two LAN addresses it dials after 500 ms, with none it dials at once.
        return home + Route(config.host.trim(), config.port, verifyAs, false, if (home.isEmpty()) 0 else HEAD_START_MS)
    }

    /** Tries all routes at once (each after its delay); the first to open wins, the others are closed. */
    internal suspend fun firstOpen(routes: List<Route>): Pair<Route, Transport>? {
        // The attempts receive result, opened and left, which starts at routes.size; a null result
        // is handled by the caller as no route opening.
        val result = CompletableDeferred<Pair<Route, Transport>?>()
        val opened = Collections.synchronizedList(mutableListOf<Transport>())
        val left = AtomicInteger(routes.size)
        val attempts = routes.map {
            scope.launch(block = SyncplayClientFirstOpenAttemptsClosure1x1(it, result, this, opened, left))
        }
        val won = result.await()
        // Losing attempts are cancelled, and every transport in opened except the winner's is
        // closed; the list lock is held while iterating it.
        attempts.forEach { it.cancel() }
        synchronized(opened) { opened.filter { it !== won?.second }.forEach { it.close() } }
        return won
    }

    /** Connects, asks for TLS when configured, and says Hello; fails with the server's Error. */
    internal suspend fun open(route: Route, transport: Transport) {
        // Order matters: the TLS request and upgrade come before Hello, so when the server accepts
        // TLS, Hello travels over the upgraded stream.
        transport.connect()
        if (config.useTls) {
            transport.writeLine(TLS_REQUEST)
            val answer = answerTo(transport, "TLS", route)
            // Only the string "true" starts TLS; any other answer continues unencrypted with a
            // warning rather than failing.
            if ((answer["TLS"] as? JsonObject)?.str("startTLS") == "true") transport.startTls()
            else log("$route does not offer TLS: the connection is not encrypted")
        }
        transport.writeLine(hello())
        answerTo(transport, "Hello", route)
    }

    // Reads until a message holding key arrives; unparsable lines are skipped, and an Error object
    // fails the handshake with its message. The timeout applies per line, so a server sending
    // other lines can keep it waiting longer.
    private suspend fun answerTo(transport: Transport, key: String, route: Route): JsonObject {
        while (true) {
            val line = transport.readLine(HANDSHAKE_TIMEOUT_MS) ?: throw IOException("No answer from the server")
            log("<< ${redact(line)}")
            val message = parse(line) ?: continue
            (message["Error"] as? JsonObject)?.let { throw IOException(it.str("message") ?: "Error") }
            // Hello-phase messages are kept on the route for runSession to replay; the TLS
            // exchange is not kept.
            if (key == "Hello") route.lines += message
            if (key in message) return message
        }
    }

    // Built at each connect, so after a reconnect it asks for room.value, the room last joined or
    // switched to, not config.room.
    private fun hello() = buildJsonObject {
        putJsonObject("Hello") {
            put("username", config.username)
            // Omitted when the password is null or empty; otherwise only the md5Hex form is sent.
            config.password?.takeIf { it.isNotEmpty() }?.let { put("password", md5Hex(it)) }
            putJsonObject("room") { put("name", room.value) }
            put("version", "1.2.255")
            put("realversion", config.appVersion.ifEmpty { "1.7.0" })
            putJsonObject("features") {
                // Shared playlists are advertised only when enabled; the remaining features are
                // always claimed.
                put("sharedPlaylists", settings.sharedPlaylists)
                put("readiness", true)
                put("managedRooms", true)
                put("yarmiplay", 1)
            }
        }
    }.toString()

    // The writer is launched before outgoing is set, and the ignoring counters and globalUpdate
    // are reset so the first room state after a reconnect seeks the player.
    private suspend fun runSession(route: Route, t: Transport) = coroutineScope {
        val out = Channel<String>(Channel.UNLIMITED)
        val writer = launch(block = SyncplayClientRunSessionWriterClosure2x1(out, this@SyncplayClient, t))
        outgoing = out
        transport = t
        sessionPort = route.port
        globalUpdate = 0.0
        clientIgnoring = 0
        serverIgnoring = 0
        try {
            // Replays the Hello answer before connected turns true, so room, user name and server
            // kind are already set when observers see the connection.
            route.lines.forEach { handle(it) }
            _connected.value = true
            while (true) {
                // A null read means the connection ended, and it leaves the loop through finally.
                when (val item = t.readInbound() ?: break) {
                    is SyncplayInbound.Line -> parse(item.text.also { log("<< ${redact(it)}") })?.let { handle(it) }
                    is SyncplayInbound.VoicePacket -> onVoicePacket?.invoke(item.bytes)
                }
            }
        } finally {
            // Clearing outgoing and transport first stops send and tick from using this session
            // while the channel, writer and socket are shut.
            outgoing = null
            transport = null
            _connected.value = false
            out.close()
            writer.cancel()
            t.close()
        }
    }

    // Malformed JSON and non-object values both give null, and callers skip them.
    private fun parse(line: String) = runCatching { Json.parseToJsonElement(line) as? JsonObject }.getOrNull()

    private fun send(block: JsonObjectBuilder.() -> Unit) {
        // trySend on an unbounded channel does not fail for lack of room.
        outgoing?.trySend(buildJsonObject(block).toString())
    }

    /** Yarmiplay messages go only to a Yarmiplay server: a vanilla one drops the client. */
    private fun sendYarmiplay(block: JsonObjectBuilder.() -> Unit) {
        // Messages are sent only once onHello has recorded ServerKind.YARMIPLAY; before that, and
        // on other kinds, they are dropped.
        if (yarmiplay.value.serverKind == ServerKind.YARMIPLAY) send(block)
    }

    private fun handle(message: JsonObject) {
        // A message can hold several top-level keys; each is handled in order, and unknown keys or
        // non-object bodies are ignored.
        for ((key, value) in message) {
            val body = value as? JsonObject
            when (key) {
                "Hello" -> body?.let { onHello(it) }
                "Set" -> body?.forEach { (name, v) -> (v as? JsonObject)?.let { onSet(name, it) } }
                "List" -> body?.let { onList(it) }
                "State" -> body?.let { onState(it) }
                "Error" -> log("Error: ${body?.str("message")}")
                "Chat" -> log("<${body?.str("username")}> ${body?.str("message")}")
                "Yarmiplay" -> body?.forEach { (name, v) -> onYarmiplay(name, v) }
            }
        }
    }

    private fun onHello(hello: JsonObject) {
        // The server's answer may change the user name and the room; both are taken from it when
        // present.
        username = hello.str("username") ?: config.username
        val joined = (hello["room"] as? JsonObject)?.str("name") ?: room.value
        _room.value = joined
        // Sets the server kind, which gates every later sendYarmiplay.
        _yarmiplay.value = yarmiplayInfo(hello["yarmiplay"] as? JsonObject)
        log("Joined room ${ManagedRooms.label(joined)} as $username (server ${hello.str("realversion")})")
        hello.str("motd")?.takeIf { it.isNotBlank() }?.let { log(it) }
        // After joining, the client announces readiness, asks for the full user list, re-announces
        // the current file, then tries the saved operator password.
        sendReady(settings.readyAtStart, false)
        send { put("List", JsonNull) }
        file?.let { send(SyncplayClientSendFileInlinedSendSetClosure(it)) }
        authenticateWithSavedPassword(joined)
    }

    private fun authenticateWithSavedPassword(room: String) {
        // Only managed room names are tried, and only when a password is saved for that room.
        if (ManagedRooms.isManaged(room)) savedOperatorPassword(room)?.let { sendControllerAuth(room, it) }
    }

    private fun onList(list: JsonObject) {
        // A List answer replaces the whole user map; it is keyed by room, then by user name, and a
        // missing isReady or controller reads as false.
        allUsers.clear()
        for ((roomName, people) in list) {
            (people as? JsonObject)?.forEach { (name, u) ->
                val user = u as? JsonObject ?: return@forEach
                allUsers[name] = RoomUser(name, roomName, fileInfo(user["file"]), user.bool("isReady") == true,
                    user.bool("controller") == true)
            }
        }
        publishUsers()
    }

    private fun publishUsers() {
        // The sort order comes from the comparator built around our own username.
        val order = SyncplayClientPublishUsersInlinedThenByClosure(SyncplayClientPublishUsersInlinedCompareByClosure(username))
        // Only users in the current room are published; the map keeps the others.
        _users.value = allUsers.values.filter { it.room == room.value }.sortedWith(order)
    }

    private fun onSet(name: String, v: JsonObject) {
        when (name) {
            "user" -> v.forEach { (who, s) -> (s as? JsonObject)?.let { onUser(who, it) } }
            "ready" -> {
                val who = v.str("username") ?: return
                // Readiness for a user not yet known adds them in the current room, with no file.
                val user = allUsers[who] ?: RoomUser(who, room.value, null, false, false)
                allUsers[who] = user.copy(isReady = v.bool("isReady") == true)
                publishUsers()
            }
            "playlistChange" -> if (settings.sharedPlaylists) {
                _playlist.value = (v["files"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                playlistRoom.value = room.value
                v.str("user")?.let { log("$it changed the playlist") }
            }
            "playlistIndex" -> if (settings.sharedPlaylists) _playlistIndex.value = v.int("index")
            "newControlledRoom" -> {
                val roomName = v.str("roomName") ?: return
                val password = v.str("password") ?: return
                // The new room is joined before authenticating, so the operator claim is made for
                // the room we are in.
                switchRoom(roomName)
                sendControllerAuth(roomName, password)
                log("Created managed room $roomName; its operator password is $password")
            }
            "controllerAuth" -> {
                // Success marks only a user already in the map; users are republished either way.
                val who = v.str("user") ?: return
                if (v.bool("success") == true) {
                    allUsers[who]?.let { allUsers[who] = it.copy(isController = true) }
                    publishUsers()
                    log("$who is now operator of ${ManagedRooms.label(v.str("room") ?: room.value)}")
                } else log("$who failed to become operator of ${v.str("room")}")
            }
        }
    }

    private fun onUser(who: String, s: JsonObject) {
        val userRoom = (s["room"] as? JsonObject)?.str("name")
        val event = s["event"] as? JsonObject
        val old = allUsers[who]
        when {
            // Left removes the user; joined creates a fresh entry with no file and not ready,
            // replacing any old one.
            event?.containsKey("left") == true -> {
                allUsers.remove(who)
                log("$who has left")
            }
            event?.containsKey("joined") == true -> {
                allUsers[who] = RoomUser(who, userRoom ?: room.value, null, false, false)
                log("$who has joined ${userRoom ?: ""}".trim())
            }
            else -> {
                val newFile = fileInfo(s["file"])
                // Other updates keep whatever is absent: a message carrying only a file keeps the
                // old room, readiness and operator flag.
                allUsers[who] = RoomUser(who, userRoom ?: old?.room ?: room.value, newFile ?: old?.file,
                    old?.isReady == true, old?.isController == true)
                // Our own move updates room, so publishUsers switches to the new room's users;
                // other users' moves are only logged.
                if (who == username && userRoom != null) _room.value = userRoom
                else if (userRoom != null && userRoom != old?.room) log("$who moved to room $userRoom")
                if (newFile != null && newFile != old?.file) log("$who is playing '${newFile.name}' (${formatTime(newFile.duration)})")
            }
        }
        publishUsers()
    }

    private fun fileInfo(e: JsonElement?): FileInfo? {
        // A file without a name counts as none; a missing duration or size reads as 0.
        val f = e as? JsonObject ?: return null
        return FileInfo(f.str("name") ?: return null, f.dbl("duration") ?: 0.0, f.long("size") ?: 0)
    }

    fun sendReady(ready: Boolean, manuallyInitiated: Boolean) =
        send(SyncplayClientSendReadyInlinedSendSetClosure(ready, manuallyInitiated))

    /** Sets another user's readiness; the server lets a room operator do it. */
    fun setOthersReady(username: String, isReady: Boolean) =
        send(SyncplayClientSetOthersReadyInvokeSuspendInlinedSendSetClosure1x1(username, isReady))

    /** Tells the room what we play; sent again after a reconnect. */
    fun sendFile(file: FileInfo) {
        // Stored even without a session, so onHello sends it once connected.
        this.file = file
        send(SyncplayClientSendFileInlinedSendSetClosure(file))
    }

    fun sendPlaylistIndex(index: Int) = send(SyncplayClientSendPlaylistIndexInlinedSendSetClosure(index))

    /** Plays [files] in [room]: joins it, adds what its playlist lacks and selects the first given file. */
    suspend fun playInRoom(room: String, files: List<String>) {
        // Switching resets playlistRoom, then the client waits up to PLAYLIST_WAIT_MS for that
        // room's playlist; with shared playlists off, the wait always runs out.
        if (room != this.room.value) switchRoom(room)
        withTimeoutOrNull(PLAYLIST_WAIT_MS) { playlistRoom.first { it == room } }
        val current = playlist.value
        // Keeps the current order and appends each missing file once: current [a, b] and files [b,
        // c, c] give [a, b, c].
        val newFiles = current + files.filter { it !in current }.distinct()
        if (newFiles.size > current.size) send(SyncplayClientPlayInRoomInvokeSuspendInlinedSendSetClosure1x1(newFiles))
        // The first given file is in newFiles either way, so its index is always found; b above
        // selects index 1.
        files.firstOrNull()?.let { sendPlaylistIndex(newFiles.indexOf(it)) }
    }

    private fun switchRoom(room: String) {
        // The room is set locally before any confirmation, so hello and publishUsers use it at
        // once.
        _room.value = room
        playlistRoom.value = null
        send(SyncplayClientSendSetClosure { putJsonObject("room") { put("name", room) } })
        authenticateWithSavedPassword(room)
    }

    /** Asks the server for a new managed room; false (and the person is told) when the name is not valid. */
    fun createManagedRoom(baseName: String): Boolean {
        if (!ManagedRooms.isValidBaseName(baseName)) {
            log("A managed room name needs 1 to ${ManagedRooms.MAX_BASE_NAME_LENGTH} characters")
            return false
        }
        // The trimmed name and a freshly generated password go out as an operator claim.
        sendControllerAuth(baseName.trim(), ManagedRooms.generatePassword())
        return true
    }

    // The password is normalised before sending, whether it was typed or saved.
    fun sendControllerAuth(room: String, password: String) =
        send(SyncplayClientSendControllerAuthInlinedSendSetClosure(room, ManagedRooms.normalizePassword(password)))

    // ---- Playback sync ----

    private fun now() = System.nanoTime() / 1e9
    // Extrapolates the room position: 10 s, unpaused, with 2.5 s since globalUpdate gives 12.5 s.
    private fun globalNow() = globalPosition + if (globalPaused) 0.0 else now() - globalUpdate
    // The same extrapolation for what the player was last seen doing.
    private fun seenNow() = seenPosition + if (seenPaused) 0.0 else now() - seenAt
    // The defaults read the player now; tick passes values it has already read.
    private fun remember(position: Double = player.getPosition(), paused: Boolean = player.isPaused) {
        seenPosition = position
        seenPaused = paused
        seenAt = now()
    }

    private fun onState(state: JsonObject) {
        (state["ignoringOnTheFly"] as? JsonObject)?.let { ignoring ->
            val server = ignoring.int("server")
            if (server != null) {
                serverIgnoring = server
                clientIgnoring = 0
            } else if (ignoring.int("client") == clientIgnoring) clientIgnoring = 0
        }
        tick() // the person's own change goes first: it must not be undone by the room's older state
        val ping = state["ping"] as? JsonObject
        ping?.dbl("clientLatencyCalculation")?.let { sentAt ->
            val serverRtt = ping.dbl("serverRtt") ?: 0.0
            // Wall-clock seconds since our own timestamp was sent; a negative value is not
            // averaged.
            rtt = System.currentTimeMillis() / 1000.0 - sentAt
            if (rtt >= 0 && serverRtt >= 0) {
                // Smoothed at 85 % old and 15 % new: an average of 0.2 and a sample of 0.4 give
                // 0.23. With serverRtt 0.1 the forward delay becomes 0.115 + 0.3 = 0.415 s.
                averageRtt = if (averageRtt == 0.0) rtt else averageRtt * 0.85 + rtt * 0.15
                forwardDelay = averageRtt / 2 + if (serverRtt < rtt) rtt - serverRtt else 0.0
            }
        }
        val play = state["playstate"] as? JsonObject
        val paused = play?.bool("paused")
        // Skipped while our own change is unacknowledged, so an older room state cannot undo it.
        if (play != null && paused != null && clientIgnoring == 0) {
            // Only a playing position is advanced by the travel time.
            val position = (play.dbl("position") ?: 0.0) + if (paused) 0.0 else forwardDelay
            applyGlobal(position, paused, play.bool("doSeek") == true, play.str("setBy") ?: "The server")
        }
        // Every State gets an answer that echoes the server's latency value.
        sendState(ping?.get("latencyCalculation"))
    }

    private fun applyGlobal(position: Double, paused: Boolean, doSeek: Boolean, setBy: String) {
        // True until a room state has been applied with a file loaded in this session; that first
        // state is applied by a plain seek and pause.
        val first = globalUpdate == 0.0
        // Computed before the global fields are overwritten, and also true when only the player
        // disagrees with the room.
        val pauseChanged = paused != globalPaused || paused != player.isPaused
        globalPosition = position
        globalPaused = paused
        // Without a file the room state is stored but globalUpdate is not, so the first state
        // after loading still counts as first.
        if (!player.isFileLoaded()) return // the first state is applied once a file is open
        globalUpdate = now()
        // Positive when the player is ahead of the room.
        val diff = player.getPosition() - position
        if (first) {
            player.seek(position)
            player.isPaused = paused
        } else {
            // Rewinding happens only for a player ahead by more than the threshold, and never for
            // a seek.
            val rewind = !doSeek && settings.rewindOnDesync && diff > settings.rewindThreshold
            // Our own seek coming back from the room is not applied again.
            if (doSeek && setBy != username) {
                log("$setBy jumped from ${formatTime(player.getPosition())} to ${formatTime(position)}")
                player.seek(position)
            } else if (rewind) {
                log("Rewinded due to time difference with $setBy")
                player.seek(position)
            } else if (settings.slowOnDesync && !doSeek && !paused) {
                if (diff > settings.slowdownThreshold && !speedChanged) {
                    player.setSpeed(SLOWDOWN_RATE)
                    speedChanged = true
                    log("Slowing down due to time difference with $setBy")
                } else if (speedChanged && diff < SLOWDOWN_RESET_THRESHOLD) {
                    player.setSpeed(1.0)
                    speedChanged = false
                    log("Reverting speed back to normal")
                }
            }
            // The pause state is set after any seek or speed change made by this state.
            if (pauseChanged) {
                player.isPaused = paused
                log(if (paused) "$setBy paused at ${formatTime(position)}" else "$setBy unpaused")
            }
        }
        // Records the result so that tick does not mistake these changes for the person's.
        remember()
    }

    /** Our playstate for the server, with the ping echo; [stateChange] marks our own pause or seek. */
    private fun sendState(latency: JsonElement?, doSeek: Boolean = false, stateChange: Boolean = false) = send {
        putJsonObject("State") {
            // Our position is left out while our own change awaits acknowledgement, unless a
            // server counter is pending.
            if (player.isFileLoaded() && (clientIgnoring == 0 || serverIgnoring != 0)) {
                putJsonObject("playstate") {
                    put("position", player.getPosition())
                    put("paused", player.isPaused)
                    if (doSeek) put("doSeek", true)
                }
            }
            putJsonObject("ping") {
                if (latency != null && latency !is JsonNull) put("latencyCalculation", latency)
                // Our wall-clock timestamp, returned to onState to measure rtt.
                put("clientLatencyCalculation", System.currentTimeMillis() / 1000.0)
                put("clientRtt", rtt)
            }
            // Counted before the block below, so the new count goes out in this same message.
            if (stateChange) clientIgnoring++
            if (serverIgnoring != 0 || clientIgnoring != 0) {
                putJsonObject("ignoringOnTheFly") {
                    if (serverIgnoring != 0) put("server", serverIgnoring)
                    if (clientIgnoring != 0) put("client", clientIgnoring)
                }
                // The server counter is echoed once; the client counter stays until onState sees
                // it acknowledged.
                serverIgnoring = 0
            }
        }
    }

    /** Every 100 ms: sees the person's own pause, unpause and seek, and the end of the file. */
    internal fun tick() {
        // Nothing is detected until a session has applied its first room state and a file is open.
        if (transport == null || globalUpdate == 0.0 || !player.isFileLoaded()) return
        val paused = player.isPaused
        val position = player.getPosition()
        // A pause change counts as the person's only if it differs from both the last seen and the
        // room's state; a seek needs userSeeked and a jump of over 1 s from both extrapolations.
        val pauseChange = paused != seenPaused && paused != globalPaused
        val seeked = player.userSeeked && abs(position - seenNow()) > SEEK_THRESHOLD &&
            abs(position - globalNow()) > SEEK_THRESHOLD
        // Stored before the branches, so the next call compares with this reading.
        remember(position, paused)
        // Pausing within END_MARGIN of the end counts as reaching it: with a duration of 3600 s, a
        // pause at 3599.5 ends the file.
        if (pauseChange && paused && player.getDuration() > 0 && player.getDuration() - position < END_MARGIN) {
            endOfFile()
            return
        }
        val me = users.value.firstOrNull { it.name == username }
        // An unpause the mode does not allow is undone, and the person is marked ready instead.
        if (pauseChange && !paused && me?.isReady != true && !unpauseAllowed()) {
            player.isPaused = true
            remember(position, true)
            sendReady(true, true)
            log("You are now set as ready; unpause again when the others are ready")
            return
        }
        // Readiness follows the pause state whenever it differs from what the room shows.
        if (pauseChange && me?.isReady != !paused) sendReady(!paused, false)
        // stateChange raises clientIgnoring, so room states are held off until the server
        // acknowledges.
        if (pauseChange || seeked) sendState(null, seeked, true)
    }

    private fun unpauseAllowed() = when (settings.unpauseMode) {
        UnpauseMode.ALWAYS -> true
        // Alone in the room, all() on an empty list is true, so unpausing is allowed.
        UnpauseMode.IF_OTHERS_READY -> users.value.filter { it.name != username }.all { it.isReady }
        // Never allows an unpause by itself; only a user who is already ready passes the check in
        // tick.
        UnpauseMode.IF_ALREADY_READY -> false
    }

    private fun endOfFile() {
        // Looping a single file restarts at 0 and tells the room as a seek.
        if (settings.loopSingleFile) {
            player.seek(0.0)
            player.isPaused = false
            remember()
            sendState(null, doSeek = true, stateChange = true)
            return
        }
        sendState(null, stateChange = true)
        val size = playlist.value.size
        // Without a selected index, only the state is sent. With 3 files at index 2, next is 3, so
        // the list wraps to 0 only with loopPlaylist.
        val next = (playlistIndex.value ?: return) + 1
        if (next < size) sendPlaylistIndex(next) else if (settings.loopPlaylist && size > 0) sendPlaylistIndex(0)
    }

    // ---- Yarmiplay ----

    private fun yarmiplayInfo(y: JsonObject?): YarmiplayInfo {
        // A Hello without the extension object marks the server VANILLA; any object, even an empty
        // one, marks it YARMIPLAY.
        if (y == null) return YarmiplayInfo(serverKind = ServerKind.VANILLA)
        // Missing capabilities leave every flag false.
        val c = y["capabilities"] as? JsonObject ?: JsonObject(emptyMap())
        fun on(name: String) = c.bool(name) == true
        return YarmiplayInfo(
            serverKind = ServerKind.YARMIPLAY,
            serverVersion = y.str("version"),
            protocol = y.int("protocol") ?: 0,
            serverId = y.str("serverId"),
            access = y.str("access"),
            approvedDevice = y.bool("approvedDevice") == true,
            capabilities = YarmiplayCapabilities(on("fileRelay"), on("jellyfin"), on("https"), on("prefetch"),
                on("roomSettings"), on("voice"), on("voiceDisabled"), on("growingFiles"), on("subtitles")),
            tls = y["tls"]?.takeIf { it !is JsonNull }?.let { ServerTlsFormat.parse(it) },
            roomSettings = (y["roomSettings"] as? JsonObject)?.let { RoomSettings(it.bool("autoSkip") == true, it.str("setBy")) },
            voice = (y["voice"] as? JsonObject)?.let { voiceDescriptor(it) },
        )
    }

    // Each absent field falls back to the default descriptor's value; message, mux and port have
    // no fallback and stay null.
    private fun voiceDescriptor(v: JsonObject) = VoiceDescriptor().let { d ->
        VoiceDescriptor(
            version = v.int("version") ?: d.version, enabled = v.bool("enabled") ?: d.enabled,
            message = v.str("message"), provider = v.str("provider") ?: d.provider, appId = v.str("appId") ?: d.appId,
            codec = v.str("codec") ?: d.codec, clockRate = v.int("clockRate") ?: d.clockRate,
            channels = v.int("channels") ?: d.channels, ptimeMs = v.int("ptimeMs") ?: d.ptimeMs,
            maxBitrate = v.int("maxBitrate") ?: d.maxBitrate, fec = v.bool("fec") ?: d.fec, dtx = v.bool("dtx") ?: d.dtx,
            transport = v.str("transport") ?: d.transport, mux = v.str("mux"), port = v.int("port"),
            udpPort = v.int("udpPort") ?: d.udpPort, tcpPort = v.int("tcpPort") ?: d.tcpPort,
            wsPath = v.str("wsPath") ?: d.wsPath, maxParticipants = v.int("maxParticipants") ?: d.maxParticipants,
            fingerprint = v.str("fingerprint") ?: d.fingerprint,
        )
    }

    private fun onYarmiplay(name: String, value: JsonElement) {
        val v = value as? JsonObject
        when (name) {
            "session" -> v?.let {
                // Missing fields become empty strings and 0.
                session = YarmiplaySession(it.str("token") ?: "", it.int("protocol") ?: 0, it.str("baseUrl") ?: "")
                _yarmiplay.value = yarmiplay.value.copy(session = true)
            }
            "roomSettings" -> v?.let {
                _yarmiplay.value = yarmiplay.value.copy(roomSettings = RoomSettings(it.bool("autoSkip") == true, it.str("setBy")))
                // Logged only when the update names who set it.
                it.str("setBy")?.let { who -> log("$who turned auto-skip ${if (it.bool("autoSkip") == true) "on" else "off"}") }
            }
            "relayFiles" -> _yarmiplay.value = yarmiplay.value.copy(relayFiles = objects(value).map { f ->
                RelayFile(f.str("id") ?: "", f.str("name") ?: "", f.long("size") ?: 0, f.dbl("duration") ?: 0.0,
                    f.str("quickHash") ?: "", f.int("sources") ?: 0, f.long("cachedBytes") ?: 0, f.long("rate") ?: 0,
                    (f["media"] as? JsonObject)?.let {
                        GrowingMedia(it.bool("growing") == true, it.bool("live") == true, it.str("contentType") ?: "", it.long("length") ?: 0)
                    })
            })
            "uploadRequest" -> v?.let {
                _uploadRequests.tryEmit(UploadRequest(it.str("id") ?: "", it.str("file") ?: "", it.long("size") ?: 0,
                    it.str("quickHash") ?: "", it.long("offset") ?: 0, it.long("length") ?: 0))
            }
            "voicePeers" -> _voicePeers.value = objects(value).map {
                VoicePeer(it.str("participantId") ?: "", it.str("username") ?: "", it.bool("speaking") == true)
            }
            "voiceMedia" -> v?.let {
                // Parameters come from the descriptor in the Hello answer, or from defaults when
                // there was none. mux decides whether media goes over this connection, in which
                // case the session port and voiceMux are included.
                val d = yarmiplay.value.voice ?: VoiceDescriptor()
                val mux = d.usesSyncplayMux
                // A new media grant clears any earlier closed reason.
                _voiceClosed.value = null
                _voiceMedia.value = VoiceMediaParams(
                    it.str("host") ?: config.host, it.str("token") ?: "", it.str("key") ?: "",
                    provider = d.provider, appId = d.appId, udpPort = d.udpPort, tcpPort = d.tcpPort,
                    fingerprint = d.fingerprint, wsPath = d.wsPath, maxBitrate = d.maxBitrate, fec = d.fec, dtx = d.dtx,
                    clockRate = d.clockRate, channels = d.channels, ptimeMs = d.ptimeMs,
                    syncplayPort = if (mux) sessionPort else 0, secure = transport?.isTls == true,
                    syncplayMediaOnly = mux, syncplayMux = if (mux) voiceMux else null,
                )
            }
            "voiceClosed" -> {
                // Closing also clears media and peers; the reason is parsed from a string that may
                // be missing.
                _voiceClosed.value = VoiceClosedReason.parse(v?.str("reason"))
                _voiceMedia.value = null
                _voicePeers.value = emptyList()
            }
        }
    }

    // A non-array gives an empty list; non-object items are dropped.
    private fun objects(e: JsonElement) = (e as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    fun setRoomAutoSkip(on: Boolean) {
        // Requires roomSettingsShared, and sendYarmiplay additionally requires a YARMIPLAY server.
        if (yarmiplay.value.roomSettingsShared) sendYarmiplay(SyncplayClientSetRoomAutoSkipInvokeSuspendInlinedSendYarmiplayClosure1x1(on))
    }

    /** Offers a local file for relay; [read] fills the buffer from the given offset of the file. */
    fun offer(file: FileInfo, read: (Long, ByteArray) -> Unit) =
        sendOfferIfNeeded(listOf(RelayOffer(file.name, file.size, file.duration, QuickHash.of(file.size, read))))

    /** Sends the offers whose hash the room's relay does not hold yet, when relay is active. */
    fun sendOfferIfNeeded(offers: List<RelayOffer>) {
        val info = yarmiplay.value
        // Offers whose quickHash the relay already lists are dropped: offering hashes h1 and h2
        // while h1 is listed sends only h2.
        val fresh = offers.filter { o -> info.relayFiles.none { it.quickHash == o.quickHash } }
        // Nothing is sent unless relay is active and at least one offer is new.
        if (info.relayActive && fresh.isNotEmpty()) sendYarmiplay(SyncplayClientSendOfferIfNeededInlinedSendYarmiplayClosure(fresh))
    }

    fun reportUploadFailed(id: String, error: String) =
        sendYarmiplay(SyncplayClientReportUploadFailedInvokeSuspendInlinedSendYarmiplayClosure1x1(id, error))

    fun joinVoice() {
        val info = yarmiplay.value
        // When voice is unavailable nothing is sent; the reason is set locally, VANILLA for a
        // vanilla server and DISABLED otherwise.
        if (info.voiceAvailable) {
            // Asks for mux transport when the descriptor says so.
            sendYarmiplay(SyncplayClientJoinVoiceInvokeSuspendInlinedSendYarmiplayClosure1x1(VOICE_VERSION, info.voice?.usesSyncplayMux == true))
        } else {
            _voiceClosed.value = if (info.serverKind == ServerKind.VANILLA) VoiceClosedReason.VANILLA else VoiceClosedReason.DISABLED
            log(info.voiceDisabledMessage ?: "Voice chat needs a Yarmiplay server")
        }
    }

    fun leaveVoice() = sendYarmiplay(SyncplayClientLeaveVoiceInvokeSuspendInlinedSendYarmiplayClosure1x1())

    fun sendVoiceActivity(speaking: Boolean) =
        sendYarmiplay(SyncplayClientSendVoiceActivityInvokeSuspendInlinedSendYarmiplayClosure1x1(speaking))

    companion object {
        // Sent before Hello when useTls is set; answerTo then waits for the TLS answer.
        private const val TLS_REQUEST = """{"TLS":{"startTLS":"send"}}"""
        // Applies to each line read during the handshake.
        private const val HANDSHAKE_TIMEOUT_MS = 10_000L
        private const val HEAD_START_MS = 500L
        private const val RECONNECT_DELAY_MS = 3_000L
        private const val PLAYLIST_WAIT_MS = 5_000L
        // In seconds; smaller jumps are not reported as seeks.
        private const val SEEK_THRESHOLD = 1.0
        private const val SLOWDOWN_RATE = 0.95
        // Seconds of lead under which normal speed is restored.
        private const val SLOWDOWN_RESET_THRESHOLD = 0.1
        private const val END_MARGIN = 1.0
        private const val VOICE_VERSION = 1
        // Matches a quoted string value for those keys, so {"password":"x"} becomes
        // {"password":"***"}; non-string values are left as they are.
        private val SECRET = Regex("(\"(?:password|token|key)\"\\s*:\\s*)\"[^\"]*\"")

        /** The line with password, token and key values hidden. */
        fun redact(line: String): String = SECRET.replace(line, "$1\"***\"")
    }
}

/**
 * Each helper gives null for a missing key, a non-primitive, or a value of the wrong type.
 */
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.dbl(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
