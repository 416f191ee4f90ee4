package com.example.akkurttv

/**
 * Callback of the sound toggle button in [MobilePortraitVideoOverlay].
 */
class ToggleMuteAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Holds only the activity reference; each invoke delegates straight to toggleMute.
        activity.toggleMute()
    }
}
