/*
 * Keeps configuration, a cached player token with its expiry and a cached device hash in one
 * singleton, with that shared state read and written under the object's monitor. configure must
 * run first, because every request reads baseUrl (and the key-authenticated ones apiKey) and
 * throws IllegalStateException while they are null. Authenticated calls first go through
 * ensurePlayerToken, which reuses the cached token until 30s before it expires and otherwise has
 * requestNewToken post the device hash and externalUserId to /v1/auth/device. Most requests use
 * HttpURLConnection on the IO dispatcher, while updateProfile uses OkHttp for its multipart body.
 * fetchCatalog falls back to a SharedPreferences copy of the last successful catalog response.
 */
package com.quaridex.sdk

import android.content.Context
import android.provider.Settings
import com.quaridex.sdk.util.Sha256
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the QuariDex Player API.
 *
 * Manages:
 *  - Stable device hash (Settings.Secure ANDROID_ID, SHA-256 hashed, never the raw value)
 *  - Player identity identification (`identify(userId)`)
 *  - Player JWT lifecycle: obtain via POST /v1/auth/device, cache, refresh ~30s before expiry
 *  - Authenticated GET / POST / PUT (multipart) / DELETE to the API
 */
object QuariDexClient {

    /**
     * One preferences file holds both the fallback device identifier and the cached catalog body.
     */
    private const val PREFS_NAME = "quaridex_prefs"
    private const val PREF_DEVICE_ID = "quaridex_device_id"
    /**
     * A token whose expiry is at T is reused only while now < T - 30_000. For example, a token
     * issued with expiresIn 3600 is served from cache for 3570 seconds.
     */
    private const val EXPIRY_SAFETY_MARGIN_MS = 30_000L

    /**
     * Only updateProfile uses this client, and it is built on first use. Its 15s timeouts match
     * the ones set on each HttpURLConnection.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15_000, TimeUnit.MILLISECONDS)
            .readTimeout(15_000, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * All four fields stay null until configure sets them. Every request method checks for null
     * and throws instead of sending a request.
     */
    private var appContext: Context? = null
    private var apiKey: String? = null
    private var baseUrl: String? = null
    private var externalUserId: String? = null

    /**
     * requestNewToken writes the token and its expiry together inside one synchronized block. The
     * identify failure path may null the token alone, and a null token always forces a new
     * request.
     */
    private var cachedToken: String? = null
    private var cachedTokenExpiryAtMs: Long = 0L
    /**
     * The hash is computed once per process. Later calls return it without reading settings or
     * preferences.
     */
    private var cachedDeviceHash: String? = null

    /**
     * The SupervisorJob keeps one failed background refresh from cancelling the scope, so later
     * identify calls can still launch.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized
    fun configure(context: Context, apiKey: String, baseUrl: String) {
        // Stores the application context, which lives as long as the process, rather than whatever
        // context the caller passed in.
        this.appContext = context.applicationContext
        this.apiKey = apiKey
        // Trailing slashes are stripped, so "host/" becomes "host" and every "$base/path" built
        // later has exactly one separator.
        this.baseUrl = baseUrl.trimEnd('/')
    }

    /** Identifies the current player; the next token request sends this value as externalUserId. */
    @Synchronized
    fun identify(userId: String) {
        this.externalUserId = userId
        // If a token is already cached, request a new one in the background.
        val previousToken = cachedToken
        // With no cached token nothing is launched, and the next ensurePlayerToken call sends the
        // new id. With one cached, the refresh replaces it so the earlier player's token stops
        // being served.
        if (previousToken != null) {
            backgroundScope.launch {
                try {
                    // On success requestNewToken overwrites cachedToken and its expiry with the
                    // new player's values.
                    requestNewToken()
                } catch (e: Exception) {
                    // The cached token is still the previous player's: drop it, so the next call asks again.
                    synchronized(this@QuariDexClient) { if (cachedToken == previousToken) cachedToken = null }
                }
            }
        }
    }

    /**
     * Returns a stable hash uniquely identifying this device install.
     * Uses Settings.Secure.ANDROID_ID when available, falls back to a generated UUID persisted
     * in SharedPreferences for environments where the secure setting is unavailable.
     * The raw identifier is hashed with SHA-256 and only the hex hash is returned.
     */
    @Synchronized
    internal fun getDeviceHash(): String {
        // Because the method is @Synchronized, concurrent first calls generate and store the
        // identifier only once.
        cachedDeviceHash?.let { return it }

        val context = appContext
            ?: throw IllegalStateException("QuariDexClient.configure(context, ...) must be called before use.")

        // A null or blank ANDROID_ID falls back to a UUID stored in preferences. The UUID is
        // created on the first such call and reused after that, so the hash stays stable across
        // restarts.
        val raw: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: run {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.getString(PREF_DEVICE_ID, null) ?: run {
                    val generated = UUID.randomUUID().toString()
                    // apply() writes asynchronously, and the generated value is returned straight
                    // away.
                    prefs.edit().putString(PREF_DEVICE_ID, generated).apply()
                    generated
                }
            }

        // Only the hashed value is kept in a field and returned; the raw identifier is not stored
        // anywhere in this object.
        val hashed = Sha256.sha256Hex(raw)
        cachedDeviceHash = hashed
        return hashed
    }

