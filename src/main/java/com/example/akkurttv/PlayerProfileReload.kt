/*
 * Reloads the playlist for one given profile, then pushes that profile and the stored profile list
 * to the cloud. A failed push is reported in the sync status text, and the advanced settings
 * dialog is closed either way.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns these state cells and only hands them to the reload, so any change is seen by
 * every screen that reads the same cells.
 */
internal class PlayerProfileReload(
    private val activity: MainActivity,
    private val profile: PlaylistProfile,
    private val isPlaylistLoading: MutableState<Boolean>,
    private val showPlaylistLoadingOverlay: MutableState<Boolean>,
    private val playlistLoadingText: MutableState<String>,
    private val activePlaylistName: MutableState<String>,
    private val categoriesLoaded: MutableState<Boolean>,
    private val currentChannel: MutableState<Channel?>,
    private val startupDebugInfo: MutableState<String>,
    private val epgUrls: MutableState<List<String>>,
    private val epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
    private val syncStatusMessage: MutableState<String>
) {
    /**
     * Steps run one after another in this coroutine: reload, cloud push, then dialog close.
     */
    suspend fun run(scope: CoroutineScope) {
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
            epgPrograms,
            profile
        )
        // This runs only after reloadPlaylist returns, so the saved profiles are read at that
        // moment. On success the status text is left as it was. On failure the fixed message plus
        // the described error replaces it.
        activity.pushPlaylistStateToCloud(profile, activity.loadSavedProfiles())
            .onFailure { error ->
                syncStatusMessage.value = "Liste TV ile eslenemedi: " + activity.describeCloudSyncFailure(error)
            }
        // This is reached whether the push succeeded or failed, so the dialog closes in both
        // cases.
        activity.showAdvancedSettingsDialog = false
    }
}
