// Stand-in for the Firebase Storage SDK (not served by the registries here): only the members the app
// calls, keeping uploaded files in this process as bytes. Tasks are real play-services Tasks, already complete.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseStorage private constructor() {
    val reference = StorageReference(BUCKET, "/")

    /** Accepts gs://bucket/path only. */
    fun getReferenceFromUrl(url: String): StorageReference {
        val m = Regex("gs://([^/]+)(/.*)?").matchEntire(url) ?: throw IllegalArgumentException("Not a gs:// URL: $url")
        return StorageReference(m.groupValues[1], m.groupValues[2].ifEmpty { "/" })
    }

    companion object {
        const val BUCKET = "akkurttv.appspot.com"
        private val instance = FirebaseStorage()
        internal val objects = HashMap<String, ByteArray>()
        @JvmStatic fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(val bucket: String, val path: String) {
    private val key get() = "$bucket$path"

    fun child(pathString: String) =
        StorageReference(bucket, "${path.trimEnd('/')}/${pathString.trim('/')}")

    /** Reads [uri] through the application's ContentResolver and stores its bytes. */
    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = try {
        val bytes = app().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Cannot read $uri")
        synchronized(FirebaseStorage.objects) { FirebaseStorage.objects[key] = bytes }
        Tasks.forResult(UploadTask.TaskSnapshot(bytes.size.toLong()))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        val bytes = synchronized(FirebaseStorage.objects) { FirebaseStorage.objects[key] }
            ?: return Tasks.forException(IllegalStateException("Object does not exist: gs://$bucket$path"))
        if (bytes.size > maxDownloadSizeBytes) return Tasks.forException(IllegalStateException("Object is larger than $maxDownloadSizeBytes bytes"))
        return Tasks.forResult(bytes.copyOf())
    }

    // A stand-in has no initialisation hook, so the application Context comes from the hidden
    // ActivityThread.currentApplication() by reflection.
    private fun app() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}

class UploadTask private constructor() {
    class TaskSnapshot(val bytesTransferred: Long)
}
