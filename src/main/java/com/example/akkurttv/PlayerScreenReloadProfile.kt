/*
 * Switches the player to a chosen playlist profile, pushes the playlist state to the cloud and
 * then closes the advanced settings dialog. Because this is a suspend function, each step starts
 * only after the previous one finishes.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun playerScreenReloadProfile(
    activity: MainActivity,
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
    // With persistSelection set to true, the chosen profile is passed on to be kept as the active
    // selection along with the reload.
    reloadPlaylist(
        activity = activity,
        isPlaylistLoading = isPlaylistLoading,
        showPlaylistLoadingOverlay = showPlaylistLoadingOverlay,
        playlistLoadingText = playlistLoadingText,
        activePlaylistName = activePlaylistName,
        categoriesLoaded = categoriesLoaded,
        currentChannel = currentChannel,
        startupDebugInfo = startupDebugInfo,
        epgUrls = epgUrls,
        epgPrograms = epgPrograms,
        profile = profile,
        persistSelection = true
    )
    // The cloud push uses the caller's in-memory profile list. A failure is not thrown but only
    // shown as a sync status message, so the dialog still closes.
    activity.pushPlaylistStateToCloud(profile, savedProfiles).onFailure {
        syncStatusMessage.value =
            "Liste TV ile eslenemedi: ${activity.describeCloudSyncFailure(it)}"
    }
    activity.showAdvancedSettingsDialog = false
}
