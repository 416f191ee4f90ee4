/*
 * Setup callback that attaches the given ExoPlayer to a PlayerView and turns off the built-in
 * playback controls.
 */
package com.example.akkurttv

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class PlayerViewConfigurer(
    private val exoPlayer: ExoPlayer
) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.apply {
            player = exoPlayer
            useController = false
            // FIT scales video to lie fully inside the view, letterboxing rather than cropping.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
}
