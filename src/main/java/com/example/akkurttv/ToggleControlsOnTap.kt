/*
 * Ignores the tap position and toggles the mobile playback controls.
 */
package com.example.akkurttv

import androidx.compose.ui.geometry.Offset

internal class ToggleControlsOnTap(
    private val activity: MainActivity,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        activity.toggleMobileControlsVisibility()
    }
}
