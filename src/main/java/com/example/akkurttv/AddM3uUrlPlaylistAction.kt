/*
 * Adds a playlist from an M3U URL and links it to the TV. The work runs in a coroutine on the
 * screen's scope. It builds a remote profile, stores it as both saved and active, rebuilds the
 * shared profile list, reloads the playlist into the injected Compose states, then pushes the
 * state to the cloud and reports the result. Every UI value arrives as a MutableState or
 * SnapshotStateList, so the caller's screen recomposes as each step writes to them.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddM3uUrlPlaylistAction(
    private val screenScope: CoroutineScope,
    private val activity: MainActivity,
    private val savedProfiles: SnapshotStateList<PlaylistProfile>,
    private val isTv: Boolean,
    private val playbackError: MutableState<String?>,
    private val isPlaylistLoading: MutableState<Boolean>,
    private val showPlaylistLoadingOverlay: MutableState<Boolean>,
    private val playlistLoadingText: MutableState<String>,
    private val activePlaylistName: MutableState<String>,
    private val categoriesLoaded: MutableState<Boolean>,
    private val currentChannel: MutableState<Channel?>,
    private val startupDebugInfo: MutableState<String>,
    private val epgUrls: MutableState<List<String>>,
    private val epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
    private val isCloudSyncInProgress: MutableState<Boolean>,
    private val syncStatusMessage: MutableState<String>
) {
    /* ---- M3U URL'den listeyi yukle, kaydet ve TV ile esle ---- */
    internal operator fun invoke(name: String, playlistUrl: String) {
        // The launch does not wait, so invoke returns at once and every later step runs
        // asynchronously on screenScope.
        screenScope.launch {
            val playlistProfile = activity.prepareRemotePlaylistProfileOrNull(name, playlistUrl, "m3u")
            // A null profile means the URL could not be read or gave no channels. Nothing is
            // saved, and the dialog stays open so the user can retry.
            if (playlistProfile == null) {
                playbackError.value = "M3U URL okunamadi veya kanal bulunamadi."
                activity.channelInfoText = "Liste acilamadi"
                activity.showChannelNameTemporarily()
                return@launch
            }

            activity.savePlaylistProfile(playlistProfile)
            activity.saveActivePlaylist(playlistProfile)
            // The list is cleared and refilled from storage so it matches what was just saved. The
            // cloud push below reads this refreshed list, so this step must come first.
            savedProfiles.clear()
            savedProfiles.addAll(activity.loadSavedProfiles())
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
                profile = playlistProfile
            )

            // The flag is raised only around the push. The loading text is reused to show the sync
            // phase.
            isCloudSyncInProgress.value = true
            playlistLoadingText.value = "TV ile senkronlaniyor..."
            val result = activity.pushPlaylistStateToCloud(playlistProfile, savedProfiles)
            isCloudSyncInProgress.value = false
            // A success clears any earlier playback error. A failure writes only syncStatusMessage
            // and leaves playbackError unchanged.
            if (result.isSuccess) {
                playbackError.value = null
            } else {
                syncStatusMessage.value =
                    "Liste TV ile eslenemedi: ${activity.describeCloudSyncFailure(result.exceptionOrNull())}"
            }
            // This message depends only on isTv and is shown whether or not the sync succeeded.
            activity.channelInfoText = (
                if (isTv) {
                    "${playlistProfile.name} yuklendi"
                } else {
                    "${playlistProfile.name} kaydedildi, TV'de de eslenecek"
                }
            )
            activity.showChannelNameTemporarily()
            // The dialog closes only on this path, after a profile was prepared, whatever the sync
            // result.
            activity.showAdvancedSettingsDialog = false
        }
    }
}
