/*
 * Reads a playlist from a content URI, parses it as M3U and wraps the channels, the EPG URLs and
 * the raw text in a load bundle. Read or parse failures both give an empty channel list rather
 * than throwing.
 */
package com.example.akkurttv

import android.net.Uri
import java.io.StringReader

internal suspend fun MainActivity.playlistBundleFromFile(
    profile: PlaylistProfile
): MainActivity.PlaylistLoadBundle {
    // Any failure while reading the file yields an empty text
    val rawText = try {
        val uri = Uri.parse(profile.playlistUrl)
        contentResolver.openInputStream(uri)
            ?.bufferedReader()?.use { it.readText() } ?: ""
    } catch (th: Throwable) {
        ""
    }

    val playlist = try {
        if (rawText.isBlank()) {
            M3UParser.PlaylistData(emptyList(), M3UParser.PlaylistMetadata())
        } else {
            M3UParser.parsePlaylist(StringReader(rawText))
        }
    } catch (th: Throwable) {
        M3UParser.PlaylistData(emptyList(), M3UParser.PlaylistMetadata())
    }

    val urlList = playlist.metadata.epgUrls
    // Falls back to a single default EPG source when the playlist lists none.
    val epgList = if (urlList.isEmpty())
        listOf("https://epg-host.example/epg/tr.xml")
    else
        urlList

    val contentOrNull = if (rawText.isNotBlank()) rawText else null
    return MainActivity.PlaylistLoadBundle(
        ChannelRepository.PlaylistResult(playlist.channels, epgList),
        contentOrNull
    )
}
