/*
 * Connects a game running in a WebView with the host app in both directions. The page calls
 * postMessage with a JSON envelope of type and payload. Known types become QuariDexEvents
 * delivered to onEvent on the main thread, and matchAction objects are forwarded through
 * matchSocket. A gameOver may also post a replay to the backend on an IO coroutine, and its result
 * returns as another event. The companion methods drive the page the other way by evaluating
 * window.QuariDex calls, passing string arguments Base64-encoded. Parse and network failures in
 * the bridge are reported as non-fatal Error events rather than thrown.
 */
package com.quaridex.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.quaridex.sdk.model.QuariDexEvent
import com.quaridex.sdk.model.QuariDexGame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS bridge for QuariDex WebView games.
 *
 * Three responsibilities:
 *   1. Receive postMessage() events from the game via @JavascriptInterface
 *   2. Inject QuariDexConfig into the WebView bundle via evaluateJavascript
 *   3. Submit replays to the QuariDex backend
 */
class QuariDexJsBridge(
    private val game: QuariDexGame,
    private val onEvent: (QuariDexEvent) -> Unit,
) {
    // Match actions coming from the game are sent through this socket.
    var matchSocket: MatchSocket? = null

    // ── postMessage receiver ──────────────────────────────────────────────────

    @JavascriptInterface
    fun postMessage(json: String) {
        // JavascriptInterface calls arrive on a WebView background thread, so every outcome goes
        // through dispatchOnMain; any exception, including malformed JSON, becomes a
        // BRIDGE_PARSE_FAILED event.
        try {
            val msg = JSONObject(json)
            val type = msg.optString("type")
            // A missing or non-object payload becomes an empty object, so every opt read below
            // yields its default (0, "", false).
            val payload = msg.optJSONObject("payload") ?: JSONObject()

            // A missing "type" reads as "", which, like any unknown type, matches no branch and is
            // ignored.
            when (type) {
                "gameOver" -> {
                    val movesArr = payload.optJSONArray("moves") ?: JSONArray()
                    // The board stays a raw JSON value of whatever shape the game sent; both an
                    // absent key and JSON null become Kotlin null.
                    val board = payload.opt("board").takeIf { it != null && it != JSONObject.NULL }
                    // An absent seed reads as 0.
                    val seed = payload.optLong("seed")
                    val finalScore = payload.optInt("finalScore")

                    // Null entries in moves become Kotlin null in place, so move positions are
                    // kept.
                    dispatchOnMain(QuariDexEvent.GameOver(
                        seed = seed,
                        finalScore = finalScore,
                        board = board,
                        movesPlayed = payload.optInt("movesPlayed"),
                        won = payload.optBoolean("won"),
                        moves = (0 until movesArr.length()).map { movesArr.get(it).takeIf { v -> v != JSONObject.NULL } },
                    ))

                    // A replay is submitted unless this is a realtime game without a scoreSlug.
                    // When a scoreSlug is given, the replay goes to that slug instead of the game's own.
                    val targetSlug = payload.optString("scoreSlug").takeIf { it.isNotBlank() }
                    val shouldSubmit = targetSlug != null || !game.isRealtimeMultiplayer
                    if (shouldSubmit) {
                        // The GameOver event is queued before submission starts, so the host sees
                        // it before any ReplayResult.
                        submitReplay(
                            slug = targetSlug ?: game.slug,
                            seed = seed,
                            finalScore = finalScore,
                            board = board,
                            movesRaw = movesArr,
                        )
                    }
                }
                "quit" -> dispatchOnMain(QuariDexEvent.Quit)
                "restart" -> dispatchOnMain(QuariDexEvent.Restart)
                "score" -> dispatchOnMain(QuariDexEvent.Score(
                    value = payload.optInt("value"),
                    delta = payload.optInt("delta"),
                ))
                "error" -> dispatchOnMain(QuariDexEvent.Error(
                    code = payload.optString("code"),
                    message = payload.optString("message"),
                    fatal = payload.optBoolean("fatal"),
                ))
                "achievement" -> dispatchOnMain(QuariDexEvent.Achievement(
                    id = payload.optString("id"),
                    value = if (payload.has("value") && !payload.isNull("value")) payload.optInt("value") else null,
                ))
                "matchAction" -> {
                    // Sends the serialized `payload.action` object as-is.
                    val action = payload.optJSONObject("action")
                    // A missing action, or no socket set, drops the message silently.
                    if (action != null) {
                        matchSocket?.send(action.toString())
                    }
                }
            }
        } catch (t: Throwable) {
            dispatchOnMain(QuariDexEvent.Error(
                code = "BRIDGE_PARSE_FAILED",
                message = t.message ?: t.toString(),
                fatal = false,
            ))
        }
    }

    // ── Replay submission ─────────────────────────────────────────────────────

    private fun submitReplay(
        slug: String,
        seed: Long,
        finalScore: Int,
        board: Any?,
        movesRaw: JSONArray,
    ) {
        // Network IO on Dispatchers.IO
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The moves array is sent exactly as received, and a null board is written as JSON
                // null so clientBoard is always present.
                val body = JSONObject().apply {
                    put("schemaVersion", 1)
                    put("seed", seed)
                    put("moves", movesRaw)
                    put("clientScore", finalScore)
                    put("clientBoard", board ?: JSONObject.NULL)
                }

                // The slug is encoded as a single path segment, so a slug like "a/b" cannot add
                // route segments.
                val responseStr = QuariDexClient.authorizedPost(
                    "v1/games/${encodePathSegment(slug)}/replay",
                    body.toString(),
                )
                // A non-JSON response throws here and is reported as REPLAY_SUBMIT_FAILED.
                val response = JSONObject(responseStr)

                val valid = response.optBoolean("valid")
                val serverScore = response.optInt("serverScore")
                // A missing rewards list gives an empty result, but an entry that is not an object
                // makes getJSONObject throw and fails the whole submission.
                val rewardsArr = response.optJSONArray("rewardsGranted") ?: JSONArray()
                val rewards = (0 until rewardsArr.length()).map {
                    jsonObjectToMap(rewardsArr.getJSONObject(it))
                }
                dispatchOnMain(QuariDexEvent.ReplayResult(valid, serverScore, rewards))
            } catch (t: Throwable) {
                dispatchOnMain(QuariDexEvent.Error(
                    code = "REPLAY_SUBMIT_FAILED",
                    message = t.message ?: t.toString(),
                    fatal = false,
                ))
            }
        }
    }

    /**
     * Uri.encode escapes "/" but leaves "." and ".." unchanged, and those would act as
     * dot-segments in the path. The require rejects them, and its exception is caught in
     * submitReplay.
     */
    private fun encodePathSegment(segment: String): String {
        require(segment != "." && segment != "..") { "Invalid slug: $segment" }
        return Uri.encode(segment)
    }

    /**
     * The conversion is shallow: nested objects and arrays stay as JSONObject or JSONArray, and
     * only JSON null is turned into null.
     */
    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = obj.opt(k)
            map[k] = if (v == JSONObject.NULL) null else v
        }
        return map
    }

    /**
     * Posting to the main looper keeps events from one thread in the order they were dispatched.
     */
    private fun dispatchOnMain(event: QuariDexEvent) {
        Handler(Looper.getMainLooper()).post { onEvent(event) }
    }

    // ── Companion helpers ─────────────────────────────────────────────────────

    companion object {
        /**
         * Inject QuariDex config into the WebView's JS context.
         * The config is passed base64-encoded.
         */
        fun callInit(webView: WebView, configJson: String) {
            // With NO_WRAP the output contains only letters, digits, "+", "/" and "=", so it can
            // sit inside the double-quoted JS string without escaping; the page has to decode it.
            val encoded = Base64.encodeToString(
                configJson.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
            webView.evaluateJavascript("window.QuariDex.init(\"$encoded\")", null)
        }

        /**
         * This and the following calls assume window.QuariDex already exists in the page, and they
         * ignore the script result by passing a null callback.
         */
        fun callStart(webView: WebView) {
            webView.evaluateJavascript("window.QuariDex.start()", null)
        }

        fun callPause(webView: WebView) {
            webView.evaluateJavascript("window.QuariDex.pause()", null)
        }

        fun callResume(webView: WebView) {
            webView.evaluateJavascript("window.QuariDex.resume()", null)
        }

        fun callRemoteEvent(webView: WebView, json: String) {
            val encoded = Base64.encodeToString(
                json.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
            // The same Base64 encoding as callInit keeps arbitrary JSON from breaking the
            // generated script.
            webView.evaluateJavascript("window.QuariDex.onRemoteEvent(\"$encoded\")", null)
        }
    }
}
