package com.quaridex.sdk

import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.quaridex.sdk.model.QuariDexEvent
import com.quaridex.sdk.model.QuariDexGame
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Forces vertical scrolling and blocks horizontal scrolling, whatever overflow or height the page
 * sets.
 */
private const val ALLOW_PAGE_SCROLL_SCRIPT = """
(function () {
  var style = document.createElement('style');
  style.textContent = 'html, body { overflow-y: auto !important; overflow-x: hidden !important; height: auto !important; min-height: 100% !important; }';
  document.head.appendChild(style);
})();
"""

/**
 * Composable that renders a WebView hosting the QuariDex game SDK.
 *
 * Loads the game bundle via [WebViewAssetLoader], served on the HTTPS
 * origin `https://appassets.androidplatform.net`.
 *
 * For realtime multiplayer games a [MatchSocket] is opened once the page
 * has finished loading (when [matchId] is set); its messages are forwarded
 * to the web SDK and opponent details are reported through [onEvent].
 *
 * @param game       the [QuariDexGame] identifying the bundle and context.
 * @param configJson the serialized `QuariDexConfig` JSON that is passed
 *                   to the web SDK's init call after page load.
 * @param onEvent    Compose lambda invoked when the web SDK emits an event.
 * @param matchId    the match to join over the match socket, if any.
 */
@Composable
fun QuariDexScreen(
    game: QuariDexGame,
    configJson: String,
    onEvent: (QuariDexEvent) -> Unit,
    matchId: String? = null,
) {
    val context = LocalContext.current
    // Holds the disk-cached bundle directory across the lifetime of the
    // WebView so that PathHandler can serve files from it. We use a
    // mutable holder because the directory is resolved asynchronously
    // after the WebView is created.
    val cachedDirectoryRef = remember { AtomicReference<java.io.File?>(null) }

    val webViewState = remember { mutableStateOf<WebView?>(null) }

    val bridge = remember(game) {
        QuariDexJsBridge(game = game) { event ->
            onEvent(event)
        }
    }

    val matchSocket = remember(game) {
        if (game.isRealtimeMultiplayer) MatchSocket() else null
    }

    // Ensures the socket is only connected once, even if the page reloads.
    val didOpenSocket = remember(game) { AtomicBoolean(false) }

    // Player id -> (display name, avatar URL) collected from lobby seats.
    val lobbyProfileCache = remember(game) { LinkedHashMap<String, Pair<String?, String?>>() }

    // Wire socket callbacks: forward messages to the page and report
    // opponent details and terminal closes to the host app.
    LaunchedEffect(matchSocket) {
        matchSocket?.onMessage = { json ->
            val webView = webViewState.value
            if (webView != null) {
                // WebView calls must run on the main thread; posting makes that hold whatever
                // thread invokes the callback.
                Handler(Looper.getMainLooper()).post {
                    QuariDexJsBridge.callRemoteEvent(webView, json)
                }
            }
            val opponentInfo = extractOpponentInfo(json, lobbyProfileCache)
            if (opponentInfo != null) {
                // Posted to the main thread so onEvent always runs there, like the other event
                // callbacks.
                Handler(Looper.getMainLooper()).post { onEvent(opponentInfo) }
            }
        }
        // An empty close reason falls back to a generic message; the close code is always
        // appended.
        matchSocket?.onTerminalClose = { code, reason ->
            val message = reason.ifEmpty { "match connection closed" }
            Handler(Looper.getMainLooper()).post {
                onEvent(QuariDexEvent.Error("MATCH_CLOSED", "$message (close code $code)", false))
            }
        }
    }

    // A new game gets a new WebView, with its own bridge, socket and page.
    key(game) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    overScrollMode = WebView.OVER_SCROLL_NEVER

                    // WebViewAssetLoader with two PathHandlers:
                    //  - /bundle/  -> disk-cached bundle contents
                    //  - /bundled-assets/ -> fallback to assets/ directory
                    val assetLoader = WebViewAssetLoader.Builder()
                        .addPathHandler("/bundle/", LazyDirectoryPathHandler(ctx, cachedDirectoryRef))
                        .addPathHandler("/bundled-assets/", WebViewAssetLoader.AssetsPathHandler(ctx))
                        .build()

                    // Set before the page loads, so the bridge already holds the socket (or null) when
                    // the page's script first calls it.
                    bridge.matchSocket = matchSocket

                    // Register the JS Bridge before the page loads.
                    addJavascriptInterface(bridge, "QuariDexNative")

                    webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest,
                        ): WebResourceResponse? {
                            // The asset loader returns null for paths outside its handlers, which lets
                            // the WebView load those normally.
                            return assetLoader.shouldInterceptRequest(request.url)
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            super.onPageFinished(view, url)
                            // Init must receive the config before start runs.
                            QuariDexJsBridge.callInit(view, configJson)
                            QuariDexJsBridge.callStart(view)
                            // Injected after load so the style tag is appended to the existing head
                            // and its !important rules override the page's CSS.
                            view.evaluateJavascript(ALLOW_PAGE_SCROLL_SCRIPT, null)
                            // onPageFinished can fire again on a reload or navigation; compareAndSet
                            // lets only the first call connect.
                            if (matchSocket != null && matchId != null && didOpenSocket.compareAndSet(false, true)) {
                                // Connecting after init and start means the page is set up before any
                                // socket message is forwarded to it.
                                matchSocket.connect(matchId, QuariDexClient.currentBaseUrl())
                                matchSocket.beginDelivering()
                            }
                        }
                    }

                    webViewState.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Tear down the socket and this game's WebView when leaving the composition or changing game.
    DisposableEffect(game) {
        val webView = webViewState.value
        onDispose {
            matchSocket?.disconnect()
            webView?.destroy()
            // Clearing the reference makes later socket messages skip the destroyed WebView; a newer
            // game's WebView is kept.
            if (webViewState.value === webView) webViewState.value = null
        }
    }

    // Resolve the bundle once the WebView is ready.
    LaunchedEffect(game) {
        val view = webViewState.value ?: return@LaunchedEffect
        when (val resolution = BundleCache.resolve(context, game)) {
            is BundleCache.BundleResolution.DiskCache -> {
                // The directory must be set before loadUrl, or /bundle/ requests would find no
                // directory to serve from.
                cachedDirectoryRef.set(resolution.directory)
                // The disk-cached bundle is served by the /bundle/ PathHandler.
                view.loadUrl(
                    "https://appassets.androidplatform.net/bundle/${resolution.entryFile}"
                )
            }
            is BundleCache.BundleResolution.BundledAssets -> {
                // Fallback: the /bundled-assets/ PathHandler maps to the
                // APK's assets/ directory.
                view.loadUrl(
                    "https://appassets.androidplatform.net/bundled-assets/${resolution.assetsSubpath}/${resolution.entryFile}"
                )
            }
            is BundleCache.BundleResolution.Failure -> {
                onEvent(resolution.error)
            }
        }
    }
}

