/*
 * Reloads the given profile into the screen state with its selection persisted, then pushes it and
 * the stored profile list to the cloud, and closes the advanced settings dialog.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState

suspend fun reloadAndSyncPlaylist(
    activity: MainActivity,
    profile: PlaylistProfile,
    isPlaylistLoadingState: MutableState<Boolean>,
    showPlaylistLoadingOverlayState: MutableState<Boolean>,
    playlistLoadingTextState: MutableState<String>,
    activePlaylistNameState: MutableState<String>,
    categoriesLoadedState: MutableState<Boolean>,
    currentChannelState: MutableState<Channel?>,
    startupDebugInfoState: MutableState<String>,
    epgUrlsState: MutableState<List<String>>,
    epgProgramsState: MutableState<Map<String, ChannelEpgInfo>>,
    syncStatusMessageState: MutableState<String>
) {
    reloadPlaylist(
        activity = activity,
        isPlaylistLoading = isPlaylistLoadingState,
        showPlaylistLoadingOverlay = showPlaylistLoadingOverlayState,
        playlistLoadingText = playlistLoadingTextState,
        activePlaylistName = activePlaylistNameState,
        categoriesLoaded = categoriesLoadedState,
        currentChannel = currentChannelState,
        startupDebugInfo = startupDebugInfoState,
        epgUrls = epgUrlsState,
        epgPrograms = epgProgramsState,
        profile = profile,
        persistSelection = true
    )
    // Saved profiles are loaded after the reload, so the push sends the list as it is stored at
    // that point.
    val syncResult = activity.pushPlaylistStateToCloud(profile, activity.loadSavedProfiles())
    // Only a failure writes the status message; success leaves any earlier message unchanged. The
    // dialog closes in both cases.
    syncResult.exceptionOrNull()?.let { error ->
        syncStatusMessageState.value = "Liste TV ile eslenemedi: ${activity.describeCloudSyncFailure(error)}"
    }
    activity.showAdvancedSettingsDialog = false
}
