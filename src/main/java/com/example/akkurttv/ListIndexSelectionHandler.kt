/*
 * Records the focused list position and previews the channel at that index.
 */
package com.example.akkurttv

internal class ListIndexSelectionHandler(
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.focusedListIndex = index
        // An out-of-range index only updates the focus, and an unmatched url maps to channel 0.
        val previewChannel = activity.visibleChannels.getOrNull(index) ?: return
        val originalIndex = activity.allChannels.indexOfFirst { it.url == previewChannel.url }
        activity.currentChannelIndex = originalIndex.coerceAtLeast(0)
        activity.channelInfoText = previewChannel.name
    }
}
