/*
 * Checks that BundleCache.resolve downloads a game's bundle from the stub backend, keeps it under
 * the app's files directory and then serves it with no network. It also checks that each kind of
 * bad bundle resolves to a fatal Failure with its own error code and leaves no file behind. Before
 * each test a fresh StubBackend is started and the SDK is pointed at it as alice.
 */
package com.quaridex.sdk

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaridex.demo.context
import com.quaridex.demo.useBackend
import com.quaridex.sdk.BundleCache.BundleResolution
import com.quaridex.sdk.model.QuariDexGame
import com.quaridex.stubs.StubBackend
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BundleCacheTest {
    private val backend = StubBackend()
    private lateinit var url: String

    @Before fun start() {
        url = backend.start()
        useBackend(backend, url, "alice")
    }

    @After fun stop() = backend.shutdown()

    /**
     * Blocks the test thread on the suspend call, so every assertion sees a finished resolution.
     */
    private fun resolve(game: QuariDexGame) = runBlocking { BundleCache.resolve(context, game) }

    @Test
    fun bundleIsFetchedCheckedAndThenServedFromDisk() {
        val first = resolve(QuariDexGame.Snake) as BundleResolution.DiskCache
        assertEquals("index.html", first.entryFile)
        assertTrue(File(first.directory, "index.html").readText().contains("Snake"))
        // With the backend down, the second resolve can equal the first only by reading the files
        // already on disk.
        backend.shutdown()
        assertEquals(first, resolve(QuariDexGame.Snake))
    }

    @Test
    fun aBundleThatFailsACheckLeavesNothingOnDisk() {
        // Read before any tampering, so the replacement pages below are a valid page altered in a
        // known way.
        val page = URL("$url/bundles/tic-tac-toe/1.0.0/index.html").readBytes()
        // Snake's catalog checksum no longer matches its manifest bytes. Sudoku and Tic-Tac-Toe
        // keep their manifests, but their pages no longer hash to the listed values.
        backend.setBundleChecksum("snake", "0".repeat(64))
        backend.replaceBundleFile("sudoku", "index.html", page + 1.toByte())
        backend.replaceBundleFile("tic-tac-toe", "index.html", page.reversedArray())
        val expected = mapOf(
            QuariDexGame.Snake to "BUNDLE_CHECKSUM_MISMATCH",
            QuariDexGame.Sudoku to "BUNDLE_FILE_MISMATCH",
            QuariDexGame.TicTacToeVersus to "BUNDLE_FILE_MISMATCH",
            QuariDexGame.Chess to "GAME_NOT_IN_CATALOG",
        )
        for ((game, code) in expected) {
            val failure = resolve(game) as BundleResolution.Failure
            assertEquals(code, failure.error.code)
            assertTrue(failure.error.fatal)
        }
        // Walks the whole quaridex folder, so a file left by any of the four failures would show.
        assertTrue(File(context.filesDir, "quaridex").walk().none { it.isFile })
    }
}
