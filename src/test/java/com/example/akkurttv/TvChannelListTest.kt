/*
 * Tests the television channel list, driven by D-pad key presses, and calls the category and
 * favourite handlers directly. The first test serves the live list with an extra "Spor 2" channel,
 * so one category holds two entries. The other tests feed channels straight into an app launched
 * without setup.
 */
package com.example.akkurttv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MENU
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvChannelListTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    @Test
    fun dpadFiltersPreviewsPlaysFavouritesAndHides() {
        // /more.m3u is the live list plus a second Spor channel pointing at /spor2.m3u8.
        val server = serve { livePlaylist(it) + ("/more.m3u" to livePlaylist(it).getValue("/list.m3u") + "\n#EXTINF:-1 group-title=\"Spor\",Spor 2\n${it.url("/spor2.m3u8")}") }
        completeBootstrap(server.url("/more.m3u").toString())
        val activity = compose.startApp()

        // CENTER from the player opens the channel list.
        compose.press(activity, KEYCODE_DPAD_CENTER)
        assertTrue(activity.channelListVisible)
        // LEFT moves focus to the categories. Two DOWNs go from "Tümü" past "Haber" to "Spor", and
        // CENTER selects it.
        compose.press(activity, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Spor TV", "Spor 2"), activity.visibleChannels.map { it.name })
        compose.press(activity, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN)
        // currentChannelIndex indexes allChannels, not the filtered visibleChannels.
        assertEquals("Spor 2", activity.allChannels[activity.currentChannelIndex].name)
        compose.stepUntil { activity.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString() == server.url("/spor2.m3u8").toString() }
        // MENU toggles the focused channel as a favourite, stored by its stream URL.
        compose.press(activity, KEYCODE_MENU)
        assertEquals(setOf(server.url("/spor2.m3u8").toString()), activity.favoriteChannelUrls)
        compose.press(activity, KEYCODE_DPAD_CENTER)
        assertFalse(activity.channelListVisible)
        assertEquals("Spor 2", activity.channelInfoText)

        compose.press(activity, KEYCODE_DPAD_CENTER)
        // The list is reopened, then BACK must close it.
        compose.press(activity, KEYCODE_BACK)
        assertFalse(activity.channelListVisible)
        // A fresh start must still hold the favourite URL.
        assertEquals(setOf(server.url("/spor2.m3u8").toString()), compose.startApp().favoriteChannelUrls)
        server.shutdown()
    }

    @Test
    fun categorySelectionBranches() {
        val activity = launchApp(setup = false)
        activity.applyLoadedChannels(listOf(Channel("A", "http://h/a", "Haber"), Channel("B", "http://h/b", "Spor")))
        activity.tvFocusArea = MainActivity.TvFocusArea.CHANNELS
        // Categories are indexed Tümü 0, Haber 1, Spor 2. Selecting Spor shows only B and focuses
        // index 2, and B becomes current at its allChannels index 1.
        CategorySelectionHandler(activity)("Spor")
        assertEquals(listOf("B"), activity.visibleChannels.map { it.name })
        assertEquals(2, activity.focusedCategoryIndex)
        assertEquals(1, activity.currentChannelIndex)

        // A category with no channels empties the list, returns focus to the categories and resets
        // the focused index to 0.
        CategorySelectionHandler(activity)("Boş")
        assertTrue(activity.visibleChannels.isEmpty())
        assertEquals(MainActivity.TvFocusArea.CATEGORIES, activity.tvFocusArea)
        assertEquals(0, activity.focusedCategoryIndex)

        CategoryFilterHandler(activity)("Tümü")
        assertEquals(2, activity.visibleChannels.size)
    }

    @Test
    fun favouriteToggleRoundTrip() {
        val activity = launchApp(setup = false)
        val channel = Channel("A", "http://h/a")
        // Each call toggles the channel. A new launch reads the saved set, which proves the change
        // is persisted.
        FavoriteToggleAction(activity, channel)()
        assertEquals(setOf("http://h/a"), launchApp(setup = false).favoriteChannelUrls)
        FavoriteToggleAction(activity, channel)()
        assertTrue(launchApp(setup = false).favoriteChannelUrls.isEmpty())
    }
}
