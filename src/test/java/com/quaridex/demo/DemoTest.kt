package com.quaridex.demo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.QuariDexClient
import com.quaridex.sdk.QuariDexJsBridge
import com.quaridex.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Polls [probe] on the main thread, running its queued work, until it answers. */
fun <T : Any> until(timeoutMs: Long = 10_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Points the SDK at [backend] as [userId], so no token of an earlier test's backend is used: a token of the new
 * backend, then the one identify renews it with in the background, once the SDK holds it.
 */
fun useBackend(backend: StubBackend, url: String, userId: String) {
    val issued = backend.tokensIssued
    QuariDex.configure(context, DEMO_API_KEY, url)
    val first = runBlocking { QuariDexClient.ensurePlayerToken(forceRefresh = true) }
    QuariDex.identify(userId)
    val cached = QuariDexClient::class.java.getDeclaredField("cachedToken").apply { isAccessible = true }
    until { backend.tokensIssued.takeIf { it == issued + 2 && cached.get(QuariDexClient) != first } }
}

/** A stand-in backend per test, and MainActivity launched against it as the program starts it. */
abstract class DemoTest {
    @get:Rule val rule = createEmptyComposeRule()
    val backend = StubBackend()
    lateinit var url: String
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startBackend() { url = backend.start() }

    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        backend.shutdown()
    }

    fun launch(onboarded: Boolean = true, beforeStart: () -> Unit = {}, extras: Intent.() -> Unit = {}) {
        if (onboarded) {
            context.getSharedPreferences("quaridex_demo_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("has_seen_onboarding", true).putBoolean("has_set_profile", true).commit()
        }
        useBackend(backend, url, "demo-user")
        beforeStart()
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("debug_base_url", url).apply(extras))
    }

    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun me(): String = backend.player("demo-user")

    /** The game's WebView (other than [previous]) once it has loaded its page, after the page reported it finished loading. */
    fun loadedGamePage(previous: WebView? = null): WebView {
        val page = until {
            rule.waitForIdle()
            var view: WebView? = null
            scenario.onActivity { view = findWebView(it.window.decorView) }
            view?.takeIf { it !== previous && shadowOf(it).lastLoadedUrl != null }
        }
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        return page
    }

    /** The text that [page]'s client serves for the page it loaded last. */
    fun served(page: WebView): String {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(page).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(page).webViewClient.shouldInterceptRequest(page, request)!!.data.bufferedReader().readText()
    }

    fun bridge(page: WebView) = shadowOf(page).getJavascriptInterface("QuariDexNative") as QuariDexJsBridge

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /** Another player, playing from another device: signs in and joins a match over HTTP. */
    fun otherPlayerJoins(userId: String, slug: String, body: String): JSONObject {
        val token = post("/v1/auth/device", """{"deviceHash":"$userId-device","externalUserId":"$userId"}""", "X-QuariDex-Key", DEMO_API_KEY).getString("token")
        return post("/v1/games/$slug/matches/join", body, "Authorization", "Bearer $token")
    }

    private fun post(path: String, body: String, header: String, value: String): JSONObject {
        val request = Request.Builder().url(url + path).header(header, value).post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }
}
