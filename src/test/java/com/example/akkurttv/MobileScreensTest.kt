/*
 * Tests the phone player screens: playing a channel from a portrait card and using the overlay
 * buttons, and switching channels from the landscape list and setting brightness by dragging. The
 * screen tests serve the two-channel live playlist and wait for the player's media URI to change.
 * The helper tests use setup = false and act on exoPlayer and the window attributes directly,
 * without the UI.
 */
package com.example.akkurttv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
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
class MobileScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    private fun startWithPlaylist(): MainActivity {
        val server = serve(::livePlaylist)
        completeBootstrap(server.url("/list.m3u").toString())
        return compose.startApp()
    }

    /**
     * With no current item, toString gives the text "null", so endsWith stays false until a
     * channel loads.
     */
    private fun playing(activity: MainActivity) = activity.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun portraitCardPlaysAndOverlayButtonsAct() {
        val activity = startWithPlaylist()
        compose.onNodeWithText("Spor").performClick()
        // The match must also be clickable, since the channel name can appear in text that is not
        // a button.
        compose.onNode(hasText("Spor TV") and hasClickAction()).performClick()
        compose.stepUntil { playing(activity).endsWith("/spor.m3u8") }

        // Muting sets the volume to 0 and switches the label to "Sesi Aç".
        compose.onNodeWithText("Sessiz").performClick()
        compose.onNodeWithText("Sesi Aç").assertExists()
        assertEquals(0f, activity.exoPlayer.volume)
        compose.onNodeWithText(if (activity.isPlayerPlaying) "Durdur" else "Oynat").performClick()
        assertFalse(activity.exoPlayer.playWhenReady)
        // One tap on the video hides the overlay controls, and a second tap brings them back
        // before "Tam Ekran" is pressed.
        compose.onNodeWithTag("mobileVideo").performTouchInput { click() }
        compose.onNodeWithText("Sesi Aç").assertDoesNotExist()
        compose.onNodeWithTag("mobileVideo").performTouchInput { click() }
        compose.onNodeWithText("Tam Ekran").performClick()
        compose.onNodeWithTag("brightnessArea").assertExists()
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeListSwitchesChannelsAndSideDragSetsBrightness() {
        val activity = startWithPlaylist()
        compose.onNode(hasText("Spor TV") and hasClickAction()).performClick()
        compose.stepUntil { playing(activity).endsWith("/spor.m3u8") }

        // Dragging from the bottom to the top of the area gives full brightness of 1f; dragging
        // from the top down to the middle brings it to about 0.5.
        compose.onNodeWithTag("brightnessArea").performTouchInput { swipe(Offset(centerX, bottom - 1), Offset(centerX, top), 300) }
        assertEquals(1f, activity.window.attributes.screenBrightness)
        compose.onNodeWithTag("brightnessArea").performTouchInput { swipe(Offset(centerX, top), Offset(centerX, centerY), 300) }
        assertEquals(0.5f, activity.window.attributes.screenBrightness, 0.1f)
    }

    @Test
    fun brightnessStaysBetweenFiveAndHundredPercent() {
        val activity = launchApp(setup = false)
        // Percentages are clamped to 5..100: 1 becomes 5 and 250 becomes 100.
        activity.setBrightnessPercent(1f)
        assertEquals(5f, activity.currentBrightnessPercent, 0.01f)
        activity.setBrightnessPercent(250f)
        assertEquals(100f, activity.currentBrightnessPercent, 0.01f)
    }

    @Test
    fun togglesActOnThePlayer() {
        val activity = launchApp(setup = false)
        activity.exoPlayer.playWhenReady = true
        // Each toggle flips the player state it acts on, so a second call undoes the first;
        // afterwards a tap at Offset.Zero leaves the controls hidden.
        TogglePlaybackAction(activity)()
        assertFalse(activity.exoPlayer.playWhenReady)
        TogglePlaybackAction(activity)()
        assertTrue(activity.exoPlayer.playWhenReady)
        ToggleMuteAction(activity)()
        assertTrue(activity.isPlayerMuted)
        ToggleMuteAction(activity)()
        assertEquals(1f, activity.exoPlayer.volume)
        ToggleControlsOnTap(activity)(Offset.Zero)
        assertFalse(activity.mobileControlsVisible)
    }
}
