/*
 * Turns a cloud sync followed by a playlist reload into a no-argument callback, so a UI element
 * can start both without dealing with coroutines. Each call launches one coroutine on the screen
 * scope. That coroutine runs syncPlaylistStateAndReload with every shared state cell, then
 * reloadPlaylist with the same cells, strictly in that order.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed anywhere a plain click handler is expected,
 * with all state captured at construction.
 */
internal class PlayerSyncLaunchAction(
    private val screenScope: CoroutineScope,
    private val activity: MainActivity,
    private val savedProfiles: SnapshotStateList<PlaylistProfile>,
    private val isSyncDispatchInFlight: MutableState<Boolean>,
    private val isPlaylistLoading: MutableState<Boolean>,
    private val isCloudSyncInProgress: MutableState<Boolean>,
    private val playlistLoadingText: MutableState<String>,
    private val syncStatusMessage: MutableState<String>,
    private val showPlaylistLoadingOverlay: MutableState<Boolean>,
    private val activePlaylistName: MutableState<String>,
    private val categoriesLoaded: MutableState<Boolean>,
    private val currentChannel: MutableState<Channel?>,
    private val startupDebugInfo: MutableState<String>,
    private val epgUrls: MutableState<List<String>>,
    private val epgPrograms: MutableState<Map<String, ChannelEpgInfo>>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once. Every call launches a separate coroutine, so two quick calls
        // start two sync-and-reload sequences that can overlap.
        screenScope.launch {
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
                epgPrograms = epgPrograms
            )
            // This runs once the sync call has returned, whatever its outcome. It passes no
            // profile, unlike the per-profile reload, which supplies one as its last argument.
            reloadPlaylist(
                activity,
                isPlaylistLoading,
                showPlaylistLoadingOverlay,
                playlistLoadingText,
                activePlaylistName,
                categoriesLoaded,
                currentChannel,
                startupDebugInfo,
                epgUrls,
                epgPrograms
            )
        }
    }
}
