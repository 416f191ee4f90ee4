package com.example.akkurttv

import com.google.android.gms.tasks.Tasks
import java.io.StringReader

internal suspend fun MainActivity.playlistBundleFromStorage(
    profile: PlaylistProfile
): MainActivity.PlaylistLoadBundle {
    // Any failure while downloading yields an empty text
    val rawText = try {
        // Tasks.await blocks until the download ends and fails on the main thread.
        val ref = storage.getReferenceFromUrl(profile.playlistUrl)
        // Download at most 20 MB
        val bytes = Tasks.await(ref.getBytes(MaxCloudPlaylistSizeBytes))
        // A file over MaxCloudPlaylistSizeBytes fails the task and falls back to empty
        // text.
        String(bytes, Charsets.UTF_8)
    } catch (th: Throwable) {
        ""
    }

    val playlist = try {
        // Blank text or a parse failure gives an empty channel list.
        if (rawText.isBlank())
            M3UParser.PlaylistData(emptyList(), M3UParser.PlaylistMetadata())
        else
            M3UParser.parsePlaylist(StringReader(rawText))
    } catch (th: Throwable) {
        M3UParser.PlaylistData(emptyList(), M3UParser.PlaylistMetadata())
    }

    val urlList = playlist.metadata.epgUrls
    // With no EPG URLs in the playlist, one default guide URL is used.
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
