package com.example.akkurttv

import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference

internal suspend fun uploadPlaylistFileToCloud(
    fileRef: StorageReference,
    uri: Uri
): Result<String> {
    return runCatching {
        val uploadTask = Tasks.await(fileRef.putFile(uri))
        check(uploadTask.bytesTransferred > 0L) {
            "M3U dosyasi Firebase Storage'a yazilamadi."
        }
        "gs://${fileRef.bucket}/${fileRef.path.removePrefix("/")}"
    }
}
