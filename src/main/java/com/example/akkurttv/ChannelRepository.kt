/*
 * Downloads an M3U playlist on the IO dispatcher and turns it into channels plus a deduplicated
 * list of EPG URLs, with a fixed EPG list appended. loadPlaylistWithRawText does the work: it
 * normalizes the URL, sends the request, then either parses from a character stream or reads the
 * whole body as a string. Only the string path returns the raw text. loadPlaylist, loadChannels
 * and loadCategories all call it, so each call makes a new request. Error statuses and exceptions
 * give empty channel lists instead of propagating.
 */
package com.example.akkurttv

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ChannelRepository(private val playlistUrl: String = DEFAULT_PLAYLIST_URL) {

    companion object {
        const val DEFAULT_PLAYLIST_URL = "https://raw.githubusercontent.com/example-user/tvkanallari/refs/heads/main/tvkanallari.m3u"
        /**
         * 2 MiB is 2,097,152 bytes; contentLength is -1 when unknown, so such responses fall below
         * this and rely on the URL check.
         */
        private const val StreamParseThresholdBytes = 2 * 1024 * 1024L

        fun buildXtreamPlaylistUrl(serverUrl: String, username: String, password: String): String {
            val normalizedServer = serverUrl.trim().trimEnd('/')
            return "$normalizedServer/get.php?username=${URLEncoder.encode(username.trim(), "UTF-8")}&password=${URLEncoder.encode(password.trim(), "UTF-8")}&type=m3u_plus&output=ts"
        }
    }

    private val forcedEpgUrls = listOf(
        "https://epg.example/epg/tr.xml",
    )

    data class PlaylistResult(
        val channels: List<Channel>,
        val epgUrls: List<String>,
    )

    data class PlaylistLoadPayload(
        val result: PlaylistResult,
        val rawText: String?,
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    suspend fun loadPlaylist(): PlaylistResult {
        return loadPlaylistWithRawText().result
    }

    suspend fun loadPlaylistWithRawText(): PlaylistLoadPayload = withContext(Dispatchers.IO) {
        try {
            val normalizedUrl = normalizePlaylistUrl(playlistUrl)
            val request = Request.Builder()
                .url(normalizedUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) AkkurtTV/1.0")
                .header("Accept", "*/*")
                .header("Connection", "keep-alive")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status returns no EPG URLs at all, unlike the exception path,
                    // which keeps forcedEpgUrls.
                    return@withContext PlaylistLoadPayload(PlaylistResult(emptyList(), emptyList()), null)
                }

                val responseBody = response.body ?: return@withContext PlaylistLoadPayload(PlaylistResult(emptyList(), emptyList()), null)
                val contentLength = responseBody.contentLength()

                // Large or Xtream playlists are parsed from the stream; the raw text is not kept
                if (shouldPreferStreamingParse(normalizedUrl, contentLength)) {
                    responseBody.charStream().use { reader ->
                        val playlistData = M3UParser.parsePlaylist(reader)
                        // Treated as empty only when both channels and EPG URLs are missing; the
                        // forced EPG URLs are then dropped too.
                        if (playlistData.channels.isEmpty() && playlistData.metadata.epgUrls.isEmpty()) {
                            return@withContext PlaylistLoadPayload(PlaylistResult(emptyList(), emptyList()), null)
                        }
                        // Parser URLs come first, so with [" a ", "a", ""] the result is "a"
                        // followed by the forced URLs, in their original order.
                        val resolvedEpgUrls = (playlistData.metadata.epgUrls + forcedEpgUrls)
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                        return@withContext PlaylistLoadPayload(PlaylistResult(playlistData.channels, resolvedEpgUrls), null)
                    }
                }

                // The body can be consumed only once, so the streaming branch always returns
                // before reaching this read.
                val m3uText = responseBody.string().orEmpty()
                if (m3uText.isBlank()) {
                    return@withContext PlaylistLoadPayload(PlaylistResult(emptyList(), emptyList()), null)
                }

                val playlistData = M3UParser.parsePlaylist(m3uText)
                val resolvedEpgUrls = (playlistData.metadata.epgUrls + forcedEpgUrls)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                // Only this path keeps the full text, because it was already held in memory for
                // parsing.
                return@withContext PlaylistLoadPayload(PlaylistResult(playlistData.channels, resolvedEpgUrls), m3uText)
            }
        } catch (_: Exception) {
            // Any exception, whether from the network or from parsing, still yields the forced EPG
            // URLs.
            PlaylistLoadPayload(PlaylistResult(emptyList(), forcedEpgUrls), null)
        }
    }

    suspend fun loadChannels(): List<Channel> = withContext(Dispatchers.IO) {
        val result = loadPlaylist()
        result.channels
    }

    /**
     * AllCategory is always first, followed by the distinct categories sorted, even when no
     * channels load.
     */
    suspend fun loadCategories(): List<String> {
        val channels = loadChannels()
        val categories = channels.map { it.category }.distinct().sorted()
        return listOf(AllCategory) + categories
    }

    // Drops the "/refs/heads/" segment from raw GitHub links
    private fun normalizePlaylistUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.contains("raw.githubusercontent.com", ignoreCase = true) &&
            trimmed.contains("/refs/heads/", ignoreCase = true)
        ) {
            trimmed.replace("/refs/heads/", "/")
        } else {
            trimmed
        }
    }

    private fun shouldPreferStreamingParse(
        normalizedUrl: String,
        contentLength: Long,
    ): Boolean {
        if (contentLength >= StreamParseThresholdBytes) return true

        val lowerUrl = normalizedUrl.lowercase()
        // Both substrings must be present; lowercasing makes the match case-insensitive.
        return lowerUrl.contains("/get.php?") && lowerUrl.contains("type=m3u_plus")
    }
}
