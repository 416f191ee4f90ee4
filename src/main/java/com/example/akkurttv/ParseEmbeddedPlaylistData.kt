/*
 * Parses M3U text from memory and returns null when parsing throws anything.
 */
package com.example.akkurttv

import java.io.StringReader

private suspend fun parseEmbeddedPlaylistData(rawText: String): M3UParser.PlaylistData? {
    return runCatching {
        M3UParser.parsePlaylist(StringReader(rawText))
    }.getOrNull()
}
