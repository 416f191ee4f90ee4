/*
 * This is a Compose effect disposal result that removes the given listener from the ExoPlayer when
 * the effect leaves composition.
 */
package com.example.akkurttv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