    /** Returns a cached, valid Player JWT — refreshing it ~30s before expiry. */
    suspend fun ensurePlayerToken(forceRefresh: Boolean = false): String {
        // The cached token and its expiry are each read under the lock, so the comparison below
        // runs without holding it.
        val existing = synchronized(this) { cachedToken }
        val expiresAt = synchronized(this) { cachedTokenExpiryAtMs }
        val now = System.currentTimeMillis()

        // Example: if expiresAt is 1_000_000, a call at now = 969_999 returns the cached token,
        // while one at 970_000 asks for a new token. forceRefresh = true always asks for a new
        // one.
        if (!forceRefresh && existing != null && now < expiresAt - EXPIRY_SAFETY_MARGIN_MS) {
            return existing
        }

        return requestNewToken()
    }

    /**
     * Runs on the IO dispatcher and throws before any network work if configure has not supplied
     * the key and base URL.
     */
    private suspend fun requestNewToken(): String = withContext(Dispatchers.IO) {
        val key = synchronized(this@QuariDexClient) { apiKey }
            ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")
        val base = synchronized(this@QuariDexClient) { baseUrl }
            ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")

        // getDeviceHash locks the same monitor, so a cold first call may block briefly on disk
        // reads.
        val deviceHash = getDeviceHash()
        val currentExternalUserId = synchronized(this@QuariDexClient) { externalUserId }

        val bodyJson = JSONObject().apply {
            put("deviceHash", deviceHash)
            // JSONObject.NULL keeps the key present with a JSON null value. In org.json, putting a
            // plain Kotlin null would remove the key instead.
            if (currentExternalUserId != null) {
                put("externalUserId", currentExternalUserId)
            } else {
                put("externalUserId", JSONObject.NULL)
            }
        }

        val url = URL("$base/v1/auth/device")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("X-QuariDex-Key", key)
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 15_000
            readTimeout = 15_000
        }

        try {
            // The use block closes the writer and output stream, which finishes the request body
            // before responseCode is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(bodyJson.toString())
                writer.flush()
            }

            // Reading responseCode sends the request if needed and blocks until the status line
            // arrives.
            val status = connection.responseCode
            // Any non-2xx status throws, and its message carries whatever error body could be
            // read. The cache is left untouched.
            if (status !in 200..299) {
                val err = readStreamSafely(connection.errorStream)
                throw IllegalStateException("QuariDex /v1/auth/device failed with HTTP $status: $err")
            }

            val responseText = readStream(connection.inputStream)
            val json = JSONObject(responseText)
            val token = json.getString("token")
            // expiresIn is in seconds. For example, 900 gives an expiry of the current time +
            // 900_000 ms.
            val expiresInSeconds = json.getLong("expiresIn")

