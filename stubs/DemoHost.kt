package com.quaridex.stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaridex.demo.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The demo app's host here (Robolectric stands in for a device): starts the stand-in backend, launches
 * MainActivity with `debug_base_url` pointing at it, goes through the first-launch screens as a new user,
 * waits until the catalog shows, prints the screen's text and writes target/demo-screen.png.
 * Started by: mvn -B test -Dtest=DemoHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoHost {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun start() {
        val backend = StubBackend()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java).putExtra("debug_base_url", backend.start())
        ActivityScenario.launch<MainActivity>(intent).use {
            for (button in listOf("Next", "Next", "Get started", "Later")) {
                waitFor(button)
                rule.onNodeWithText(button).performClick()
            }
            waitFor("Favorite")
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("---- QuariDex demo: the screen's text ----")
            texts.forEach(::println)
            val png = File("target/demo-screen.png")
            png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screenshot: ${png.absolutePath} ----")
        }
        backend.shutdown()
    }
}
