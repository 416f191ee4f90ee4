/*
 * Builds a section's imported media tabs on the default dispatcher and publishes them only if no
 * newer load started in the meantime. Publishing caches the tabs, clears the build job and the
 * loading flag, then either shows the tabs or returns to the playlist home with an empty-library
 * message.
 */
package com.example.akkurttv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadImportedMediaLibrary(
    loadToken: Int,
    activity: MainActivity,
    section: ImportedSection,
    channelSnapshot: List<Channel>,
    categoryBucketSnapshot: Map<String, List<Channel>>
) {
    val tabs = try {
        withContext(Dispatchers.Default) {
            activity.buildImportedMediaTabs(section, channelSnapshot, categoryBucketSnapshot)
        }
    } catch (cancelled: CancellationException) {
        // Cancellation returns without changing any activity state.
        return
    } catch (_: Exception) {
        // Any other build failure is treated as an empty library.
        emptyList()
    }
    if (loadToken != activity.importedMediaLoadToken) {
        return
    }
    activity.importedMediaTabsCache[section] = tabs
    activity.importedMediaBuildJob = null
    activity.isImportedMediaLibraryLoading = false
    if (tabs.any { it.groups.isNotEmpty() }) {
        activity.applyImportedMediaTabs(section, tabs)
    } else {
        activity.channelInfoText = activity.importedLibraryEmptyMessage(section)
        activity.showChannelNameTemporarily()
        activity.showImportedMediaLibrary = false
        activity.showImportedPlaylistHome = true
    }
}
