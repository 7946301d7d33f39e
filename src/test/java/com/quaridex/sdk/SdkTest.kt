/*
 * Drives the QuariDex SDK against a StubBackend on a loopback port, most tests first pointing the
 * SDK at it as a named player through useBackend. Several tests stop the stub and restart it on
 * the same port, so the SDK's URL stays valid while the network fails and recovers in the middle
 * of a test. Token renewal, the catalog's fallback answer, profile checks, match sockets and the
 * game and preset lookups are each checked through public calls, with polling through until
 * wherever the SDK answers on another thread.
 */
package com.quaridex.sdk

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaridex.demo.DEMO_API_KEY
import com.quaridex.demo.until
import com.quaridex.demo.useBackend
import com.quaridex.sdk.model.GameCatalogEntry
import com.quaridex.sdk.model.QuariDexGame
import com.quaridex.stubs.StubBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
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

    /**
     * Port 0 lets the stub pick a free port, and later restarts reuse it through backend.port.
     */
    @Before fun start() { url = backend.start() }
    @After fun stop() = backend.shutdown()

    @Test
    fun tokenIsCachedRenewedBeforeExpiryAndAfterIdentify() = runBlocking {
        backend.tokenLifetimeSeconds = 20 // inside the SDK's 30 s renewal margin
        useBackend(backend, url, "alice")
        QuariDex.blockedPlayers()
        // The stub counts every sign-in request since it was built, useBackend's included.
        assertEquals(3, backend.tokensIssued)
        backend.tokenLifetimeSeconds = 3600
        QuariDex.blockedPlayers()
        QuariDex.blockedPlayers()
        // Exactly one sign-in across the two calls: the first still held a 20 s token and renewed
        // it, and the long-lived token it got served the second.
        assertEquals(4, backend.tokensIssued)
        val bob = backend.player("bob")
        QuariDex.identify("bob")
        // Repeats the profile lookup until the stub reports bob's id, as identify may finish
        // later.
        until { runBlocking { QuariDex.getProfile() }.playerId.takeIf { it == bob } }
        assertEquals(5, backend.tokensIssued)

        // A renewal after identify that fails drops the previous player's token, so none acts as the wrong player.
        backend.shutdown()
        QuariDex.identify("carol")
        // With the backend down, waits until the token fetch for carol has failed.
        until { runCatching { runBlocking { QuariDexClient.ensurePlayerToken() } }.exceptionOrNull() }
        backend.start(backend.port)
        // After the restart, the profile must belong to carol, not to alice or bob.
        assertEquals(backend.player("carol"), QuariDex.getProfile().playerId)
    }

    @Test
    fun deviceSignInNeedsTheApiKey() {
        QuariDex.configure(com.quaridex.demo.context, "wrong-key", url)
        // forceRefresh makes a sign-in request; the stub answers 401 to a wrong X-QuariDex-Key,
        // and the message is expected to carry that status.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { QuariDexClient.ensurePlayerToken(forceRefresh = true) } }
        assertTrue(error.message!!.contains("HTTP 401"))
    }

    @Test
    fun catalogServesItsLastGoodAnswerWhenTheNetworkFails() {
        useBackend(backend, url, "alice")
        backend.shutdown()
        // No catalog has been fetched yet, so there is nothing to fall back on and the call
        // throws.
        assertThrows(Exception::class.java) { runBlocking { QuariDex.gameCatalog() } }
        backend.start(backend.port)
        var answer: Result<List<GameCatalogEntry>>? = null
        QuariDex.gameCatalog { answer = it }
        val slugs = until { answer }.getOrThrow().map { it.slug }
        // The order follows the stub's game list.
        assertEquals(listOf("snake", "sudoku", "tic-tac-toe", "ludo"), slugs)
        backend.shutdown()
        assertEquals(slugs, runBlocking { QuariDex.gameCatalog() }.map { it.slug })

        // An answer cut off while its body is read is a failure too: the last good answer stays and is served.
        val cut = MockWebServer().apply { start() }
        // Eight-byte chunks with a disconnect during the body: the status and headers arrive, but
        // the body never completes.
        cut.enqueue(MockResponse().setChunkedBody("[]".repeat(64), 8).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        QuariDex.configure(com.quaridex.demo.context, DEMO_API_KEY, cut.url("/").toString())
        assertEquals(slugs, runBlocking { QuariDex.gameCatalog() }.map { it.slug })
        cut.shutdown()
    }

    @Test
    fun profileTakesAPresetOrAPhotoAndChecksBeforeAnyRequest() = runBlocking {
        useBackend(backend, url, "alice")
        val jpeg = byteArrayOf(1, 2, 3)
        // A preset and a photo together are rejected.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { QuariDex.updateProfile("Al", "fox", jpeg, "image/jpeg") } }
        // So is a photo without its content type.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { QuariDex.updateProfile("Al", null, jpeg, null) } }
        // Both checks fail before any request, so the stub's profile still has no name.
        assertNull(QuariDex.getProfile().displayName)
    }

    @Test
    fun matchSocketHoldsFramesUntilDeliveringAndStopsOnATerminalClose() = runBlocking {
        useBackend(backend, url, "alice")
        // The stub answers 404 to an unknown room code, which the SDK is expected to raise as
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { QuariDex.joinMatch(QuariDexGame.Ludo, roomCode = "NOPE00") } }
        val match = QuariDex.joinMatch(QuariDexGame.Ludo, playerCount = 3, createRoom = true)
        val received = java.util.Collections.synchronizedList(mutableListOf<String>())
        val socket = MatchSocket().apply { onMessage = { received += it } }
        socket.connect(match.matchId, url)
        // Gives the socket time to open and the stub time to send its opening matchState, which
        // must be held until beginDelivering.
        Thread.sleep(500)
        assertTrue(received.isEmpty())
        socket.beginDelivering()
        assertTrue(until { received.firstOrNull() }.contains("\"matchState\""))
        socket.disconnect()

        // A disconnect made while the token is still being fetched leaves no socket opened after it.
        backend.tokenLifetimeSeconds = 20
        runBlocking { QuariDexClient.ensurePlayerToken(forceRefresh = true) }
        val late = java.util.Collections.synchronizedList(mutableListOf<String>())
        MatchSocket().apply { onMessage = { late += it }; beginDelivering(); connect(match.matchId, url); disconnect() }
        Thread.sleep(500)
        assertTrue(late.isEmpty())

        var closedWith: Int? = null
        // The stub closes with 4003 when the player has no seat in the match, and that code must
        // reach onTerminalClose.
        MatchSocket().apply { onTerminalClose = { code, _ -> closedWith = code } }.connect("no-such-match", url)
        assertEquals(4003, until { closedWith })
    }

    @Test
    fun aFrameArrivingWhileQueuedOnesAreDeliveredFollowsThem() = runBlocking {
        useBackend(backend, url, "alice")
        val match = QuariDex.joinMatch(QuariDexGame.Ludo, playerCount = 3, createRoom = true)
        val seatCounts = java.util.Collections.synchronizedList(mutableListOf<Int>())
        val firstDelivered = CountDownLatch(1)
        val lastArrived = CountDownLatch(1)
        // The first frame's handler waits for the three-seat frame, so carol's frame arrives while
        // the queued frames are still being delivered.
        val socket = MatchSocket().apply {
            onMessage = { text ->
                val seats = JSONObject(text).getJSONObject("payload").getJSONArray("seats").length()
                seatCounts += seats
                if (seats == 3) lastArrived.countDown()
                if (seatCounts.size == 1) { firstDelivered.countDown(); lastArrived.await(3, TimeUnit.SECONDS) }
            }
        }
        socket.connect(match.matchId, url)
        Thread.sleep(500)
        // Bob's join fills a second seat, and the stub pushes a two-seat frame to alice's held
        // socket.
        useBackend(backend, url, "bob")
        QuariDex.joinMatch(QuariDexGame.Ludo, roomCode = match.roomCode)
        Thread.sleep(300)
        // Run off the test thread so the blocking first handler cannot hold the test.
        thread { socket.beginDelivering() }
        assertTrue(firstDelivered.await(10, TimeUnit.SECONDS))
        useBackend(backend, url, "carol")
        QuariDex.joinMatch(QuariDexGame.Ludo, roomCode = match.roomCode)
        until { seatCounts.takeIf { it.size == 3 } }
        // Frames come from alice's open, bob's join and carol's join, and they must keep that
        // order.
        assertEquals(listOf(1, 2, 3), seatCounts.toList())
        socket.disconnect()
    }

    @Test
    fun gamesResolveByExactSlugAndPresetsByKnownId() {
        assertEquals(QuariDexGame.CheckersLive, QuariDexGame.fromSlug("checkers"))
        // Slug lookup is case-sensitive, so "Chess" finds nothing.
        assertNull(QuariDexGame.fromSlug("Chess"))
        assertTrue(QuariDexGame.Ludo.isRealtimeMultiplayer)
        assertFalse(QuariDexGame.Snake.isRealtimeMultiplayer)
        assertEquals("🦊", QuariDexAvatarPresets.emoji("fox"))
        assertNull(QuariDexAvatarPresets.emoji("dragon"))
        // Every listed preset id has an emoji.
        assertTrue(QuariDexAvatarPresets.ids.all { QuariDexAvatarPresets.emoji(it) != null })
    }
}
