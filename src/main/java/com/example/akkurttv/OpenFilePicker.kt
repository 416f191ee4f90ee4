/*
 * Launches the system document picker via a Compose activity-result launcher, listing
 * playlist-style MIME types with a catch-all at the end.
 */
package com.example.akkurttv

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class OpenFilePicker(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri>
) : () -> Unit {
    override fun invoke() {
        filePicker.launch(
            arrayOf(
                "application/octet-stream",
                "audio/x-mpegurl",
                "application/vnd.apple.mpegurl",
                "text/plain",
                "*/*"
            )
        )
    }
}
