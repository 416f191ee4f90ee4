/*
 * Tests playlist loading end to end under Robolectric. A local server serves M3U lists, and
 * bootstrap is completed with a list URL before the app starts through the Compose rule. The tests
 * then check the categories, the stream in the player, the guide text, and what a restart still
 * shows once the server is down. The other tests call the activity's loading, embedding and
 * profile-saving methods directly on an app launched without setup.
 */
package com.example.akkurttv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Opt-in is required because waitUntilAtLeastOneExists is an experimental Compose test API.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaylistPlaybackTest {
    /**
     * The empty rule launches nothing itself, so completeBootstrap can run before any activity
     * exists.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    @Test
    fun servedPlaylistPlaysWithGuideAndComesBackFromCacheWhenServerIsGone() {
        val server = serve(::livePlaylist)
        completeBootstrap(server.url("/list.m3u").toString())

        val activity = compose.startApp()
        // The categories are expected in playlist order, after the catch-all "Tümü" entry.
        assertEquals(listOf("Tümü", "Haber", "Spor"), activity.orderedCategories)
        // Playback starts asynchronously, so the test steps until the player has a media item
        // before it reads that item's URI.
        compose.stepUntil { activity.exoPlayer.currentMediaItem != null }
        assertEquals(server.url("/haber.m3u8").toString(), activity.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString())
        compose.waitUntilAtLeastOneExists(hasText("Haber TV"))
        // The guide line gets up to 10,000 ms, because it appears after the channel name does.
        compose.waitUntilAtLeastOneExists(hasText("Şimdi: Ana Haber   Sonra: Gece Haberleri"), 10_000)

        // With the server gone, the restarted app can only show channels stored during the first
        // run, so the two names prove the cache.
        server.shutdown()
        val restarted = compose.startApp()
        assertEquals(listOf("Haber TV", "Spor TV"), restarted.allChannels.map { it.name })
    }

    @Test
    fun unreadableUrlLeavesAnErrorAndNoChannels() {
        // This server is given no playlist map, and the load of /missing.m3u is expected to fail.
        val server = serve()
        completeBootstrap(server.url("/missing.m3u").toString())
        val activity = compose.startApp()
        assertTrue(activity.allChannels.isEmpty())
        assertEquals("Liste yüklenemedi", activity.channelInfoText)
        server.shutdown()
    }

    @Test
    fun loadsEachKindOfProfile() = runBlocking {
        val activity = launchApp(setup = false)
        // The tvg-name value holds a quoted comma, yet the expected name is "Bir". The display
        // name must therefore come from after the comma that ends the attributes, not from a split
        // inside the quotes.
        val text = "#EXTM3U\n#EXTINF:-1 tvg-name=\"Bir, HD\" group-title=\"A\",Bir\nhttp://127.0.0.1/1.ts\n"
        val embedded = activity.loadPlaylistBundle(PlaylistProfile("E", "file", "content://none", embeddedPlaylistText = text))
        assertEquals(listOf("Bir"), embedded.result.channels.map { it.name })

        val file = java.io.File(activity.cacheDir, "picked.m3u").apply { writeText(text) }
        val picked = activity.loadPlaylistBundle(PlaylistProfile("F", "file", android.net.Uri.fromFile(file).toString()))
        assertEquals(text, picked.rawText)

        val ref = com.google.firebase.storage.FirebaseStorage.getInstance().reference.child("playlists/kind.m3u")
        ref.putFile(android.net.Uri.fromFile(file)).result
        val cloud = activity.loadPlaylistBundle(PlaylistProfile("G", "file", "gs://${ref.bucket}${ref.path}"))
        assertEquals(listOf("Bir"), cloud.result.channels.map { it.name })
    }

    @Test
    fun embeddedTextIsInlineThenAFileThenDropped() {
        val activity = launchApp(setup = false)
        val small = "#EXTM3U\n" + "x".repeat(100)
        val large = "#EXTM3U\n" + "x".repeat(200_000)
        // The 108-character text is returned inline and unchanged.
        assertEquals(small, activity.encodeEmbeddedPlaylistText(small))
        // About 200,000 characters are stored as a file: reference, and decoding it must give back
        // the same text.
        val reference = activity.encodeEmbeddedPlaylistText(large)
        assertTrue(reference.startsWith("file:"))
        assertEquals(large, activity.decodeEmbeddedPlaylistText(reference))
        // A 900,001-character text is dropped, and the result is an empty string.
        assertEquals("", activity.encodeEmbeddedPlaylistText("x".repeat(900_001)))
    }

    @Test
    fun profilesRoundTripThroughTheDevice() {
        val activity = launchApp(setup = false)
        // With no saved profile, the active playlist falls back to DEFAULT_PLAYLIST_URL.
        assertEquals(ChannelRepository.DEFAULT_PLAYLIST_URL, activity.loadActivePlaylist().playlistUrl)
        // The "|" in the name must survive saving and loading unchanged.
        val xtream = PlaylistProfile("Xtream a|b", "xtream", "http://h/get.php?username=a", "http://h", "a", "p")
        val other = PlaylistProfile("Bir", "m3u", "http://h/bir.m3u")
        activity.savePlaylistProfile(xtream)
        activity.savePlaylistProfile(other)
        // Saving again with only a new name replaces the entry instead of adding a third one. The
        // list is expected newest first.
        activity.savePlaylistProfile(other.copy(name = "Bir yeni"))
        activity.saveActivePlaylist(xtream)
        assertEquals(listOf(other.copy(name = "Bir yeni"), xtream), activity.loadSavedProfiles())
        assertEquals(xtream, activity.loadActivePlaylist())
    }
}
