/*
 * Drives the start of the demo: the catalog list and the app's resource names, a failed load with
 * retry, category and favorite filters, onboarding with the profile prompt, version comparison and
 * the forced update dialog. Most tests launch MainActivity through DemoTest against the stub
 * backend and check what the Compose UI shows, while versionsCompareByNumericParts calls
 * AppVersionChecker directly.
 */
package com.quaridex.demo

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest : DemoTest() {
    /**
     * Checks the nodes present right now, without waiting; true if any node has exactly this text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startShowsTheBackendsCatalogWithTheAppsResources() {
        launch()
        waitFor("Ludo")
        assertTrue(shown("Snake") && shown("Sudoku") && shown("Tic-Tac-Toe"))
        assertFalse(shown("Update required"))
        // Each R id must resolve to this type/name under the app's package, so renaming or
        // removing one of these resources fails the test.
        val ids = mapOf(
            R.color.ic_launcher_background to "color/ic_launcher_background", R.drawable.app_icon_mark to "drawable/app_icon_mark",
            R.mipmap.ic_launcher to "mipmap/ic_launcher", R.mipmap.ic_launcher_foreground to "mipmap/ic_launcher_foreground",
            R.mipmap.ic_launcher_round to "mipmap/ic_launcher_round", R.style.Theme_QuariDexDemo to "style/Theme.QuariDexDemo",
            R.xml.file_paths to "xml/file_paths", R.xml.network_security_config to "xml/network_security_config",
        )
        for ((id, name) in ids) assertEquals("com.quaridex.demo:$name", context.resources.getResourceName(id))
    }

    @Test
    fun aFailedCatalogLoadShowsItsMessageAndRecoversOnRetry() {
        // Stops the backend after the SDK is set up but before the activity starts, so the catalog
        // load fails with a refused connection.
        launch(beforeStart = { backend.shutdown() })
        waitFor("Connection refused", substring = true)
        // Restarts on the same port, since the app still uses the URL it was given.
        backend.start(backend.port)
        click("Retry")
        waitFor("Snake")
    }

    @Test
    fun categoriesAndFavoritesFilterTheListAndFavoritesAreKept() {
        launch()
        waitFor("Ludo")
        click("Multiplayer")
        rule.waitForIdle()
        // Multiplayer keeps Ludo and Tic-Tac-Toe and hides Snake; Solo reverses this.
        assertTrue(shown("Ludo") && shown("Tic-Tac-Toe") && !shown("Snake"))
        click("Solo")
        rule.waitForIdle()
        assertTrue(shown("Snake") && shown("Sudoku") && !shown("Ludo"))
        // The second star in the Solo list, which the Favorites check then shows to be Sudoku's.
        rule.onAllNodesWithText("☆ Favorite")[1].performClick()
        click("Favorites")
        rule.waitForIdle()
        assertTrue(shown("Sudoku") && !shown("Snake"))
        // The favorite is also stored in FavoritesStore, beyond the screen.
        assertTrue(FavoritesStore(context).isFavorite("sudoku"))
    }

    @Test
    fun onboardingLeadsToTheProfilePromptWhoseSaveReachesTheBackend() {
        // Leaves the onboarding and profile flags unwritten, so the onboarding pages appear before
        // the catalog.
        launch(onboarded = false)
        click("Next")
        click("Next")
        click("Get started")
        waitFor("Set up your profile")
        rule.onNodeWithText("Display name").performTextInput("Ada")
        rule.onNodeWithContentDescription("Avatar fox").performClick()
        click("Save")
        rule.waitUntil(10_000) { backend.profile(me()).optString("displayName") == "Ada" }
        assertEquals("fox", backend.profile(me()).getString("avatarValue"))
        val prefs = context.getSharedPreferences("quaridex_demo_prefs", Context.MODE_PRIVATE)
        // The profile flag is saved and the prompt closes after the backend has the profile.
        rule.waitUntil { prefs.getBoolean("has_set_profile", false) && !shown("Set up your profile") }
        assertTrue(prefs.getBoolean("has_seen_onboarding", false))
    }

    @Test
    fun versionsCompareByNumericParts() {
        // Parts compare as numbers, so 9 < 10 makes "1.9" older than "1.10".
        assertTrue(AppVersionChecker.isVersionOlder("1.9", "1.10"))
        // A missing part counts as equal to 0, so "1.2" is not older than "1.2.0".
        assertFalse(AppVersionChecker.isVersionOlder("1.2", "1.2.0"))
        assertFalse(AppVersionChecker.isVersionOlder("2.0", "1.99.9"))
        // A part that isn't a number ranks below 1 here, so "1.x" is older than "1.1".
        assertTrue(AppVersionChecker.isVersionOlder("1.x", "1.1"))
    }

    @Test
    fun anUpdateDialogOpensTheUpdateUrlWhenTheAppIsTooOld() {
        // A minimum version that the app is below, which makes the catalog show the update dialog.
        backend.minVersion = "1.0.10"
        launch()
        waitFor("Update required")
        click("Update")
        // Update starts an activity whose data is the backend's update URL.
        scenario.onActivity { assertEquals(backend.updateUrl, shadowOf(it).nextStartedActivity.dataString) }
    }
}
