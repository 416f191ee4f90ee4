/*
 * Switches playback to a picked channel, clears any imported session and briefly shows the
 * channel's name.
 */
package com.example.akkurttv

internal class ImportedChannelSelectionHandler(
    private val activity: MainActivity,
) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
        activity.importedPlaybackSession = null
        // Channels are matched by url, and an unmatched channel falls back to index 0.
        val originalIndex = activity.allChannels.indexOfFirst { it.url == channel.url }
        activity.currentChannelIndex = originalIndex.coerceAtLeast(0)
        activity.channelInfoText = channel.name
        activity.showChannelNameTemporarily()
    }
}
