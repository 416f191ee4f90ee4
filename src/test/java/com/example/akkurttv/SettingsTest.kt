/*
 * Drives the settings dialog through tagged Compose nodes and key presses. It checks each way of
 * loading a playlist: an M3U URL, an Xtream account, a picked file and a saved profile, plus
 * hiding categories. Each test starts from the live list, acts in the dialog, then steps until the
 * channel names change. Only after that does it check the saved and active profiles.
 */
package com.example.akkurttv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_MENU
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    /**
     * JUnit builds a new instance for each test, so each test gets its own server. /get.php
     * returns the same documentary list, so a working Xtream login ends with "Belgesel TV".
     */
    private val server: MockWebServer = serve { livePlaylist(it) + mapOf("/second.m3u" to documentary, "/get.php" to documentary) }

    private fun startWithLiveList(): MainActivity {
        completeBootstrap(server.url("/list.m3u").toString())
        return compose.startApp()
    }

    @Test
    fun m3uUrlIsLoadedAndListedAndAnUnreadableOneKeepsTheList() {
        val activity = startWithLiveList()
        compose.openSettingsPage("M3U URL")
        compose.onNodeWithTag("m3uName").performTextInput("Belgesel")
        compose.onNodeWithTag("m3uUrl").performTextInput(server.url("/second.m3u").toString())
        compose.onNodeWithText("Kaydet ve yükle").performClick()
        // The dialog is also expected to close after a successful load, so the wait covers both
        // conditions.
        compose.stepUntil { channelNames(activity) == listOf("Belgesel TV") && !activity.showAdvancedSettingsDialog }
        // The name typed into the form becomes the active profile's name.
        assertEquals("Belgesel", activity.loadActivePlaylist().name)

        compose.openSettingsPage("M3U URL")
        compose.onNodeWithTag("m3uUrl").performTextInput(server.url("/missing.m3u").toString())
        compose.onNodeWithText("Kaydet ve yükle").performClick()
        // A failed URL sets the info text and shows the dialog message. It keeps the channels of
        // the last good list and adds no saved profile.
        compose.stepUntil { activity.channelInfoText == "Liste acilamadi" }
        compose.onNodeWithText("M3U URL okunamadi veya kanal bulunamadi.").assertExists()
        assertEquals(listOf("Belgesel TV"), channelNames(activity))
        assertEquals(listOf("Belgesel"), activity.loadSavedProfiles().map { it.name })
    }

    @Test
    fun xtreamAccountLoadsTheServersList() {
        val activity = startWithLiveList()
        compose.openSettingsPage("Xtream")
        compose.onNodeWithTag("xtreamServer").performTextInput(server.url("/").toString())
        compose.onNodeWithTag("xtreamUser").performTextInput("ayse")
        // The password holds &, a space, # and +, which must all be encoded in the query for the
        // server to decode them intact.
        compose.onNodeWithTag("xtreamPassword").performTextInput("gi&z #li+")
        compose.onNodeWithText("Kaydet ve yükle").performClick()
        compose.stepUntil { channelNames(activity) == listOf("Belgesel TV") }
        // takeRequest with a zero timeout returns null once the queue is empty, which ends the
        // sequence. Every recorded request is then scanned, including the bootstrap ones that came
        // first.
        val requested = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.map { it.requestUrl!! }
        assertTrue(requested.any { it.encodedPath == "/get.php" && it.queryParameter("username") == "ayse" && it.queryParameter("password") == "gi&z #li+" })
        // The Xtream profile is expected to be named "Xtream " plus the user name.
        assertEquals(listOf("Xtream ayse"), activity.loadSavedProfiles().map { it.name })
    }

    @Test
    @Config(qualifiers = "television")
    fun dpadMovesThroughTheDialogOnTvAndBackReturnsToThePlayer() {
        val activity = startWithLiveList()
        // MENU opens the dialog, and DOWN, LEFT and CENTER are expected to reach the Xtream page.
        // The existing server field proves that.
        compose.press(activity, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        compose.onNodeWithTag("xtreamServer").assertExists()
        // BACK followed by CENTER must leave the dialog and show the channel list over the player.
        compose.press(activity, KEYCODE_BACK, KEYCODE_DPAD_CENTER)
        assertFalse(activity.showAdvancedSettingsDialog)
        assertTrue(activity.channelListVisible)
    }

    @Test
    fun xtreamUrlIsBuiltFromATrimmedServer() {
        // The server is trimmed and its trailing slashes are dropped, and the user is trimmed. The
        // password "1 #2& " is trimmed to "1 #2&" and encoded as 1+%232%26 (space as +, # as %23,
        // & as %26). type=m3u_plus and output=ts are then appended.
        assertEquals(
            "http://tv.local:8080/get.php?username=ali&password=1+%232%26&type=m3u_plus&output=ts",
            ChannelRepository.buildXtreamPlaylistUrl(" http://tv.local:8080// ", " ali", "1 #2& ")
        )
    }

    @Test
    fun pickedFileIsUploadedSavedAndLoaded() {
        val activity = startWithLiveList()
        val file = File(activity.cacheDir, "liste.m3u").apply { writeText(documentary) }
        compose.openSettingsPage("Dosya")
        compose.onNodeWithTag("fileName").performTextInput("Dosyam")
        compose.onNodeWithText("Dosya seç").performClick()
        // The button must launch the system document picker for a result. The test answers it with
        // the file's URI as the returned data.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.stepUntil { channelNames(activity) == listOf("Belgesel TV") }
        // Exactly one profile is saved, under the typed name. The active playlist must use the
        // same URL as that profile.
        val saved = activity.loadSavedProfiles().single()
        assertEquals("Dosyam", saved.name)
        assertEquals(saved.playlistUrl, activity.loadActivePlaylist().playlistUrl)
    }

    @Test
    fun choosingASavedProfileSwitchesToIt() {
        // The profile is saved by a launch without setup before the app starts, so it is already
        // on the dialog's saved list.
        launchApp(setup = false).savePlaylistProfile(PlaylistProfile("Belgesel", "m3u", server.url("/second.m3u").toString()))
        val activity = startWithLiveList()
        assertEquals(listOf("Haber TV", "Spor TV"), channelNames(activity))
        // A null page opens the dialog at its start, where the saved profiles are listed.
        compose.openSettingsPage(null)
        compose.onNodeWithText("Belgesel").performClick()
        compose.stepUntil { channelNames(activity) == listOf("Belgesel TV") }
        assertEquals("Belgesel", activity.loadActivePlaylist().name)
    }

    @Test
    fun hiddenCategoryLeavesTheListsAndStaysHiddenAfterRestart() {
        val activity = startWithLiveList()
        compose.openSettingsPage("Kategoriler")
        // The ☑ label turns into ☐. The hidden category leaves the categories and the visible
        // channels at once.
        compose.onNodeWithText("☑ Spor").performClick()
        compose.onNodeWithText("☐ Spor").assertExists()
        assertFalse("Spor" in activity.orderedCategories)
        assertEquals(listOf("Haber TV"), activity.visibleChannels.map { it.name })

        // After a restart, the hidden category and its channel must still be absent.
        val restarted = compose.startApp()
        assertEquals(listOf("Tümü", "Haber"), restarted.orderedCategories)
        assertFalse(compose.onAllNodes(hasText("Spor TV")).fetchSemanticsNodes().isNotEmpty())
    }
}
