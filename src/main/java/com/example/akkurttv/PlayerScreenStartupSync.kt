/*
 * Starts a background job in the screen's scope that pushes the active playlist and saved profiles
 * to the cloud. If the push succeeds while a playlist load is still flagged, it then reloads the
 * playlist without persisting the selection. Two Compose state flags make a second call return
 * early while a dispatch or any cloud sync is marked as running.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun startupPlaylistSync(
    screenScope: CoroutineScope,
    activity: MainActivity,
    savedProfiles: SnapshotStateList<PlaylistProfile>,
    isSyncDispatchInFlightState: MutableState<Boolean>,
    isPlaylistLoadingState: MutableState<Boolean>,
    isCloudSyncInProgressState: MutableState<Boolean>,
    playlistLoadingTextState: MutableState<String>,
    syncStatusMessageState: MutableState<String>,
    showPlaylistLoadingOverlayState: MutableState<Boolean>,
    activePlaylistNameState: MutableState<String>,
    categoriesLoadedState: MutableState<Boolean>,
    currentChannelState: MutableState<Channel?>,
    startupDebugInfoState: MutableState<String>,
    epgUrlsState: MutableState<List<String>>,
    epgProgramsState: MutableState<Map<String, ChannelEpgInfo>>
) {
    // This returns immediately; the push and the reload run inside the coroutine, and the
    // in-flight flag is cleared only after both finish.
    screenScope.launch {
        // Only one sync dispatch may run at a time
        if (isSyncDispatchInFlightState.value || isCloudSyncInProgressState.value) return@launch
        isSyncDispatchInFlightState.value = true

        playlistLoadingTextState.value = "TV ile senkronlaniyor..."
        isCloudSyncInProgressState.value = true
        // The active profile is read here and again for the reload, so the reload uses whatever is
        // stored after the push.
        val syncResult = activity.pushPlaylistStateToCloud(activity.loadActivePlaylist(), savedProfiles)
        isCloudSyncInProgressState.value = false
        if (syncResult.isFailure) {
            syncStatusMessageState.value =
                "Liste TV ile eslenemedi: ${activity.describeCloudSyncFailure(syncResult.exceptionOrNull())}"
        }
        // A failed push skips the reload and leaves the error text in place. Here persistSelection
        // is false, while the other two callers pass true.
        if (syncResult.isSuccess && isPlaylistLoadingState.value) {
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
                profile = activity.loadActivePlaylist(),
                persistSelection = false
            )
        }
        isSyncDispatchInFlightState.value = false
    }
}
