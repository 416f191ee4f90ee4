/*
 * Parses M3U text from memory and returns null when parsing throws.
 */
package com.example.akkurttv

import java.io.StringReader

internal suspend fun loadEmbeddedPlaylistData(rawText: String): M3UParser.PlaylistData? {
    return runCatching {
        M3UParser.parsePlaylist(StringReader(rawText))
    }.getOrNull()
}