/**
 * Parses a `matchState` socket message and returns the first opponent seat,
 * enriched with any lobby profile data seen so far. Lobby seats update
 * [lobbyProfileCache] as a side effect.
 */
private fun extractOpponentInfo(
    json: String,
    lobbyProfileCache: MutableMap<String, Pair<String?, String?>>,
): QuariDexEvent.OpponentInfo? {
    val root = try {
        JSONObject(json)
    } catch (e: Exception) {
        return null
    }
    if (root.optString("type") != "matchState") return null
    // A blank matchId is treated as absent, and no event is produced.
    val matchId = root.optString("matchId").takeIf { it.isNotBlank() } ?: return null
    val payload = root.optJSONObject("payload") ?: return null
    val you = payload.optJSONObject("you") ?: return null
    // optInt yields 0 for a missing key, which would clash with a real seat 0, so presence is
    // checked first.
    if (!you.has("seat")) return null
    val mySeat = you.optInt("seat")

    val waitingSeats = payload.optJSONObject("lobby")?.optJSONArray("seats")
    if (waitingSeats != null) {
        for (i in 0 until waitingSeats.length()) {
            val seat = waitingSeats.optJSONObject(i) ?: continue
            val playerId = seat.optString("playerId").takeIf { it.isNotBlank() } ?: continue
            // On a JSON null, org.json's optString returns the text "null", so nulls are checked
            // explicitly; blank values also count as absent.
            val displayName = if (seat.isNull("displayName")) {
                null
            } else {
                seat.optString("displayName").takeIf { it.isNotBlank() }
            }
            val avatarUrl = if (seat.isNull("avatarUrl")) {
                null
            } else {
                seat.optString("avatarUrl").takeIf { it.isNotBlank() }
            }
            lobbyProfileCache[playerId] = displayName to avatarUrl
        }
    }

    // Lobby seats, when present, double as the seat list, so their profiles are cached just above
    // before the opponent lookup; otherwise the top-level payload seats are used.
    val seats = waitingSeats ?: payload.optJSONArray("seats") ?: return null
    for (i in 0 until seats.length()) {
        val seat = seats.optJSONObject(i) ?: continue
        // Seats without a number are skipped for the same reason, so a missing value is never read
        // as seat 0.
        if (!seat.has("seat") || seat.optInt("seat") == mySeat) continue
        val playerId = seat.optString("playerId").takeIf { it.isNotBlank() } ?: continue
        val cached = lobbyProfileCache[playerId]
        return QuariDexEvent.OpponentInfo(playerId, matchId, cached?.first, cached?.second)
    }
    return null
}
