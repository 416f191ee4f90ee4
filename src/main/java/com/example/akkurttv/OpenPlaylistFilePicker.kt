package com.example.akkurttv

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenPlaylistFilePicker(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    internal operator fun invoke() {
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