            synchronized(this@QuariDexClient) {
                cachedToken = token
                // The expiry is measured from when the response is handled, not from when the
                // request was sent.
                cachedTokenExpiryAtMs = System.currentTimeMillis() + expiresInSeconds * 1000L
            }
            token
        } finally {
            // The connection is disconnected in finally, so it is released on success, on an HTTP
            // error and on a parse failure alike.
            connection.disconnect()
        }
    }

    /**
     * Returns the slash-trimmed base, or throws if configure has not run.
     */
    fun currentBaseUrl(): String =
        synchronized(this) {
            baseUrl ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")
        }

    /** Unauthenticated POST with the `X-QuariDex-Key` header. */
    suspend fun apiKeyPost(path: String, jsonBody: String): String =
        withContext(Dispatchers.IO) {
            val base = synchronized(this@QuariDexClient) { baseUrl }
                ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")
            val key = synchronized(this@QuariDexClient) { apiKey }
                ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")

            // Leading slashes in the path are trimmed, so "/v1/x" and "v1/x" both become
            // "$base/v1/x".
            val url = URL("$base/${path.trimStart('/')}")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("X-QuariDex-Key", key)
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 15_000
                readTimeout = 15_000
            }
            try {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(jsonBody); writer.flush()
                }
                val status = connection.responseCode
                if (status !in 200..299) {
                    val err = readStreamSafely(connection.errorStream)
                    throw IllegalStateException("QuariDex POST $path failed with HTTP $status: $err")
                }
                // The 2xx body is returned as raw text; parsing it is left to the caller.
                readStream(connection.inputStream)
            } finally {
                connection.disconnect()
            }
        }

    /** Authenticated GET. Adds the Player JWT in the `Authorization` header. */
    suspend fun authorizedGet(path: String): String = withContext(Dispatchers.IO) {
        val base = synchronized(this@QuariDexClient) { baseUrl }
            ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")

        // This may first run a token POST inside the same IO context, and only then does the GET
        // go out.
        val token = ensurePlayerToken()

        val url = URL("$base/${path.trimStart('/')}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 15_000
            readTimeout = 15_000
        }

        try {
            // A GET sends no body, so reading the status is what performs the request.
            val status = connection.responseCode
            if (status !in 200..299) {
                val err = readStreamSafely(connection.errorStream)
                throw IllegalStateException("QuariDex GET $path failed with HTTP $status: $err")
            }
            readStream(connection.inputStream)
        } finally {
            connection.disconnect()
        }
    }

    /** Authenticated POST. Adds the Player JWT in the `Authorization` header and a JSON body. */
    suspend fun authorizedPost(path: String, jsonBody: String): String = withContext(Dispatchers.IO) {
        val base = synchronized(this@QuariDexClient) { baseUrl }
            ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")

        // The token is obtained before the connection opens, so a failed token request stops the
        // POST from being sent at all.
        val token = ensurePlayerToken()

        val url = URL("$base/${path.trimStart('/')}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 15_000
            readTimeout = 15_000
        }

        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(jsonBody)
                writer.flush()
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val err = readStreamSafely(connection.errorStream)
                throw IllegalStateException("QuariDex POST $path failed with HTTP $status: $err")
            }
            readStream(connection.inputStream)
        } finally {
            connection.disconnect()
        }
    }

    /** Authenticated DELETE. Adds the Player JWT in the `Authorization` header. */
    suspend fun authorizedDelete(path: String): String = withContext(Dispatchers.IO) {
        val base = synchronized(this@QuariDexClient) { baseUrl }
            ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")

        // Same token flow as the GET: a cached token is used if it is still valid, otherwise a new
        // one is fetched first.
        val token = ensurePlayerToken()

        val url = URL("$base/${path.trimStart('/')}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 15_000
            readTimeout = 15_000
        }

        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                val err = readStreamSafely(connection.errorStream)
                throw IllegalStateException("QuariDex DELETE $path failed with HTTP $status: $err")
            }
            readStream(connection.inputStream)
        } finally {
            connection.disconnect()
        }
    }

    /** Authenticated PUT with multipart/form-data. */
    suspend fun updateProfile(
        displayName: String?,
        avatarPreset: String?,
        photoBytes: ByteArray?,
        photoContentType: String?
    ): String = withContext(Dispatchers.IO) {
        val base = synchronized(this@QuariDexClient) { baseUrl }
            ?: throw IllegalStateException("QuariDexClient.configure(...) must be called before use.")

        val token = ensurePlayerToken()

        // Each part is added only when its argument is non-null, and the photo only when both
        // bytes and content type are given. If every argument is null, the builder has no parts,
        // and OkHttp's build() rejects an empty multipart body with IllegalStateException.
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (displayName != null) bodyBuilder.addFormDataPart("displayName", displayName)
        if (avatarPreset != null) bodyBuilder.addFormDataPart("avatarPreset", avatarPreset)
        if (photoBytes != null && photoContentType != null) {
            bodyBuilder.addFormDataPart(
                "avatarPhoto",
                "avatar",
                photoBytes.toRequestBody(photoContentType.toMediaType())
            )
        }

        val request = Request.Builder()
            .url("$base/v1/profile")
            .header("Authorization", "Bearer $token")
            .put(bodyBuilder.build())
            .build()

        // execute() blocks, which is acceptable here on the IO dispatcher. use closes the response
        // on every path.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw IllegalStateException("QuariDex PUT v1/profile failed with HTTP ${response.code}: $body")
            }
            body
        }
    }

    /**
     * GET /v1/catalog with the player JWT.
     *
     * Resilient: when the network call fails (offline, 5xx, timeout, …), the most recently cached
     * JSON body is returned instead so callers always have something to render. The cache is
     * persisted to `SharedPreferences` keyed by a fixed key on every successful fetch.
     *
     * Throws the original network exception only when no cached payload exists.
     */
    suspend fun fetchCatalog(): String {
        // A successful fetch is cached and returned. On a failure the last cached copy is served,
        // and the error is thrown only when no copy exists.
        return try {
            val raw = authorizedGet("v1/catalog")
            cacheCatalog(raw)
            raw
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If there is no cached copy, the original network or HTTP exception is rethrown
            // unchanged.
            readCachedCatalog() ?: throw e
        }
    }

    private fun cacheCatalog(raw: String) {
        // Without a stored context the method returns without caching anything.
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_CATALOG_CACHE, raw)
            .apply()
    }

    private fun readCachedCatalog(): String? {
        // Returns null when there is no context or nothing has been cached yet.
        val ctx = appContext ?: return null
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_CATALOG_CACHE, null)
    }

    private const val PREF_CATALOG_CACHE = "quaridex_catalog_cache"

    /** Reads a successful response's body; a failed read throws rather than passing for an empty body. */
    private fun readStream(stream: InputStream): String =
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }

    /**
     * Error streams may be null or fail partway through a read. Both cases yield "", so callers
     * raise the HTTP status error rather than a read error.
     */
    private fun readStreamSafely(stream: InputStream?): String {
        if (stream == null) return ""
        return try {
            readStream(stream)
        } catch (e: Exception) {
            ""
        }
    }
}
