package com.quaridex.sdk

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaridex.demo.until
import com.quaridex.demo.useBackend
import com.quaridex.sdk.model.GameCatalogEntry
import com.quaridex.sdk.model.QuariDexGame
import com.quaridex.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SdkTest {
    private val backend = StubBackend()
    private lateinit var url: String

    @Before fun start() { url = backend.start() }
    @After fun stop() = backend.shutdown()

    @Test
    fun tokenIsCachedRenewedBeforeExpiryAndAfterIdentify() = runBlocking {
        backend.tokenLifetimeSeconds = 20 // inside the SDK's 30 s renewal margin
        useBackend(backend, url, "alice")
        QuariDex.blockedPlayers()
        assertEquals(3, backend.tokensIssued)
        backend.tokenLifetimeSeconds = 3600
        QuariDex.blockedPlayers()
        QuariDex.blockedPlayers()
        assertEquals(4, backend.tokensIssued)
        val bob = backend.player("bob")
        QuariDex.identify("bob")
        until { runBlocking { QuariDex.getProfile() }.playerId.takeIf { it == bob } }
        assertEquals(5, backend.tokensIssued)
    }

    @Test
    fun deviceSignInNeedsTheApiKey() {
        QuariDex.configure(com.quaridex.demo.context, "wrong-key", url)
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { QuariDexClient.ensurePlayerToken(forceRefresh = true) } }
        assertTrue(error.message!!.contains("HTTP 401"))
    }

    @Test
    fun catalogServesItsLastGoodAnswerWhenTheNetworkFails() {
        useBackend(backend, url, "alice")
        backend.shutdown()
        assertThrows(Exception::class.java) { runBlocking { QuariDex.gameCatalog() } }
        backend.start(backend.port)
        var answer: Result<List<GameCatalogEntry>>? = null
        QuariDex.gameCatalog { answer = it }
        val slugs = until { answer }.getOrThrow().map { it.slug }
        assertEquals(listOf("snake", "sudoku", "tic-tac-toe", "ludo"), slugs)
        backend.shutdown()
        assertEquals(slugs, runBlocking { QuariDex.gameCatalog() }.map { it.slug })
    }

    @Test
    fun profileTakesAPresetOrAPhotoAndChecksBeforeAnyRequest() = runBlocking {
        useBackend(backend, url, "alice")
        val jpeg = byteArrayOf(1, 2, 3)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { QuariDex.updateProfile("Al", "fox", jpeg, "image/jpeg") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { QuariDex.updateProfile("Al", null, jpeg, null) } }
        assertNull(QuariDex.getProfile().displayName)
    }

    @Test
    fun matchSocketHoldsFramesUntilDeliveringAndStopsOnATerminalClose() = runBlocking {
        useBackend(backend, url, "alice")
        assertThrows(IllegalStateException::class.java) { runBlocking { QuariDex.joinMatch(QuariDexGame.Ludo, roomCode = "NOPE00") } }
        val match = QuariDex.joinMatch(QuariDexGame.Ludo, playerCount = 3, createRoom = true)
        val received = java.util.Collections.synchronizedList(mutableListOf<String>())
        val socket = MatchSocket().apply { onMessage = { received += it } }
        socket.connect(match.matchId, url)
        Thread.sleep(500)
        assertTrue(received.isEmpty())
        socket.beginDelivering()
        assertTrue(until { received.firstOrNull() }.contains("\"matchState\""))
        socket.disconnect()

        var closedWith: Int? = null
        MatchSocket().apply { onTerminalClose = { code, _ -> closedWith = code } }.connect("no-such-match", url)
        assertEquals(4003, until { closedWith })
    }

    @Test
    fun gamesResolveByExactSlugAndPresetsByKnownId() {
        assertEquals(QuariDexGame.CheckersLive, QuariDexGame.fromSlug("checkers"))
        assertNull(QuariDexGame.fromSlug("Chess"))
        assertTrue(QuariDexGame.Ludo.isRealtimeMultiplayer)
        assertFalse(QuariDexGame.Snake.isRealtimeMultiplayer)
        assertEquals("🦊", QuariDexAvatarPresets.emoji("fox"))
        assertNull(QuariDexAvatarPresets.emoji("dragon"))
        assertTrue(QuariDexAvatarPresets.ids.all { QuariDexAvatarPresets.emoji(it) != null })
    }
}
