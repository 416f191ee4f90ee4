/*
 * Turns M3U playlist text into channel records plus the EPG source URLs named on header lines.
 * Every public entry point ends in the Sequence overload: the String one splits the text into
 * lines, and the Reader one wraps the reader in a BufferedReader that is closed once reading ends.
 * That overload walks the lines once and remembers the attributes of the latest #EXTINF line. Each
 * later line that starts with a URI scheme becomes a Channel built from those remembered values,
 * so several stream lines after one #EXTINF all share its name and attributes.
 */
package com.example.akkurttv

import java.io.BufferedReader
import java.io.Reader

object M3UParser {
    data class PlaylistData(
        val channels: List<Channel>,
        val metadata: PlaylistMetadata
    )

    data class PlaylistMetadata(
        val epgUrls: List<String> = emptyList()
    )

    /**
     * Shortcut for callers that only need the channels; the EPG URLs are dropped.
     */
    fun parse(m3u: String): List<Channel> {
        return parsePlaylist(m3u).channels
    }

    fun parsePlaylist(m3u: String): PlaylistData {
        return parsePlaylist(m3u.lineSequence())
    }

    fun parsePlaylist(reader: Reader): PlaylistData {
        // useLines closes the buffered reader, and with it the caller's reader, when the block
        // ends, so the sequence is fully consumed inside the block by parsePlaylist's forEach.
        val bufferedReader = if (reader is BufferedReader) reader else BufferedReader(reader)
        return bufferedReader.useLines { lines ->
            parsePlaylist(lines)
        }
    }

    fun parsePlaylist(lines: Sequence<String>): PlaylistData {
        val channels = mutableListOf<Channel>()
        // A linked set keeps the order in which header URLs first appear and drops a URL repeated
        // on another #EXTM3U line.
        val epgUrls = linkedSetOf<String>()
        // These five values are carried from the latest #EXTINF to every following stream line and
        // are never reset after a channel is added; a stream line before any #EXTINF gets an empty
        // name and category.
        var name = ""
        var logo = ""
        var attributesCategory = ""
        var tvgId = ""
        var tvgName = ""

        lines.forEach { rawLine ->
            val line = rawLine.trim().removePrefix("\uFEFF")
            if (line.isBlank()) return@forEach

            // The header line may carry one or more EPG source URLs.
            if (line.startsWith("#EXTM3U")) {
                // Values are matched lazily up to the next quote, and empty values are skipped.
                // Example: #EXTM3U x-tvg-url="a.xml" url-tvg="b.xml" adds a.xml and then b.xml.
                Regex("""(?:x-tvg-url|url-tvg|tvg-url)="(.*?)"""")
                    .findAll(line)
                    .mapNotNull { match -> match.groupValues.getOrNull(1)?.trim() }
                    .filter { url -> url.isNotBlank() }
                    .forEach { url -> epgUrls += url }
                // A header line is never also read as an #EXTINF or stream line.
                return@forEach
            }

            when {
                // Example: #EXTINF:-1 tvg-name="A, B" group-title="News",CNN gives the name CNN,
                // because the quoted "A, B" is consumed whole before the comma is searched for. An
                // unclosed quote makes the regex fail, which leads to the plain substringAfter
                // fallback.
                line.startsWith("#EXTINF") -> {
                    // Text after the first comma outside quoted attributes; without one, after the
                    // first comma, and without any comma, the whole line.
                    name = (Regex("""^(?:[^",]++|"[^"]*+")*+,""").find(line)?.let { line.substring(it.range.last + 1) }
                        ?: line.substringAfter(",")).trim()
                    // A missing attribute becomes an empty string, so no value from an earlier
                    // #EXTINF survives in these fields.
                    logo = Regex("""tvg-logo="(.*?)"""").find(line)?.groupValues?.get(1) ?: ""
                    tvgId = Regex("""tvg-id="(.*?)"""").find(line)?.groupValues?.get(1) ?: ""
                    tvgName = Regex("""tvg-name="(.*?)"""").find(line)?.groupValues?.get(1) ?: ""
                    attributesCategory = Regex("""group-title="(.*?)"""")
                        .find(line)
                        ?.groupValues
                        ?.get(1)
                        ?: ""
                }

                // A stream line starts with a URI scheme.
                line.contains(Regex("^[a-zA-Z][a-zA-Z0-9+.\\-]*://")) -> {
                    // A blank tvg-id or tvg-name is passed on as null rather than as an empty
                    // string. Lines matching neither branch, such as other # directives or
                    // relative paths, are skipped.
                    channels.add(
                        Channel(
                            name,
                            line,
                            attributesCategory,
                            attributesCategory,
                            logo,
                            tvgId.ifBlank { null },
                            tvgName.ifBlank { null }
                        )
                    )
                }
            }
        }

        // The channels keep file order and duplicates; the EPG set is copied into a list.
        return PlaylistData(
            channels = channels,
            metadata = PlaylistMetadata(epgUrls = epgUrls.toList())
        )
    }
}
