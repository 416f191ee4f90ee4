/*
 * Takes a name and playlist URL, prepares a remote profile, stores it as both saved and active,
 * reloads the screen from it, and pushes it to the cloud, all in one coroutine on the screen
 * scope. If preparation returns null, it stops early and shows an error. The Compose state objects
 * passed in are how results reach the UI, and the cloud-sync flag is raised only around the push.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RemotePlaylistLoader(
    private val screenScope: CoroutineScope,
    private val activity: MainActivity,
    private val savedProfiles: SnapshotStateList<PlaylistProfile>,
    private val isTv: Boolean,
    private val playbackErrorState: MutableState<String?>,
    private val isPlaylistLoadingState: MutableState<Boolean>,
    private val showPlaylistLoadingOverlayState: MutableState<Boolean>,
    private val playlistLoadingTextState: MutableState<String>,
    private val activePlaylistNameState: MutableState<String>,
    private val categoriesLoadedState: MutableState<Boolean>,
    private val currentChannelState: MutableState<Channel?>,
    private val startupDebugInfoState: MutableState<String>,
    private val epgUrlsState: MutableState<List<String>>,
    private val epgProgramsState: MutableState<Map<String, ChannelEpgInfo>>,
    private val isCloudSyncInProgressState: MutableState<Boolean>,
    private val syncStatusMessageState: MutableState<String>
) : (String, String) -> Unit {
    /**
     * Returns immediately; callers see the outcome only through the state objects and activity
     * fields.
     */
    override fun invoke(name: String, playlistUrl: String) {
        screenScope.launch {
            val profile = activity.prepareRemotePlaylistProfileOrNull(
                playlistName = name,
                playlistUrl = playlistUrl,
                sourceLabel = "m3u"
            )
            // A null profile means nothing is saved, reloaded or synced; only the error and a
            // brief channel-info message are shown.
            if (profile == null) {
                playbackErrorState.value = "M3U URL okunamadi veya kanal bulunamadi."
                activity.channelInfoText = "Liste acilamadi"
                activity.showChannelNameTemporarily()
                return@launch
            }

            activity.savePlaylistProfile(profile)
            activity.saveActivePlaylist(profile)
            // Refills the shared list from storage so it includes the new profile before that list
            // is sent to the cloud below.
            savedProfiles.clear()
            savedProfiles += activity.loadSavedProfiles()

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

            // While this flag is true, startupPlaylistSync returns without doing anything.
            isCloudSyncInProgressState.value = true
            playlistLoadingTextState.value = "TV ile senkronlaniyor..."
            val syncResult = activity.pushPlaylistStateToCloud(profile, savedProfiles)
            isCloudSyncInProgressState.value = false
            // Success clears any playback error, including one left by an earlier failed load.
            // Failure keeps the error and sets the sync status message instead.
            if (syncResult.isSuccess) {
                playbackErrorState.value = null
            } else {
                val details = activity.describeCloudSyncFailure(syncResult.exceptionOrNull())
                syncStatusMessageState.value = "Liste TV ile eslenemedi: $details"
            }
            // The confirmation text and the dialog close run whether or not the push succeeded;
            // only the wording depends on isTv.
            activity.channelInfoText = (
                if (isTv) "${profile.name} yuklendi" else "${profile.name} kaydedildi, TV'de de eslenecek"
            )
            activity.showChannelNameTemporarily()
            activity.showAdvancedSettingsDialog = false
        }
    }
}
