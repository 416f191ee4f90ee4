/*
 * Overwrites a Firestore document with the encoded active profile, every encoded profile and a
 * millisecond timestamp, and waits until the write finishes.
 */
package com.example.akkurttv

import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference

internal suspend fun pushPlaylistStateToCloud(
    reference: DocumentReference,
    state: MainActivity.CloudPlaylistState,
    activity: MainActivity
): Result<Unit> {
    return runCatching {
        // Tasks.await blocks the calling thread and throws if called on the main thread. Any
        // failure becomes a failed Result.
        Tasks.await(
            reference.set(
                mapOf(
                    "activeProfile" to state.activeProfile?.let { activity.encodePlaylistProfile(it) },
                    "profiles" to state.profiles.map { activity.encodePlaylistProfile(it) },
                    "updatedAt" to System.currentTimeMillis()
                )
            )
        )
        Unit
    }
}
