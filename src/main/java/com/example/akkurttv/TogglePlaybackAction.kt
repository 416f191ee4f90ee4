package com.example.akkurttv

/**
 * Callback для [MobilePortraitVideoOverlay] toggle playback button.
 */
class TogglePlaybackAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Holds only the activity reference; each invoke delegates straight to togglePlayback.
        activity.togglePlayback()
    }
}
