/*
 * Reloads a playlist profile and then mirrors the saved profiles to the cloud. reloadPlaylist
 * receives the shared Compose states, so the loading flags, current channel, categories and EPG
 * data are updated in place. The saved profiles are read only after it returns, so the snapshot
 * that gets pushed is taken after the reload.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlaylistReloadSyncAction(
    private val profile: PlaylistProfile,
    private val activity: MainActivity,
    private val isPlaylistLoading: MutableState<Boolean>,
    private val showPlaylistLoadingOverlay: MutableState<Boolean>,
    private val playlistLoadingText: MutableState<String>,
    private val activePlaylistName: MutableState<String>,
    private val categoriesLoaded: MutableState<Boolean>,
    private val currentChannel: MutableState<Channel?>,
    private val startupDebugInfo: MutableState<String>,
    private val epgUrls: MutableState<List<String>>,
    private val epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
    private val syncStatusMessage: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reloadPlaylist(activity, isPlaylistLoading, showPlaylistLoadingOverlay, playlistLoadingText, activePlaylistName, categoriesLoaded, currentChannel, startupDebugInfo, epgUrls, epgPrograms, profile)
        val profilesSnapshot = activity.loadSavedProfiles()
        // A failed push only writes a status message and does not stop the dialog from closing.
        activity.pushPlaylistStateToCloud(profile, profilesSnapshot).onFailure { error -> syncStatusMessage.value = "Liste TV ile eslenemedi: ${activity.describeCloudSyncFailure(error)}" }
        activity.showAdvancedSettingsDialog = false
    }
}
