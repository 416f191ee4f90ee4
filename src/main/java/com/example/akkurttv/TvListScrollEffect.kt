package com.example.akkurttv

import androidx.compose.foundation.lazy.LazyListState

/**
 * On TV, when the channel list is visible and not empty, scrolls it
 * to focusedListIndex (clamped to the list's bounds).
 */
suspend fun tvListScrollEffect(
    isTv: Boolean,
    activity: MainActivity,
    tvListState: LazyListState,
) {
    if (isTv && activity.channelListVisible && activity.visibleChannels.isNotEmpty()) {
        // Clamps a focus index left stale by a shrunken list. The emptiness check keeps lastIndex
        // from being -1, which coerceIn would reject.
        val targetIndex = activity.focusedListIndex.coerceIn(0, activity.visibleChannels.lastIndex)
        tvListState.animateScrollToItem(targetIndex)
    }
}
