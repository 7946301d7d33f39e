package com.quaridex.sdk

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Like [WebViewAssetLoader.PathHandler] over a directory File that may not be
 * known yet; returns null until the directory is set.
 */
internal class LazyDirectoryPathHandler(
    private val context: Context,
    private val directoryRef: AtomicReference<File?>,
) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
        // A new InternalStoragePathHandler is built per request, so a directory set or replaced
        // later takes effect on the next request.
        val dir = directoryRef.get() ?: return null
        return WebViewAssetLoader.InternalStoragePathHandler(context, dir).handle(path)
    }
}
