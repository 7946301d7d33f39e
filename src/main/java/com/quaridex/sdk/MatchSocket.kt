package com.quaridex.sdk

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// -----------------------------------------------------------------------------
// Match WebSocket
// -----------------------------------------------------------------------------

/**
 * Transport for the realtime gameplay channel to `/v1/ws/match/{matchId}`.
 *
 * Inbound frames queue until [beginDelivering] is called.
 */
class MatchSocket {

    var onMessage: ((String) -> Unit)? = null
    /**
     * Server closed the socket with a game-terminal code (4000–4999).
     * Reconnects are then disabled.
     */
    var onTerminalClose: ((code: Int, reason: String) -> Unit)? = null

    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var webSocket: WebSocket? = null
    private var reconnectAttempt = 0
    /**
     * Written from the caller's thread and read on OkHttp listener threads.
     */
    @Volatile
    private var isDelivering = false
    private val pendingInbound = mutableListOf<String>()

    @Volatile
    private var shouldReconnect = true

    private var matchId: String? = null
    private var baseUrl: String? = null

    fun connect(matchId: String, baseUrl: String) {
        this.matchId = matchId
        this.baseUrl = baseUrl
        // Opening runs on the IO scope because fetching the player token may suspend.
        scope.launch { openSocket() }
    }

    private suspend fun openSocket() {
        val id = matchId ?: return
        val base = baseUrl ?: return
        val token = try {
            QuariDexClient.ensurePlayerToken()
        } catch (_: Exception) {
            scheduleReconnect()
            return
        }
        // The https rule runs first, so https becomes wss and http becomes ws; the trailing slash
        // is trimmed to avoid a double slash before /v1.
        val wsScheme = base
            .trimEnd('/')
            .replaceFirst(Regex("^https"), "wss")
            .replaceFirst(Regex("^http"), "ws")
        val url = "$wsScheme/v1/ws/match/$id"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .build()
        // Checked under disconnect's lock, so a disconnect made while the token was fetched opens no socket.
        synchronized(this) {
            if (!shouldReconnect) return
            webSocket = client.newWebSocket(request, listener)
        }
    }

    /** Drains queued frames, then live inbound frames are delivered directly. */
    fun beginDelivering() {
        // Set, drained and delivered under the lock that handleInbound queues under, so a frame
        // arriving meanwhile waits and follows the queued ones, and none is left stranded.
        synchronized(pendingInbound) {
            isDelivering = true
            for (msg in pendingInbound) {
                onMessage?.invoke(msg)
            }
            pendingInbound.clear()
        }
    }

    fun send(json: String) {
        webSocket?.send(json)
    }

    @Synchronized
    fun disconnect() {
        // Cleared before close, so the onClosed that follows does not schedule a reconnect.
        shouldReconnect = false
        webSocket?.close(1000, "client disconnect")
        webSocket = null
    }

    private fun handleInbound(text: String) {
        synchronized(pendingInbound) {
            if (!isDelivering) {
                pendingInbound.add(text)
                return
            }
        }
        onMessage?.invoke(text)
    }

    private fun scheduleReconnect() {
        if (!shouldReconnect) return
        reconnectAttempt++
        val delayMs = minOf(reconnectAttempt * 1500L, 10_000L)
        scope.launch {
            delay(delayMs)
            // Checked again after the delay, since disconnect or a terminal close may have
            // happened meanwhile.
            if (shouldReconnect) openSocket()
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The backoff restarts once a socket is confirmed open, so failed handshakes keep growing it.
            reconnectAttempt = 0
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleInbound(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (code in 4000 until 5000) {
                // Cleared before the close completes, so the onClosed that follows does not
                // reconnect.
                shouldReconnect = false
                onTerminalClose?.invoke(code, reason)
            }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scheduleReconnect()
        }
    }
}
