/*
 * Starts the selected channel's URL playing and shows its name briefly; does nothing when no
 * channel or URL is set.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun MainActivity.playerScreenPlayback(
    exoPlayer: ExoPlayer,
    currentChannel: MutableState<Channel?>,
    radioNowPlaying: MutableState<String?>,
    playbackError: MutableState<String?>
) {
    currentChannel.value?.url?.let { selectedUrl ->
        radioNowPlaying.value = ""
        exoPlayer.setMediaItem(buildMediaItem(selectedUrl))
        // Preparing after setMediaItem loads the new item; playWhenReady then starts it once
        // buffered.
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        playbackError.value = null
        channelInfoText = currentChannel.value?.name ?: ""
        showChannelNameTemporarily()
    }
}
