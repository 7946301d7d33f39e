package com.quaridex.sdk

import android.content.Context
import com.quaridex.sdk.model.BlockedPlayersResponse
import com.quaridex.sdk.model.GameCatalogEntry
import com.quaridex.sdk.model.MatchJoinResult
import com.quaridex.sdk.model.QuariDexBlockedPlayer
import com.quaridex.sdk.model.QuariDexGame
import com.quaridex.sdk.model.QuariDexProfile
import com.quaridex.sdk.model.QuariDexReportReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Public SDK facade. Kotlin-first, but each suspending method has a
 * callback-based overload annotated with `@JvmStatic` so Java consumers
 * get usable static entry points AND a way to bridge the async results
 * back to their game thread.
 *
 * Lifecycle overloads take (...args, callback: (Result<T>) -> Unit).
 * Failures land in the `Result.Failure` branch; cancellation is rethrown.
 */
object QuariDex {
    @JvmStatic
    fun configure(context: Context, apiKey: String, baseUrl: String) {
        // Holding the application context keeps an Activity passed in here from being retained.
        QuariDexClient.configure(context.applicationContext, apiKey, baseUrl)
    }

    @JvmStatic
    fun identify(userId: String) {
        QuariDexClient.identify(userId)
    }

    @JvmStatic
    suspend fun gameCatalog(): List<GameCatalogEntry> {
        val raw = QuariDexClient.fetchCatalog()
        // This decodes with the lenient json below, the same as the explicit-serializer calls.
        return json.decodeFromString(raw)
    }

