/*
 * Runs a playlist refresh as two sequential calls that share one set of Compose state holders, so
 * the reload works on the same state objects the sync step was handed. It makes no decisions of
 * its own and returns only after both calls finish.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Playlist sync effect: first `syncPlaylistStateAndReload`,
 * then `reloadPlaylist` with its default arguments.
 */
suspend fun playlistSyncEffect(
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
    epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
) {
    // Receives every holder, including the profile list, the dispatch and cloud-sync flags and the
    // status message, which only this step gets.
    syncPlaylistStateAndReload(activity,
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
    )
    // Starts only after the sync call returns, and gets a subset of the holders without
    // savedProfiles, isSyncDispatchInFlight, isCloudSyncInProgress or syncStatusMessage.
    reloadPlaylist(activity,
        isPlaylistLoading = isPlaylistLoading,
        showPlaylistLoadingOverlay = showPlaylistLoadingOverlay,
        playlistLoadingText = playlistLoadingText,
        activePlaylistName = activePlaylistName,
        categoriesLoaded = categoriesLoaded,
        currentChannel = currentChannel,
        startupDebugInfo = startupDebugInfo,
        epgUrls = epgUrls,
        epgPrograms = epgPrograms,
    )
}
