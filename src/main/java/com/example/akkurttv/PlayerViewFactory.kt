/*
 * Builds a PlayerView bound to the shared ExoPlayer, with the controller's behaviour set by
 * whether the device is a TV.
 */
package com.example.akkurttv

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class PlayerViewFactory(
    private val exoPlayer: ExoPlayer,
    private val isTv: Boolean,
) : (Context) -> PlayerView {
    override fun invoke(viewContext: Context): PlayerView =
        PlayerView(viewContext).apply {
            player = exoPlayer
            // On TV the controller is off; on other devices it shows automatically and hides after
            // 4500 ms.
            useController = !isTv
            controllerAutoShow = !isTv
            controllerShowTimeoutMs = 4500
            setShowPreviousButton(false)
            setShowNextButton(false)
            setShowRewindButton(true)
            setShowFastForwardButton(true)
            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
        }
}
