/*
 * Fetches XMLTV guide feeds over HTTP, unpacks the gzip ones, and picks out the current and next
 * programme for a set of channels. loadCurrentPrograms builds the wanted keys from the channels
 * and passes each URL's stream from openStream to parseCurrentPrograms. All feeds write into one
 * shared result map, so a later feed can replace a current programme or supply an earlier next
 * one. A feed that fails is skipped, and every wanted key appears in the returned map, with an
 * empty info when nothing matched.
 */
package com.example.akkurttv

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class EpgRepository(
    private val epgUrls: List<String> = listOf(
        "https://raw.githubusercontent.com/globetvapp/epg/main/Turkey/turkey1.xml.gz",
        "https://raw.githubusercontent.com/globetvapp/epg/main/Turkey/turkey2.xml.gz",
        "https://raw.githubusercontent.com/globetvapp/epg/main/Turkey/turkey3.xml.gz",
        "https://raw.githubusercontent.com/globetvapp/epg/main/Turkey/turkey4.xml.gz",
        "https://raw.githubusercontent.com/globetvapp/epg/main/Turkey/turkey5.xml.gz"
    )
) {
    /**
     * Trims the URLs, drops blank ones and removes duplicates; if nothing is left, the current
     * repository is kept rather than one with no feeds.
     */
    fun withUrls(urls: List<String>): EpgRepository {
        val cleanUrls = urls.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        return if (cleanUrls.isEmpty()) this else EpgRepository(cleanUrls)
    }

    /**
     * Runs on the IO dispatcher because openStream makes a blocking network call and the parser
     * reads the stream synchronously.
     */
    suspend fun loadCurrentPrograms(channels: List<Channel>): Map<String, ChannelEpgInfo> = withContext(Dispatchers.IO) {
        val targetKeys = channels.flatMap(EpgKey::forChannel).toSet()
        if (targetKeys.isEmpty()) return@withContext emptyMap()

        val now = System.currentTimeMillis()
        val result = linkedMapOf<String, ChannelEpgInfo>()

        // Feeds are tried in order, and any exception from fetching or parsing is swallowed, so
        // one bad feed does not stop the rest.
        epgUrls.forEach { url ->
            runCatching {
                openStream(url)?.use { input -> parseCurrentPrograms(input, targetKeys, now, result) }
            }
        }

        // Every target key gets an entry, and an entry with neither a current nor a next programme
        // is replaced by a default ChannelEpgInfo.
        targetKeys.associateWith { key ->
            result[key] ?: ChannelEpgInfo()
        }.mapValues { (_, value) ->
            if (value.current == null && value.next == null) ChannelEpgInfo() else value
        }
    }

    /**
     * Returns null for an unsuccessful response or a missing body, closing the response first;
     * otherwise the caller owns the returned stream and must close it.
     */
    private fun openStream(url: String): InputStream? {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            return null
        }

        val stream = response.body?.byteStream() ?: run {
            response.close()
            return null
        }

        // Only a ".gz" suffix triggers decompression. Any other URL is read as plain XML.
        // A body that is not gzip fails here, before the caller owns the stream, so close it.
        return if (url.endsWith(".gz")) runCatching { GZIPInputStream(stream) }.getOrElse { response.close(); throw it } else stream
    }

    private fun parseCurrentPrograms(
        input: InputStream,
        targetKeys: Set<String>,
        now: Long,
        result: MutableMap<String, ChannelEpgInfo>
    ) {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(input, null)

        // Filled only when a channel element closes, so a programme is matched only if its channel
        // was declared earlier in the same feed; this map and latestPastByKey start empty for each
        // feed.
        val channelIdsToTargetKeys = linkedMapOf<String, Set<String>>()
        // Holds, for each key, the ended programme with the latest stop time in this feed, used at
        // the end as a fallback current programme.
        val latestPastByKey = linkedMapOf<String, EpgProgram>()
        var channelId = ""
        var displayNames = mutableListOf<String>()

        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "channel" -> {
                            channelId = parser.getAttributeValue(null, "id") ?: ""
                            displayNames = mutableListOf()
                        }
                        "display-name" -> {
                            val text = parser.nextText().orEmpty()
                            if (text.isNotBlank()) {
                                displayNames.add(text)
                            }
                        }
                        "programme" -> {
                            val xmlChannelId = parser.getAttributeValue(null, "channel").orEmpty()
                            val matchedKeys = channelIdsToTargetKeys[xmlChannelId].orEmpty()
                            if (matchedKeys.isEmpty()) {
                                // Skips an unwanted programme whole and leaves the parser on its
                                // end tag, so the next() at the bottom of the loop moves past it.
                                parser.skipTag()
                            } else {
                                val start = parseXmlTvTime(parser.getAttributeValue(null, "start"))
                                val stop = parseXmlTvTime(parser.getAttributeValue(null, "stop"))
                                val title = parser.readProgrammeTitle()
                                if (!title.isNullOrBlank() && start != null && stop != null) {
                                    val program = EpgProgram(title = title, startMillis = start, stopMillis = stop)
                                    matchedKeys.forEach { key ->
                                        val current = result[key] ?: ChannelEpgInfo()
                                        // A programme running now becomes current, because the
                                        // stop bound is exclusive: with now at 10:00, a 10:00 to
                                        // 11:00 slot is current but 09:00 to 10:00 counts as
                                        // ended. A future programme becomes next only if it starts
                                        // before the stored next.
                                        val updated = when {
                                            now in start until stop -> current.copy(current = program)
                                            start > now && (current.next == null || start < current.next.startMillis) -> current.copy(next = program)
                                            stop <= now -> {
                                                val latest = latestPastByKey[key]
                                                if (latest == null || stop > latest.stopMillis) {
                                                    latestPastByKey[key] = program
                                                }
                                                current
                                            }
                                            else -> current
                                        }
                                        result[key] = updated
                                    }
                                }
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "channel") {
                        if (channelId.isNotBlank()) {
                            // Keys come from the normalized channel id and display names, and only
                            // those matching a wanted key are kept.
                            val channelKeys = buildSet {
                                add(EpgKey.normalize(channelId))
                                addAll(displayNames.map(EpgKey::normalize).filter { it.isNotBlank() })
                            }.intersect(targetKeys)
                            if (channelKeys.isNotEmpty()) {
                                channelIdsToTargetKeys[channelId] = channelKeys
                            }
                        }
                    }
                }
            }
            parser.next()
        }

        // A key with no running programme falls back to its most recently ended one if that ended
        // at most six hours ago. For example, a programme that stopped four hours ago is
        // 14,400,000 ms back, which is within the 21,600,000 ms tolerance.
        latestPastByKey.forEach { (key, program) ->
            val current = result[key] ?: ChannelEpgInfo()
            val isRecentPast = now - program.stopMillis in 0..recentPastToleranceMs
            if (current.current == null && isRecentPast) {
                result[key] = current.copy(current = program)
            }
        }
    }

    /**
     * Reads up to the programme's end tag, so the caller's next() moves past the whole element; if
     * several titles appear the last one wins, and null means there was none.
     */
    private fun XmlPullParser.readProgrammeTitle(): String? {
        var title: String? = null
        while (!(eventType == XmlPullParser.END_TAG && name == "programme")) {
            if (eventType == XmlPullParser.START_TAG && name == "title") {
                title = nextText()
            } else {
                next()
            }
        }
        return title
    }

    /**
     * Must be called on a start tag; it counts nested tags and stops on the matching end tag.
     */
    private fun XmlPullParser.skipTag() {
        var depth = 1
        while (depth > 0) {
            when (next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * Keeps only the first two space-separated tokens, the timestamp and its offset, so trailing
     * text is dropped; a value that still fails to parse gives null and the programme is ignored.
     */
    private fun parseXmlTvTime(value: String?): Long? {
        if (value == null) return null
        val cleanValue = value.trim().split(" ").take(2).joinToString(" ")
        return runCatching { xmlTimeFormat.parse(cleanValue)?.time }.getOrNull()
    }

    private val xmlTimeFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val recentPastToleranceMs = 6 * 60 * 60 * 1000L

    companion object {
        /**
         * One client is shared by all repository instances, including those made by withUrls.
         */
        private val client = OkHttpClient()
    }
}
