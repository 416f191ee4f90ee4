package com.example.akkurttv

import androidx.compose.runtime.MutableState

/**
 * Checks whether the sync status message holds non-blank text, returning at once when it does.
 */
internal suspend fun MainActivity.playerScreenSyncStatus(syncStatusMessage: MutableState<String>) {
    val message = syncStatusMessage.value.takeIf { it.isNotBlank() }
    if (message != null) {
        return
    }
}
