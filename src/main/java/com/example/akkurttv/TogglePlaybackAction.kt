package com.example.akkurttv

/**
 * Callback of the playback toggle button in [MobilePortraitVideoOverlay].
 */
class TogglePlaybackAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Holds only the activity reference; each invoke delegates straight to togglePlayback.
        activity.togglePlayback()
    }
}
