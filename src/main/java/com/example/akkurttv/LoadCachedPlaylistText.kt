/*
 * Returns a profile's cached playlist text, trying the cache files first, then text stored in
 * preferences, or else an empty string.
 */
package com.example.akkurttv

internal fun MainActivity.loadCachedPlaylistText(profile: PlaylistProfile): String {
    val cacheFile = listOf(
        cachedPlaylistFile(profile),
        legacyCachedPlaylistFile(profile)
    ).firstOrNull { file ->
        file.exists() && file.length() > 0L
    }
    if (cacheFile != null) return cacheFile.readText(Charsets.UTF_8)

    // Preference text counts only when its saved key matches this profile's current or legacy key.
    val hasCompatibleLegacyCacheKey = prefs.getString(PrefCachedPlaylistKey, null)
        .let { savedKey ->
            savedKey == playlistCacheKey(profile) || savedKey == legacyPlaylistCacheKey(profile)
        }
    if (!hasCompatibleLegacyCacheKey) return ""

    return prefs.getString(PrefCachedPlaylistText, null)
        ?: ""
}
