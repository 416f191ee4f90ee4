/*
 * Runs after a profile has been saved. It reloads that profile into the shared playlist states,
 * then pushes the playlist state to the cloud and closes the advanced settings dialog. Because it
 * suspends, the reload finishes before the push begins, and the caller's coroutine waits for both.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun MainActivity.syncProfileAfterSave(
    profile: PlaylistProfile,
    savedProfiles: SnapshotStateList<PlaylistProfile>,
    isPlaylistLoading: MutableState<Boolean>,
    showPlaylistLoadingOverlay: MutableState<Boolean>,
    playlistLoadingText: MutableState<String>,
    activePlaylistName: MutableState<String>,
    categoriesLoaded: MutableState<Boolean>,
    currentChannel: MutableState<Channel?>,
    startupDebugInfo: MutableState<String>,
    epgUrls: MutableState<List<String>>,
    epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
    syncStatusMessage: MutableState<String>
) {
    reloadPlaylist(this,
        isPlaylistLoading = isPlaylistLoading,
        showPlaylistLoadingOverlay = showPlaylistLoadingOverlay,
        playlistLoadingText = playlistLoadingText,
        activePlaylistName = activePlaylistName,
        categoriesLoaded = categoriesLoaded,
        currentChannel = currentChannel,
        startupDebugInfo = startupDebugInfo,
        epgUrls = epgUrls,
        epgPrograms = epgPrograms,
        profile = profile
    )
    val result = pushPlaylistStateToCloud(profile, savedProfiles)
    // Only a failure writes syncStatusMessage; a success leaves it as it was. Unlike the URL
    // action, this path neither clears playbackError nor toggles a sync-in-progress flag.
    result.exceptionOrNull()?.let { error ->
        syncStatusMessage.value = "Liste TV ile eslenemedi: ${describeCloudSyncFailure(error)}"
    }
    // The dialog closes even when the sync fails.
    showAdvancedSettingsDialog = false
}
