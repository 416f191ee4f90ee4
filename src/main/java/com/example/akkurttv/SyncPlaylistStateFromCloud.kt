/*
 * Reads the cloud playlist document, merges its profiles into the saved local list, then picks and
 * saves the active playlist. The cloud choice is used only when the caller allows it and the
 * document is newer than the last one seen. Any failure ends up in the returned Result.
 */
package com.example.akkurttv

import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference

internal suspend fun MainActivity.syncPlaylistStateFromCloud(
    document: DocumentReference,
    localProfiles: List<PlaylistProfile>,
    allowRemoteActiveOverride: Boolean,
    localActiveProfile: PlaylistProfile,
    fallback: PlaylistProfile
): Result<PlaylistProfile?> {
    return runCatching {
        // Tasks.await blocks until the read finishes, and its exceptions are caught by
        // runCatching.
        val snapshot = Tasks.await(document.get())
        val cloudState = snapshot.data?.let { decodeCloudPlaylistState(it) }
        var resolvedActive: PlaylistProfile? = null

        if (cloudState != null) {
            savePlaylistProfiles(mergePlaylistProfiles(localProfiles, cloudState.profiles))
            // Example: cloud updatedAt 500 against a last-seen 400 counts as new, while 0 never
            // does.
            val hasNewRemoteUpdate = cloudState.updatedAt > 0L &&
                cloudState.updatedAt > loadLastSeenCloudPlaylistUpdateAt()
            val usableLocalActive = localActiveProfile.takeIf { it.playlistUrl.isNotBlank() }
            // The cloud's active playlist only wins when it carries an update not seen before.
            resolvedActive = if (allowRemoteActiveOverride && hasNewRemoteUpdate) {
                cloudState.activeProfile ?: usableLocalActive ?: fallback
            } else {
                usableLocalActive ?: fallback
            }
            if (cloudState.updatedAt > 0L) {
                saveLastSeenCloudPlaylistUpdateAt(cloudState.updatedAt)
            }
            saveActivePlaylist(resolvedActive)
        }

        // Null when the document is empty or does not decode, and in that case nothing is saved.
        resolvedActive
    }
}
