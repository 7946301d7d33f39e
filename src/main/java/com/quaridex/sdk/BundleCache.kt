/*
 * Resolves a game to the source of its web page: an assets subpath shipped with the app, a folder
 * on disk, or an error event. resolve looks the game up in the catalog and names a folder per slug
 * and latest version, downloading only when that folder is missing. download fetches the manifest,
 * holds it to the catalog checksum, then fetches each listed file relative to the manifest URL and
 * checks its size and hash before writing. fetch is the single blocking HTTP GET behind both
 * steps, so resolve runs download on the IO dispatcher.
 */
package com.quaridex.sdk

import android.content.Context
import com.quaridex.sdk.model.FilesManifest
import com.quaridex.sdk.model.GameCatalogEntry
import com.quaridex.sdk.model.QuariDexEvent
import com.quaridex.sdk.model.QuariDexGame
import com.quaridex.sdk.util.Sha256
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Resolves where a game's web bundle is served from.
 *
 * A downloaded bundle is kept in app-internal storage per slug and version. It is written to a
 * temporary folder, checked file by file against its manifest, and renamed into place only once
 * complete, so a folder that exists is a complete bundle and is reused without a download.
 */
object BundleCache {

    /**
     * The outcomes of resolve: a directory on disk with its entry file, an assets subpath with its
     * entry file, or an error event to report instead of a page.
     */
    sealed class BundleResolution {
        data class DiskCache(val directory: File, val entryFile: String) : BundleResolution()
        data class BundledAssets(val assetsSubpath: String, val entryFile: String) : BundleResolution()
        data class Failure(val error: QuariDexEvent.Error) : BundleResolution()
    }

    private const val ENTRY_FILE = "index.html"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Carries a fixed error code, so resolve can turn expected failures into a Failure with that
     * code, while any other exception is reported as BUNDLE_DOWNLOAD_FAILED.
     */
    private class BundleException(val code: String, message: String) : Exception(message)

    suspend fun resolve(context: Context, game: QuariDexGame): BundleResolution {
        /**
         * A game with an assets path returns here without reading the catalog or the network.
         */
        game.bundledAssetsPath?.let { return BundleResolution.BundledAssets(it, ENTRY_FILE) }
        return try {
            // The catalog call serves its cached copy when offline.
            val entry = QuariDex.gameCatalog().firstOrNull { it.slug == game.slug }
                ?: throw BundleException("GAME_NOT_IN_CATALOG", "${game.slug} is not in the game catalog")
            // Example: slug "snake" with latestVersion "1.2" gives
            // filesDir/quaridex/bundles/snake/1.2, so a new catalog version gets a new folder and
            // an older download is never overwritten.
            val directory = File(context.filesDir, "quaridex/bundles/${game.slug}/${entry.latestVersion}")
            if (!directory.isDirectory) withContext(Dispatchers.IO) { download(entry, directory) }
            BundleResolution.DiskCache(directory, ENTRY_FILE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: BundleException) {
            BundleResolution.Failure(QuariDexEvent.Error(e.code, e.message ?: e.code, true))
        } catch (e: Exception) {
            BundleResolution.Failure(QuariDexEvent.Error("BUNDLE_DOWNLOAD_FAILED", e.message ?: e.toString(), true))
        }
    }

    private fun download(entry: GameCatalogEntry, directory: File) {
        // A sibling of the target folder, such as 1.2.partial, so renameTo moves it within the
        // same parent directory.
        val partial = File(directory.parentFile, "${directory.name}.partial")
        // Clears whatever an earlier interrupted download left behind.
        partial.deleteRecursively()
        partial.mkdirs()
        try {
            val manifestBytes = fetch(entry.bundleUrl)
            // The catalog checksum covers only the manifest bytes; each file is then held to the
            // manifest's own size and hash. The catalog value is lowercased because sha256Hex
            // always yields lower case.
            if (Sha256.sha256Hex(manifestBytes) != entry.bundleChecksum.lowercase()) {
                throw BundleException("BUNDLE_CHECKSUM_MISMATCH", "The bundle manifest of ${entry.slug} does not match its checksum")
            }
            val manifest = json.decodeFromString(FilesManifest.serializer(), manifestBytes.toString(Charsets.UTF_8))
            // Canonical paths resolve "..", so the prefix check compares real locations: "../x"
            // under /a/b.partial becomes /a/x and fails. The appended separator stops a sibling
            // such as /a/b.partialX from passing.
            val root = partial.canonicalFile
            for (file in manifest.files) {
                val target = File(root, file.path).canonicalFile
                if (!target.path.startsWith(root.path + File.separator)) {
                    throw BundleException("BUNDLE_PATH_INVALID", "The bundle file ${file.path} lies outside the bundle")
                }
                val bytes = fetch(URL(URL(entry.bundleUrl), file.path).toString())
                if (bytes.size.toLong() != file.size || Sha256.sha256Hex(bytes) != file.sha256.lowercase()) {
                    throw BundleException("BUNDLE_FILE_MISMATCH", "The bundle file ${file.path} does not match its manifest")
                }
                target.parentFile?.mkdirs()
                target.writeBytes(bytes)
            }
            // renameTo reports failure by returning false rather than throwing, so the result is
            // checked to raise a proper error.
            if (!partial.renameTo(directory)) throw BundleException("BUNDLE_STORE_FAILED", "Could not store the bundle of ${entry.slug}")
        } finally {
            // After a successful rename partial no longer exists; after a failure this removes the
            // half-written files.
            partial.deleteRecursively()
        }
    }

    private fun fetch(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        // A timeout throws, and resolve reports it as BUNDLE_DOWNLOAD_FAILED.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("GET $url failed with HTTP $status")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
