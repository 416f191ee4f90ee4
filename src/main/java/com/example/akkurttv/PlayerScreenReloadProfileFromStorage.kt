/*
 * Runs the same profile reload as the in-memory variant, but builds the cloud push from the
 * profile list read back from storage. The advanced settings dialog closes once both steps are
 * done, whether or not the push failed.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState

internal suspend fun playerScreenReloadProfileFromStorage(
    activity: MainActivity,
    profile: PlaylistProfile,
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
    // The profile list is read only after the reload finishes, so the push sees whatever storage
    // holds at that point rather than a list the caller passed in.
    val latestProfiles = activity.loadSavedProfiles()
    // A push failure becomes a sync status message instead of an exception.
    activity.pushPlaylistStateToCloud(profile, latestProfiles).onFailure {
        syncStatusMessage.value =
            "Liste TV ile eslenemedi: ${activity.describeCloudSyncFailure(it)}"
    }
    activity.showAdvancedSettingsDialog = false
}
