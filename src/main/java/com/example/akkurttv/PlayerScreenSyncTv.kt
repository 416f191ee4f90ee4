/*
 * Runs the playlist sync-and-reload with the player screen's loading, sync and EPG state holders.
 * On a TV device it then briefly shows an "updated" notice through the channel-name overlay. The
 * notice appears only after the suspended sync call has returned.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun playerScreenSyncTv(
    isTv: Boolean,
    activity: MainActivity,
    savedProfiles: SnapshotStateList<PlaylistProfile>,
    isSyncDispatchInFlight: MutableState<Boolean>,
    isPlaylistLoading: MutableState<Boolean>,
    isCloudSyncInProgress: MutableState<Boolean>,
    playlistLoadingText: MutableState<String>,
    syncStatusMessage: MutableState<String>,
    showPlaylistLoadingOverlay: MutableState<Boolean>,
    activePlaylistName: MutableState<String>,
    categoriesLoaded: MutableState<Boolean>,
    currentChannel: MutableState<Channel?>,
    startupDebugInfo: MutableState<String>,
    epgUrls: MutableState<List<String>>,
    epgPrograms: MutableState<Map<String, ChannelEpgInfo>>
) {
    // The state holders are passed straight through, so the sync updates the same flags and texts
    // the screen shows. The trailing true is passed positionally as the last argument.
    syncPlaylistStateAndReload(
        activity = activity,
        savedProfiles = savedProfiles,
        isSyncDispatchInFlight = isSyncDispatchInFlight,
        isPlaylistLoading = isPlaylistLoading,
        isCloudSyncInProgress = isCloudSyncInProgress,
        playlistLoadingText = playlistLoadingText,
        syncStatusMessage = syncStatusMessage,
        showPlaylistLoadingOverlay = showPlaylistLoadingOverlay,
        activePlaylistName = activePlaylistName,
        categoriesLoaded = categoriesLoaded,
        currentChannel = currentChannel,
        startupDebugInfo = startupDebugInfo,
        epgUrls = epgUrls,
        epgPrograms = epgPrograms,
        true
    )
    // Only TV devices get the notice. Other devices get nothing extra from this function.
    if (isTv) {
        // The notice text must be set before the overlay is triggered, because the overlay
        // displays channelInfoText.
        activity.channelInfoText = "Liste TV'de guncellendi"
        activity.showChannelNameTemporarily()
    }
}
