/*
 * Keeps the favorite slugs in Compose state so composables reading favoriteSlugs recompose when
 * the set changes. The set is loaded once from private shared preferences at construction, and
 * every toggle writes it back.
 */
package com.quaridex.demo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FavoritesStore(context: Context) {
    private val prefs = context.getSharedPreferences("quaridex_demo_prefs", Context.MODE_PRIVATE)
    var favoriteSlugs by mutableStateOf(prefs.getStringSet(KEY, emptySet())?.toSet() ?: emptySet())
        private set

    fun isFavorite(slug: String): Boolean = favoriteSlugs.contains(slug)

    fun toggle(slug: String) {
        favoriteSlugs = if (favoriteSlugs.contains(slug)) favoriteSlugs - slug else favoriteSlugs + slug
        // apply saves asynchronously, and the in-memory set is already updated, so the UI doesn't
        // wait on disk.
        prefs.edit().putStringSet(KEY, HashSet(favoriteSlugs)).apply()
    }

    private companion object {
        const val KEY = "favorite_slugs"
    }
}
