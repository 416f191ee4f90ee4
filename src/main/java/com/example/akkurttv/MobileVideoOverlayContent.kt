/*
 * Renders the portrait video overlay inside an AnimatedVisibility block, passing the play and mute
 * flags straight through.
 */
package com.example.akkurttv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * AnimatedVisibility content showing [MobilePortraitVideoOverlay].
 */
@Composable
fun AnimatedVisibilityScope.MobileVideoOverlayContent(
    activity: MainActivity,
    isPlaying: Boolean,
    isMuted: Boolean,
) {
    // Fresh action objects are built each time this body runs, and each one holds only the
    // activity.
    activity.MobilePortraitVideoOverlay(
        isPlaying = isPlaying,
        isMuted = isMuted,
        onMuteToggle = ToggleMuteAction(activity),
        onPlaybackToggle = TogglePlaybackAction(activity),
        onFullscreenToggle = ToggleFullscreenAction(activity),
    )
}
