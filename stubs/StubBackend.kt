/**
 * A stand-in for the QuariDex backend (a game's server, not rebuilt here): answers every route the
 * SDK and the demo app call, on a loopback port, with its data in memory. Used by the tests and by
 * the demo host.
 */
package com.quaridex.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(val apiKey: String = "YOUR_API_KEY") {
    private class Player(val id: String) {
        var displayName: String? = null
        var avatarKind: String? = null
        var avatarValue: String? = null
        var photo: ByteArray? = null
        var photoVersion = 0
        val blocked = LinkedHashMap<String, String>()
    }
    private class Game(val slug: String, val displayName: String, val screenshotUrl: String?, val counts: List<Int>?) {
        val page = ("<!doctype html><html><head><title>$displayName</title></head><body><h1>$displayName</h1>" +
            "<p>Stand-in game page.</p></body></html>").toByteArray()
        val manifest = JSONObject().put("files", JSONArray().put(
            JSONObject().put("path", "index.html").put("sha256", sha256(page)).put("size", page.size))).toString().toByteArray()
        val files = mutableMapOf("manifest.json" to manifest, "index.html" to page)
        var checksum = sha256(manifest)
    }
    private class Match(val id: String, val slug: String, val required: Int, val roomCode: String?) {
        val seats = mutableListOf<String>()
        val status get() = if (seats.size >= required) "active" else "waiting"
    }
    private class Conn(val matchId: String, val playerId: String, val ws: WebSocket, val base: String)

    private val games = listOf(
        Game("snake", "Snake", null, null),
        Game("sudoku", "Sudoku", "https://example.com/quaridex/sudoku/screenshot.png", null),
        Game("tic-tac-toe", "Tic-Tac-Toe", null, null),
        Game("ludo", "Ludo", null, listOf(2, 3, 4)),
    ).associateBy { it.slug }
    private val players = LinkedHashMap<String, Player>()
    private val playerKeys = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val matches = LinkedHashMap<String, Match>()
    private val conns = mutableListOf<Conn>()
    private val reportList = mutableListOf<JSONObject>()
    private val contactList = mutableListOf<JSONObject>()
    private val random = SecureRandom()
    @Volatile private var server: MockWebServer? = null
    private var issued = 0
    private var matchSeq = 0

    @Volatile var minVersion: String = "0.0.0"
    val updateUrl = "https://example.com/quaridex-demo"
    @Volatile var tokenLifetimeSeconds: Long = 3600
    @Volatile var port: Int = 0
        private set
    val tokensIssued: Int get() = synchronized(this) { issued }
    val reports: List<JSONObject> get() = synchronized(this) { reportList.toList() }
    val contactRequests: List<JSONObject> get() = synchronized(this) { contactList.toList() }

    fun start(port: Int = 0): String {
        if (server != null) shutdown()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        // A fixed port makes MockWebServer set SO_REUSEADDR, so a later start(samePort) can rebind.
        s.start(loopback, if (port != 0) port else ServerSocket(0, 1, loopback).use { it.localPort })
        server = s
        this.port = s.port
        return ownBase()
    }

    fun shutdown() {
        val open = synchronized(this) { conns.map { it.ws } }
        open.forEach { runCatching { it.close(1001, "server shutting down") } }
        val deadline = System.currentTimeMillis() + 2000
        while (synchronized(this) { conns.any { it.ws in open } } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        synchronized(this) { conns.clear() }
        server?.shutdown()
        server = null
    }

    fun player(externalUserId: String, displayName: String? = null): String = synchronized(this) {
        val p = playerFor("ext:$externalUserId")
        if (displayName != null) p.displayName = displayName
        p.id
    }

    fun profile(playerId: String): JSONObject = synchronized(this) { profileJson(players.getValue(playerId), ownBase()) }
    fun avatarPhoto(playerId: String): ByteArray? = synchronized(this) { players[playerId]?.photo?.copyOf() }
    fun blocks(playerId: String): List<String> = synchronized(this) { players[playerId]?.blocked?.keys?.toList().orEmpty() }
    fun replaceBundleFile(slug: String, path: String, bytes: ByteArray): Unit = synchronized(this) { games.getValue(slug).files[path] = bytes.copyOf() }
    fun setBundleChecksum(slug: String, checksum: String): Unit = synchronized(this) { games.getValue(slug).checksum = checksum }

    private fun ownBase() = "http://127.0.0.1:$port"
    private fun playerFor(key: String): Player {
        val id = playerKeys.getOrPut(key) { "p${players.size + 1}" }
        return players.getOrPut(id) { Player(id) }
    }

    private fun handle(r: RecordedRequest): MockResponse = try {
        synchronized(this) { route(r) }.also { it.after?.invoke() }.response
    } catch (e: org.json.JSONException) {
        error(400, "bad request: ${e.message}")
    } catch (e: Exception) {
        error(500, e.toString())
    }

    private class Answer(val response: MockResponse, val after: (() -> Unit)? = null)
    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun error(code: Int, msg: String) = json(JSONObject().put("error", msg), code)
    private fun RecordedRequest.json() = JSONObject(body.clone().readUtf8().ifBlank { "{}" })
    private fun Any?.orNull(): Any = this ?: JSONObject.NULL
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

    private fun route(r: RecordedRequest): Answer {
        val method = r.method ?: "GET"
        val full = r.path ?: "/"
        val path = full.substringBefore('?')
        val query = full.substringAfter('?', "")
        val seg = path.trim('/').split('/')
        val base = r.getHeader("Host")?.let { "http://$it" } ?: ownBase()
        val keyOk = r.getHeader("X-QuariDex-Key") == apiKey
        val me = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }?.let { players[it] }
        fun authed(block: (Player) -> Answer) = if (me == null) Answer(error(401, "unauthorized")) else block(me)
        fun ok(body: Any, code: Int = 200) = Answer(json(body, code))
        fun err(code: Int, msg: String) = Answer(error(code, msg))

        return when {
            method == "POST" && path == "/v1/auth/device" -> {
                if (!keyOk) return err(401, "bad api key")
                val b = r.json()
                val ext = b.str("externalUserId")
                val device = b.str("deviceHash")
                val key = if (ext != null) "ext:$ext" else if (!device.isNullOrBlank()) "dev:$device" else return err(400, "deviceHash required")
                val p = playerFor(key)
                val token = UUID.randomUUID().toString()
                tokens[token] = p.id
                issued++
                ok(JSONObject().put("token", token).put("expiresIn", tokenLifetimeSeconds).put("playerId", p.id))
            }
            method == "GET" && path == "/v1/catalog" -> authed {
                ok(JSONArray(games.values.map { g ->
                    JSONObject().put("slug", g.slug).put("gameId", "g-${g.slug}").put("displayName", g.displayName)
                        .put("latestVersion", "1.0.0").put("minSdkVersion", "1.0.0")
                        .put("bundleUrl", "$base/bundles/${g.slug}/1.0.0/manifest.json").put("bundleChecksum", g.checksum)
                        .put("iconUrl", "https://example.com/quaridex/${g.slug}/icon.png")
                        .apply { g.screenshotUrl?.let { put("screenshotUrl", it) }; g.counts?.let { put("playerCountOptions", JSONArray(it)) } }
                }))
            }
            method == "GET" && seg.size == 4 && seg[0] == "bundles" -> {
                val bytes = games[seg[1]]?.files?.get(seg[3]) ?: return err(404, "not found")
                val type = if (seg[3].endsWith(".html")) "text/html; charset=utf-8" else "application/json"
                Answer(MockResponse().setHeader("Content-Type", type).setBody(okio.Buffer().write(bytes)))
            }
            method == "GET" && seg.size == 2 && seg[0] == "avatars" -> {
                val photo = players[seg[1]]?.photo ?: return err(404, "not found")
                Answer(MockResponse().setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(photo)))
            }
            method == "GET" && path == "/v1/profile" -> authed { ok(profileJson(it, base)) }
            method == "PUT" && path == "/v1/profile" -> authed { p -> updateProfile(r, p); ok(profileJson(p, base)) }
            path == "/v1/players/blocks" && method == "GET" -> authed { ok(blockedJson(it)) }
            path == "/v1/players/blocks" && method == "POST" -> authed { p ->
                val id = r.json().str("playerId")
                if (id == null || id == p.id || id !in players) return@authed err(400, "cannot block that player")
                p.blocked.getOrPut(id) { Instant.now().toString() }
                ok(blockedJson(p))
            }
            method == "DELETE" && seg.size == 4 && path.startsWith("/v1/players/blocks/") -> authed { p ->
                p.blocked.remove(seg[3]); ok(blockedJson(p))
            }
            method == "POST" && path == "/v1/players/reports" -> authed { p ->
                val b = r.json()
                if (b.str("playerId") !in players) return@authed err(400, "unknown player")
                reportList += b.put("reporterId", p.id)
                println("[stub backend] report from ${p.id} about ${b.str("playerId")} reason=${b.str("reason")}: ${b.str("details") ?: ""}")
                ok(JSONObject().put("ok", true), 201)
            }
            method == "POST" && path == "/v1/contact-requests" -> {
                if (!keyOk) return err(401, "bad api key")
                val b = r.json()
                val kind = b.str("kind")
                if (b.str("name").isNullOrBlank() || b.str("message").isNullOrBlank()) return err(400, "name and message are required")
                if (kind !in setOf("game_request", "report", "suggestion")) return err(400, "unknown kind")
                contactList += b
                println("[stub backend] contact request kind=$kind name=${b.str("name")}: ${b.str("message")}")
                ok(JSONObject().put("ok", true), 201)
            }
            method == "POST" && seg.size == 5 && path.startsWith("/v1/games/") && seg[3] == "matches" && seg[4] == "join" ->
                authed { p -> join(r, p, seg[2], base) }
            method == "POST" && seg.size == 4 && path.startsWith("/v1/games/") && seg[3] == "replay" -> authed {
                val b = r.json()
                val moves = b.optJSONArray("moves")
                val valid = b.optInt("schemaVersion", -1) == 1 && moves != null && moves.length() > 0
                val rewards = JSONArray()
                if (valid) rewards.put(JSONObject().put("kind", "xp").put("amount", moves!!.length()))
                ok(JSONObject().put("valid", valid).put("serverScore", if (valid) b.optInt("clientScore", 0) else 0).put("rewardsGranted", rewards))
            }
            method == "GET" && path == "/v1/app-version" -> {
                if ("platform=android" !in query.split('&')) return err(400, "unsupported platform")
                ok(JSONObject().put("minVersion", minVersion).put("updateUrl", updateUrl))
            }
            method == "GET" && seg.size == 4 && path.startsWith("/v1/ws/match/") -> {
                if (me == null) return err(401, "unauthorized")
                val match = matches[seg[3]]
                val member = match != null && me.id in match.seats
                Answer(MockResponse().withWebSocketUpgrade(socketListener(seg[3], me.id, member, base)))
            }
            else -> err(404, "not found")
        }
    }

    private fun profileJson(p: Player, base: String) = JSONObject().put("playerId", p.id)
        .put("displayName", p.displayName.orNull()).put("avatarKind", p.avatarKind.orNull())
        .put("avatarValue", p.avatarValue.orNull()).put("avatarUrl", avatarUrl(p, base).orNull())

    private fun avatarUrl(p: Player, base: String) = if (p.avatarKind == "photo") "$base/avatars/${p.id}?v=${p.photoVersion}" else null

    private fun updateProfile(r: RecordedRequest, p: Player) {
        val boundary = r.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: throw org.json.JSONException("multipart expected")
        MultipartReader(r.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                when (name) {
                    "displayName" -> p.displayName = String(bytes).ifBlank { null }
                    "avatarPreset" -> { p.avatarKind = "preset"; p.avatarValue = String(bytes); p.photo = null }
                    "avatarPhoto" -> if (part.headers["Content-Type"] != null) {
                        p.avatarKind = "photo"; p.avatarValue = null; p.photo = bytes; p.photoVersion++
                    }
                }
            }
        }
    }

    private fun blockedJson(p: Player) = JSONObject().put("blocked", JSONArray(p.blocked.map { (id, at) ->
        JSONObject().put("playerId", id).put("displayName", players[id]?.displayName.orNull()).put("blockedAt", at)
    }))

    private fun newRoomCode(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        while (true) {
            val code = (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
            if (matches.values.none { it.roomCode == code }) return code
        }
    }

    private fun join(r: RecordedRequest, p: Player, slug: String, base: String): Answer {
        val b = r.json()
        val count = if (b.isNull("playerCount")) 2 else b.getInt("playerCount")
        if (count < 1) return Answer(error(400, "bad playerCount"))
        val code = b.str("roomCode")?.uppercase()
        val match = when {
            b.optBoolean("createRoom", false) -> Match("m${++matchSeq}", slug, count, newRoomCode())
            code != null -> matches.values.firstOrNull { it.roomCode == code } ?: return Answer(error(404, "unknown room code"))
            else -> matches.values.firstOrNull { it.slug == slug && it.roomCode == null && it.required == count && it.status == "waiting" }
                ?: Match("m${++matchSeq}", slug, count, null)
        }
        if (p.id !in match.seats) {
            if (match.seats.size >= match.required) return Answer(error(409, "match is full"))
            match.seats += p.id
        }
        matches[match.id] = match
        val body = JSONObject().put("matchId", match.id).put("seat", match.seats.indexOf(p.id))
            .put("requiredPlayers", match.required).put("status", match.status).put("roomCode", match.roomCode.orNull())
        val sends = stateMessages(match.id)
        return Answer(json(body)) { sends() }
    }

    private fun stateMessages(matchId: String): () -> Unit {
        val m = matches[matchId] ?: return {}
        val seats = JSONArray(m.seats.mapIndexed { i, id -> JSONObject().put("seat", i).put("playerId", id) })
        val out = conns.filter { it.matchId == matchId && it.playerId in m.seats }.map { c ->
            val payload = JSONObject().put("status", m.status).put("requiredPlayers", m.required).put("roomCode", m.roomCode.orNull())
                .put("you", JSONObject().put("seat", m.seats.indexOf(c.playerId)).put("playerId", c.playerId)).put("seats", seats)
            if (m.status == "waiting") payload.put("lobby", JSONObject().put("seats", JSONArray(m.seats.mapIndexed { i, id ->
                val pl = players.getValue(id)
                JSONObject().put("seat", i).put("playerId", id).put("displayName", pl.displayName.orNull()).put("avatarUrl", avatarUrl(pl, c.base).orNull())
            })))
            c.ws to JSONObject().put("type", "matchState").put("matchId", matchId).put("payload", payload).toString()
        }
        return { out.forEach { (ws, text) -> ws.send(text) } }
    }

    private fun socketListener(matchId: String, playerId: String, member: Boolean, base: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!member) { webSocket.close(4003, "not in this match"); return }
            synchronized(this@StubBackend) { conns += Conn(matchId, playerId, webSocket, base); stateMessages(matchId) }()
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@StubBackend) { conns.filter { it.matchId == matchId && it.playerId != playerId }.map { it.ws } }.forEach { it.send(text) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            runCatching { webSocket.close(code, reason) }.onFailure { runCatching { webSocket.close(1000, null) } }
            drop(webSocket)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(ws: WebSocket) = synchronized(this@StubBackend) { conns.removeAll { it.ws === ws }; Unit }
    }

    private companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
