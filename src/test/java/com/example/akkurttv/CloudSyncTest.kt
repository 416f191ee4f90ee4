/*
 * Tests how playlists travel between devices through the cloud store, using one mock server that
 * serves the live playlist, its guide and a one-channel second playlist. Two tests drive the UI:
 * one runs a phone and a TV activity side by side, the other cuts the network. The other two call
 * the sync, merge and encoding methods directly on a created activity. tearDown closes every
 * launched activity so the next test starts with none left running.
 */
package com.example.akkurttv

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    private val server = serve { livePlaylist(it) + ("/second.m3u" to documentary) }

    @Test
    fun playlistAddedOnThePhoneReachesARunningTvAndALaterOne() {
        completeBootstrap(server.url("/list.m3u").toString())
        val phone = compose.startApp()
        // Activities launched from here on get the television qualifier; beside = true keeps the
        // phone activity alive next to the TV one.
        RuntimeEnvironment.setQualifiers("+television")
        val tv = launchApp(beside = true)
        // Waits until the TV has loaded both bootstrap channels and shows "Liste TV'de
        // guncellendi" before the phone changes anything.
        compose.stepUntil { channelNames(tv) == listOf("Haber TV", "Spor TV") && tv.channelInfoText == "Liste TV'de guncellendi" }

        compose.openSettingsPage("M3U URL")
        compose.onNodeWithTag("m3uName").performTextInput("Belgesel")
        compose.onNodeWithTag("m3uUrl").performTextInput(server.url("/second.m3u").toString())
        // Saving on the phone replaces its list with the one-channel playlist, and the TV that is
        // already running must then switch to the same channel without being restarted.
        compose.onNodeWithText("Kaydet ve yükle").performClick()
        compose.stepUntil { channelNames(phone) == listOf("Belgesel TV") }
        compose.stepUntil { channelNames(tv) == listOf("Belgesel TV") && tv.channelInfoText == "Liste TV'de guncellendi" }

        // startApp destroys phone and TV first, so this activity starts from what is stored
        // locally or pushed to the cloud.
        val laterTv = compose.startApp()
        assertEquals(listOf("Belgesel TV"), channelNames(laterTv))
        assertEquals(listOf("Belgesel"), laterTv.loadSavedProfiles().map { it.name })
    }

    @Test
    fun onlyANewerCloudUpdateSwitchesTheActivePlaylist() = runBlocking {
        completeBootstrap(server.url("/list.m3u").toString())
        val activity = launchApp(setup = false)
        val remote = PlaylistProfile("Belgesel", "m3u", server.url("/second.m3u").toString())
        activity.pushPlaylistStateToCloud(remote, listOf(remote)).getOrThrow()

        // A last-seen time a minute ahead makes the pushed cloud state look old, so even with the
        // override allowed "Test" stays active.
        activity.saveLastSeenCloudPlaylistUpdateAt(System.currentTimeMillis() + 60_000)
        assertEquals("Test", activity.syncFromCloud(allowRemoteActiveOverride = true).getOrThrow()?.name)
        // With last-seen reset to 0 the cloud state is newer, yet without
        // allowRemoteActiveOverride the active playlist still stays "Test".
        activity.saveLastSeenCloudPlaylistUpdateAt(0)
        assertEquals("Test", activity.syncFromCloud(allowRemoteActiveOverride = false).getOrThrow()?.name)
        // A fresh push, then a sync with the override allowed, switches the active playlist and
        // the saved profiles to "Belgesel".
        activity.pushPlaylistStateToCloud(remote, listOf(remote)).getOrThrow()
        assertEquals("Belgesel", activity.syncFromCloud(allowRemoteActiveOverride = true).getOrThrow()?.name)
        assertEquals("Belgesel", activity.loadActivePlaylist().name)
        assertEquals(listOf("Belgesel"), activity.loadSavedProfiles().map { it.name })
    }

    @Test
    fun mergeKeepsTheCloudCopyOfAUrlAndSortsIgnoringCase() {
        val activity = launchApp(setup = false)
        val local = listOf(PlaylistProfile("ayva", "m3u", "http://a"), PlaylistProfile("Eski", "m3u", "http://b"))
        val cloud = listOf(PlaylistProfile("Yeni", "m3u", "http://b"), PlaylistProfile("Zil", "xtream", "http://c"))
        assertEquals(listOf("ayva", "Yeni", "Zil"), activity.mergePlaylistProfiles(local, cloud).map { it.name })

        // The name, URL, user and password contain | and non-ASCII letters, and the round trip
        // must return an equal profile.
        val profile = PlaylistProfile("A|B Çay", "xtream", "http://h/get.php?a=1|2", "http://h", "kullanıcı", "ş|fre", "#EXTM3U")
        assertEquals(profile, activity.decodePlaylistProfile(activity.encodePlaylistProfile(profile)))
    }

    @Test
    fun failingStoreShowsTheFailureAndKeepsTheLocalPlaylist() {
        completeBootstrap(server.url("/list.m3u").toString())
        val activity = compose.startApp()
        // With no active network the store reports the client as offline; the test waits for that
        // text in the sync message and checks both channels are still loaded.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText("Eşitle").performClick()
        compose.stepUntil { compose.onAllNodes(hasText("Liste TV ile eslenemedi: Failed to get document because the client is offline.")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("Haber TV", "Spor TV"), channelNames(activity))
    }
}
