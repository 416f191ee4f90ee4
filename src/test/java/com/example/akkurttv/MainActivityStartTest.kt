/*
 * Both tests launch the app fresh, print every text on the first screen and require the guest
 * button to exist. The phone test then expects the plain Google option, and the TV test expects
 * the bullet-marked one that shows focus.
 */
package com.example.akkurttv

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts MainActivity as the app's host does and prints the texts of its first screen (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    private fun startAndPrintScreen() {
        launchApp()
        compose.waitForIdle()
        // Collects texts depth first from this node and its children; the unmerged tree keeps each
        // text on its own node instead of folding it into a parent.
        fun SemanticsNode.texts(): List<String> =
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
        println("Screen: " + compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts())
        compose.onNodeWithText("Misafir olarak devam et").assertExists()
    }

    @Test
    fun startsOnPhoneWithLoginScreen() {
        startAndPrintScreen()
        compose.onNodeWithText("Google ile devam et").assertExists()
    }

    @Test
    @Config(qualifiers = "television")
    fun startsOnTvWithGoogleOptionFocused() {
        startAndPrintScreen()
        compose.onNodeWithText("• Google ile devam et").assertExists()
    }
}