    @JvmStatic
    fun gameCatalog(callback: (Result<List<GameCatalogEntry>>) -> Unit) {
        // Each call builds its own scope that nothing keeps, so the caller cannot cancel it.
        // Dispatchers.Main runs the callback on the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                Result.success(gameCatalog())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /**
     * Submit a lead / partnership / support message to QuariDex. kind
     * defaults to "game_request".
     */
    @JvmStatic
    suspend fun submitContactRequest(
        name: String,
        email: String? = null,
        company: String? = null,
        phone: String? = null,
        message: String,
        kind: String = "game_request",
    ) {
        val body = JSONObject().apply {
            put("name", name)
            // org.json drops a key when put is given null. JSONObject.NULL keeps the key and sends
            // an explicit JSON null.
            put("email", email ?: JSONObject.NULL)
            put("company", company ?: JSONObject.NULL)
            put("phone", phone ?: JSONObject.NULL)
            put("message", message)
            put("source", "android")
            put("kind", kind)
        }
        QuariDexClient.apiKeyPost("/v1/contact-requests", body.toString())
    }

    @JvmStatic
    fun submitContactRequest(
        name: String,
        email: String?,
        company: String?,
        phone: String?,
        message: String,
        kind: String = "game_request",
        callback: (Result<Unit>) -> Unit,
    ) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                submitContactRequest(
                    name = name,
                    email = email,
                    company = company,
                    phone = phone,
                    message = message,
                    kind = kind,
                )
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /** Fetch the authenticated player's QuariDex profile. */
    @JvmStatic
    suspend fun getProfile(): QuariDexProfile {
        val raw = QuariDexClient.authorizedGet("v1/profile")
        return json.decodeFromString(QuariDexProfile.serializer(), raw)
    }

    /**
     * Update the authenticated player's display name and/or avatar (preset
     * key or photo).
     *
     * Pass at most one of [avatarPreset] or [avatarPhotoBytes] at a time;
     * [avatarPhotoBytes] and [avatarPhotoContentType] must be set together.
     *
     * @param displayName new display name.
     * @param avatarPreset a preset avatar key.
     * @param avatarPhotoBytes encoded image bytes.
     * @param avatarPhotoContentType the photo's MIME type, e.g.
     *   `"image/jpeg"` or `"image/png"`.
     */
    @JvmStatic
    suspend fun updateProfile(
        displayName: String? = null,
        avatarPreset: String? = null,
        avatarPhotoBytes: ByteArray? = null,
        avatarPhotoContentType: String? = null,
    ): QuariDexProfile {
        // Both may be null. These checks run before any request, so bad input throws
        // IllegalArgumentException locally, and the callback overload delivers it as a failure.
        require(avatarPreset == null || avatarPhotoBytes == null) {
            "updateProfile: pass at most one of avatarPreset or an avatar photo, not both"
        }
        // For example, bytes without a content type, or a content type without bytes, is rejected.
        require((avatarPhotoBytes == null) == (avatarPhotoContentType == null)) {
            "updateProfile: avatarPhotoBytes and avatarPhotoContentType must both be set or both be null"
        }
        val raw = QuariDexClient.updateProfile(
            displayName = displayName,
            avatarPreset = avatarPreset,
            photoBytes = avatarPhotoBytes,
            photoContentType = avatarPhotoContentType,
        )
        return json.decodeFromString(QuariDexProfile.serializer(), raw)
    }

    @JvmStatic
    fun updateProfile(
        displayName: String?,
        avatarPreset: String?,
        avatarPhotoBytes: ByteArray?,
        avatarPhotoContentType: String?,
        callback: (Result<QuariDexProfile>) -> Unit,
    ) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                Result.success(updateProfile(displayName, avatarPreset, avatarPhotoBytes, avatarPhotoContentType))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /** Fetch the players the authenticated user has blocked. */
    @JvmStatic
    suspend fun blockedPlayers(): List<QuariDexBlockedPlayer> {
        val raw = QuariDexClient.authorizedGet("v1/players/blocks")
        // Only the blocked list is returned, and other fields of the wrapper are dropped.
        return json.decodeFromString(BlockedPlayersResponse.serializer(), raw).blocked
    }

    @JvmStatic
    fun blockedPlayers(callback: (Result<List<QuariDexBlockedPlayer>>) -> Unit) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                Result.success(blockedPlayers())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /**
     * Block a player. Returns the refreshed blocked-player list.
     */
    @JvmStatic
    suspend fun blockPlayer(playerId: String): List<QuariDexBlockedPlayer> {
        val body = JSONObject().apply { put("playerId", playerId) }
        // The response is the full blocked list after the change, not just the new entry.
        val raw = QuariDexClient.authorizedPost("v1/players/blocks", body.toString())
        return json.decodeFromString(BlockedPlayersResponse.serializer(), raw).blocked
    }

    @JvmStatic
    fun blockPlayer(playerId: String, callback: (Result<List<QuariDexBlockedPlayer>>) -> Unit) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                Result.success(blockPlayer(playerId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /**
     * Remove a block on a player. Returns the refreshed blocked-player list.
     */
    @JvmStatic
    suspend fun unblockPlayer(playerId: String): List<QuariDexBlockedPlayer> {
        val raw = QuariDexClient.authorizedDelete("v1/players/blocks/$playerId")
        return json.decodeFromString(BlockedPlayersResponse.serializer(), raw).blocked
    }

    @JvmStatic
    fun unblockPlayer(playerId: String, callback: (Result<List<QuariDexBlockedPlayer>>) -> Unit) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                Result.success(unblockPlayer(playerId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /**
     * Submit an abuse report against another player.
     */
    @JvmStatic
    suspend fun reportPlayer(
        playerId: String,
        matchId: String? = null,
        reason: QuariDexReportReason,
        details: String? = null,
    ) {
        val body = JSONObject().apply {
            put("playerId", playerId)
            put("matchId", matchId ?: JSONObject.NULL)
            // The enum's wireValue is sent, so renaming an enum constant leaves the request
            // unchanged.
            put("reason", reason.wireValue)
            put("details", details ?: JSONObject.NULL)
        }
        QuariDexClient.authorizedPost("v1/players/reports", body.toString())
    }

    @JvmStatic
    fun reportPlayer(
        playerId: String,
        matchId: String?,
        reason: QuariDexReportReason,
        details: String?,
        callback: (Result<Unit>) -> Unit,
    ) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                reportPlayer(
                    playerId = playerId,
                    matchId = matchId,
                    reason = reason,
                    details = details,
                )
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /**
     * Join a match lobby for [game].
     *
     * @param game game the player wants to play.
     * @param playerCount custom lobby size; `null` is sent as JSON null.
     * @param createRoom when true, asks the backend to open a fresh private room.
     * @param roomCode join the private room with this code; `null` omits it.
     */
    @JvmStatic
    suspend fun joinMatch(
        game: QuariDexGame,
        playerCount: Int? = null,
        createRoom: Boolean = false,
        roomCode: String? = null,
    ): MatchJoinResult {
        val body = JSONObject().apply {
            // playerCount is always sent, as JSON null when unset, while createRoom and roomCode
            // are left out when unset. joinMatch(game) sends {"playerCount":null}. createRoom=true
            // with roomCode "ABC" sends {"playerCount":null,"createRoom":true,"roomCode":"ABC"},
            // and no check stops that pair.
            if (playerCount != null) put("playerCount", playerCount) else put("playerCount", JSONObject.NULL)
            if (createRoom) put("createRoom", true)
            if (roomCode != null) put("roomCode", roomCode)
        }
        val raw = QuariDexClient.authorizedPost("v1/games/${game.slug}/matches/join", body.toString())
        return json.decodeFromString(MatchJoinResult.serializer(), raw)
    }

    /**
     * The Kotlin defaults do not reach Java here either. A Java caller must pass all five
     * arguments.
     */
    @JvmStatic
    fun joinMatch(
        game: QuariDexGame,
        playerCount: Int? = null,
        createRoom: Boolean = false,
        roomCode: String? = null,
        callback: (Result<MatchJoinResult>) -> Unit,
    ) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val result = try {
                Result.success(joinMatch(game, playerCount, createRoom, roomCode))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            callback(result)
        }
    }

    /**
     * Extra response fields are skipped instead of failing decoding. Missing required fields still
     * throw, and the callback overloads report that as a failure.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
