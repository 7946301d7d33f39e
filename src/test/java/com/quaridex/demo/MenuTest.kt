/*
 * Drives the demo's menu screens against the stub backend: profile edits with a preset avatar and
 * then a photo, unblocking a player, a game request, and problem reports and ideas. Each test
 * launches MainActivity through DemoTest, opens a menu entry with open, drives the Compose UI and
 * then waits until the backend has recorded the result, since saving and sending happen
 * asynchronously.
 */
package com.quaridex.demo

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaridex.sdk.QuariDex
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MenuTest : DemoTest() {
    /**
     * Waits for the catalog's "Snake" first, so that the Menu button is on screen before it is
     * clicked.
     */
    private fun open(entry: String) {
        waitFor("Snake")
        click("Menu")
        click(entry)
    }

    /**
     * Finds the field by its visible label and appends the text to it.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    @Test
    fun editProfileSavesNameAndPresetThenAPhoto() {
        // Seeds the player's display name so the profile form opens with "Ada" to replace.
        backend.player("demo-user", "Ada")
        launch()
        open("Edit profile")
        waitFor("Ada")
        rule.onNodeWithText("Ada").performTextReplacement("Grace")
        rule.onNodeWithContentDescription("Avatar panda").performClick()
        click("Save")
        // Polls until both the new name and the preset avatar have reached the backend.
        rule.waitUntil(10_000) { backend.profile(me()).let { it.optString("displayName") == "Grace" && it.optString("avatarValue") == "panda" } }

        open("Edit profile")
        waitFor("Grace")
        click("Take a photo")
        // JPEG start bytes plus filler, written to cacheDir/avatar/avatar.jpg before the camera
        // result is delivered, so the uploaded photo can be compared byte for byte.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3)
        File(context.cacheDir, "avatar/avatar.jpg").writeBytes(jpeg)
        // Answers the activity that "Take a photo" started for a result with RESULT_OK, in place
        // of a camera app.
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()) } }
        waitFor("Photo taken", substring = true)
        click("Save")
        rule.waitUntil(10_000) { backend.avatarPhoto(me())?.contentEquals(jpeg) == true }
        // After a photo upload the profile's avatarKind is "photo" rather than a preset.
        assertEquals("photo", backend.profile(me()).getString("avatarKind"))
    }

    @Test
    fun aBlockedPlayerIsListedAndUnblocked() {
        val rival = backend.player("rival", "Rita")
        launch()
        // Blocks through the SDK directly, so the list has an entry without playing a match first.
        runBlocking { QuariDex.blockPlayer(rival) }
        open("Blocked players")
        waitFor("Rita")
        click("Unblock")
        waitFor("You haven't blocked anyone.")
        assertTrue(backend.blocks(me()).isEmpty())
    }

    @Test
    fun aContactRequestNeedsNameEmailAndMessage() {
        launch()
        open("Contact us")
        type("Name", "Ada")
        type("Which game would you like?", "Chess, please")
        // Name and message alone leave Send disabled; only after the email is added does it become
        // enabled.
        rule.onNodeWithText("Send").assertIsNotEnabled()
        type("Email", "ada@example.com")
        rule.onNodeWithText("Send").assertIsEnabled().performClick()
        waitFor("Thanks! We'll get back to you soon.")
        val request = backend.contactRequests.single()
        // This form sends kind game_request, and company arrives as JSON null.
        assertEquals(listOf("game_request", "Ada", "ada@example.com", JSONObject.NULL), listOf(request["kind"], request["name"], request["email"], request["company"]))
    }

    @Test
    fun problemReportsAndIdeasReachTheBackendWithTheirKindAndName() {
        backend.player("demo-user", "Ada")
        launch()
        // Each pair is a menu entry and the label of that form's text field.
        for ((entry, label) in listOf("Report a problem" to "What went wrong?", "Share an idea" to "Your idea")) {
            open(entry)
            rule.onNodeWithText("Send").assertIsNotEnabled()
            type(label, "$entry: details")
            click("Send")
            waitFor("Thanks! We've received your message.")
            click("Close")
        }
        // The name comes from the profile seeded at the start, since only the message was typed;
        // the two entries map to kinds report and suggestion.
        assertEquals(listOf("report" to "Ada", "suggestion" to "Ada"), backend.contactRequests.map { it["kind"] to it["name"] })
    }
}
