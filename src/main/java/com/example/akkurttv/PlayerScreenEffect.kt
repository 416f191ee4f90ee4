/*
 * Bridges an ExoPlayer to the player screen's state for as long as a Compose DisposableEffect is
 * active. The invoke method builds a Player.Listener, registers it and returns a disposal handle
 * that unregisters it. Player errors, play or pause changes, volume changes and metadata changes
 * are written to the passed-in MutableState holders or to MainActivity fields.
 */
package com.example.akkurttv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerScreenEffect(
    private val exoPlayer: ExoPlayer,
    private val activity: MainActivity,
    private val playbackError: MutableState<String?>,
    private val currentChannel: MutableState<Channel?>,
    private val radioNowPlaying: MutableState<String?>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
            val playerListener = object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // Each playback failure replaces the shown error text with the exception's
                    // error code name.
                    playbackError.value = error?.errorCodeName ?: "Yayın açılamadı"
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // An error stays visible while paused and is cleared only when playback
                    // actually starts.
                    activity.isPlayerPlaying = isPlaying
                    if (isPlaying) {
                        playbackError.value = null
                    }
                }

                override fun onVolumeChanged(volume: Float) {
                    // Volume at or below 0.001 counts as muted, so 0.0005 gives muted and 0.01
                    // does not.
                    activity.isPlayerMuted = volume <= 0.001f
                }

                override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                    radioNowPlaying.value =
                        activity.buildRadioNowPlayingText(mediaMetadata, currentChannel.value)
                }
            }
            exoPlayer.addListener(playerListener)
            // The listener reports only later changes, so the activity flags are seeded here from
            // the player's current state.
            activity.isPlayerPlaying = exoPlayer.isPlaying
            activity.isPlayerMuted = exoPlayer.volume <= 0.001f
            // Removing the listener on dispose stops a restarted or departed effect from leaving
            // stale listeners that keep writing state.
            return scope.onDispose {
                exoPlayer.removeListener(playerListener)
            }
    }

}
