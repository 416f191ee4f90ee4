/*
 * Checks the first-start login screen: the guest choice by touch on a phone, the Google choice by
 * D-pad on a TV, and that a completed bootstrap skips the screen. The choices are verified through
 * the pref_guest_mode and pref_initial_bootstrap_completed flags in the app's preferences.
 */
package com.example.akkurttv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    @Test
    fun guestChoiceOnPhoneOpensThePlayerAndIsRemembered() {
        launchApp()
        compose.onNodeWithText("Misafir olarak devam et").performClick()
        compose.onNodeWithText("Misafir olarak devam et").assertDoesNotExist()
        assertTrue(appPrefs().getBoolean("pref_guest_mode", false))
        assertTrue(appPrefs().getBoolean("pref_initial_bootstrap_completed", false))
    }

    @Test
    @Config(qualifiers = "television")
    fun googleChoiceByDpadOnTv() {
        val activity = launchApp()
        // On TV the focused option carries a "• " prefix, so the text shows where focus sits after
        // each key.
        compose.onNodeWithText("• Google ile devam et").assertExists()
        compose.press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        compose.onNodeWithText("• Misafir olarak devam et").assertExists()
        compose.press(activity, KeyEvent.KEYCODE_DPAD_UP)
        compose.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        compose.onNodeWithText("Google ile devam et").assertDoesNotExist()
        // The default of true makes this fail if the flag was never written, so it proves the
        // Google path stored false.
        assertFalse(appPrefs().getBoolean("pref_guest_mode", true))
    }

    @Test
    fun laterStartsSkipTheLoginScreen() {
        // Only the bootstrap flag is set here, with no playlist, and that is enough to skip the
        // login screen.
        completeBootstrap()
        launchApp()
        compose.onNodeWithText("Misafir olarak devam et").assertDoesNotExist()
    }
}
