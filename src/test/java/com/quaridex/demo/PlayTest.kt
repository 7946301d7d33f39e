/*
 * Drives gameplay in the demo: a solo bundle with its replay result, a screen switched to another
 * game, a private room with blocking and reporting, room invite links and the debug slug extra.
 * Each test finds the game's WebView through loadedGamePage, then posts JSON messages to its
 * JavaScript bridge as the game page would, and checks the screen, the backend or the toasts. One
 * test calls parseRoomInviteLink directly without the UI.
 */
package com.quaridex.demo

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.quaridex.sdk.QuariDexScreen
import com.quaridex.sdk.model.QuariDexGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PlayTest : DemoTest() {
    /**
     * Reads the code out of the "Room code: X" text; \w+ stops at the first character that isn't a
     * letter, digit or underscore.
     */
    private fun roomCodeOnScreen(): String {
        waitFor("Room code:", substring = true)
        val text = rule.onNodeWithText("Room code:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        return Regex("Room code: (\\w+)").find(text)!!.groupValues[1]
    }

    @Test
    fun aSoloGameLoadsItsBundleAndShowsTheReplayResult() {
        launch()
        waitFor("Sudoku")
        click("Sudoku")
        waitFor("Screenshot:", substring = true)
        click("Play")
        val page = loadedGamePage()
        // Pages load from an appassets.androidplatform.net URL whose content the WebView client
        // serves through shouldInterceptRequest, which served reads back.
        assertEquals("https://appassets.androidplatform.net/bundle/index.html", shadowOf(page).lastLoadedUrl)
        assertTrue(served(page).contains("<h1>Sudoku</h1>"))
        // The app first shows the page's own result, then the server's replay check, which here
        // also gives score 120 and valid.
        bridge(page).postMessage("""{"type":"gameOver","payload":{"seed":7,"finalScore":120,"won":true,"movesPlayed":3,"moves":[1,null,"up"]}}""")
        waitFor("Game over: final score 120, won")
        waitFor("Replay: server score 120, valid")
        // quit leaves the game and returns to the catalog.
        bridge(page).postMessage("""{"type":"quit"}""")
        waitFor("Snake")
    }

    @Test
    fun aScreenGivenAnotherGameLoadsThatGameInANewPage() {
        launch()
        waitFor("Snake")
        // Compose state, so assigning a new game recomposes the same QuariDexScreen.
        var game by mutableStateOf(QuariDexGame.Snake)
        // Replaces the activity's content with a bare QuariDexScreen for the game, passing a JSON
        // object that holds its slug.
        scenario.onActivity { it.setContent { QuariDexScreen(game, """{"slug":"${game.slug}"}""", onEvent = {}) } }
        val snake = loadedGamePage()
        game = QuariDexGame.Sudoku
        val sudoku = loadedGamePage(previous = snake)
        // Switching games destroys the old WebView and keeps the new one.
        assertTrue(shadowOf(snake).wasDestroyCalled() && !shadowOf(sudoku).wasDestroyCalled())
        assertTrue(served(sudoku).contains("<h1>Sudoku</h1>"))
    }

    @Test
    fun playersMeetInAPrivateRoomAndOneBlocksAndReportsTheOther() {
        val rival = backend.player("rival", "Rita")
        launch()
        waitFor("Ludo")
        click("Ludo")
        click("Play")
        click("3 players")
        click("Create a private room")
        val code = roomCodeOnScreen()
        // Waits for the page so the room's match is running before the rival joins by its code
        // over HTTP.
        loadedGamePage()
        otherPlayerJoins("rival", "ludo", """{"roomCode":"$code"}""")
        waitFor("Opponent: Rita")
        click("Player options")
        click("Block")
        // Blocking reaches the backend as a list holding only the rival.
        rule.waitUntil(10_000) { backend.blocks(me()) == listOf(rival) }
        click("Player options")
        click("Cheating")
        rule.onNodeWithText("Details").performTextInput("Moves twice")
        click("Report")
        rule.waitUntil(10_000) { backend.reports.isNotEmpty() }
        val report = backend.reports.single()
        assertEquals(listOf(rival, "cheating", "Moves twice"), listOf(report["playerId"], report["reason"], report["details"]))
    }

    @Test
    fun aRoomLinkOffersToJoinThatRoomAndAMalformedOneDoesNot() {
        // The rival creates a two-player room first, so a real code exists for the link.
        val code = otherPlayerJoins("rival", "ludo", """{"playerCount":2,"createRoom":true}""").getString("roomCode")
        // A link with a slug but no room code opens the app without a join prompt.
        launch { data = Uri.parse("quaridexdemo://room/ludo") }
        waitFor("Ludo")
        assertTrue(rule.onAllNodesWithText("Join a room?").fetchSemanticsNodes().isEmpty())
        scenario.onActivity {
            val launchIntent = it.intent
            // Delivers a full room link to the running activity as a new intent, as a second tap
            // on a link would.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("quaridexdemo://room/ludo/$code")))
            it.intent = launchIntent // ActivityScenario finds its activity by the launch intent
        }
        waitFor("Join a room?")
        click("Join")
        // Joining puts this player into the rival's room, shown by the same code.
        assertEquals(code, roomCodeOnScreen())
    }

    @Test
    fun roomLinksParseOnlyTheirOwnForm() {
        assertEquals(RoomInviteLink("ludo", "AB12CD"), parseRoomInviteLink(Uri.parse("quaridexdemo://room/ludo/AB12CD")))
        // Each is rejected: another scheme, another host, no room code, and an extra path segment.
        for (link in listOf("https://room/ludo/AB12CD", "quaridexdemo://match/ludo/AB12CD", "quaridexdemo://room/ludo", "quaridexdemo://room/ludo/AB/CD")) {
            assertNull(link, parseRoomInviteLink(Uri.parse(link)))
        }
        assertNull(parseRoomInviteLink(null))
    }

    @Test
    fun theDebugSlugExtraOpensThatGameWhichRestartsAndLeavesOnAFatalError() {
        // debug_slug opens Snake straight away, without a tap in the catalog.
        launch { putExtra("debug_slug", "snake") }
        val page = loadedGamePage()
        assertEquals("https://appassets.androidplatform.net/bundle/index.html", shadowOf(page).lastLoadedUrl)
        bridge(page).postMessage("""{"type":"restart"}""")
        // restart gives a new WebView; a fatal error posted from it closes the game, returns to
        // the catalog and shows its message in a toast.
        bridge(loadedGamePage(previous = page)).postMessage("""{"type":"error","payload":{"code":"CRASH","message":"boom","fatal":true}}""")
        waitFor("Snake")
        assertEquals("The game stopped: boom", ShadowToast.getTextOfLatestToast())
    }
}
