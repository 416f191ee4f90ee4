/*
 * Parses cached playlist text and returns null instead of throwing when parsing fails.
 */
package com.example.akkurttv

internal fun loadCachedPlaylistData(cachedText: String): M3UParser.PlaylistData? =
    runCatching { M3UParser.parsePlaylist(cachedText) }.getOrNull()
