package com.example.akkurttv

/**
 * Callback для [MobilePortraitVideoOverlay] toggle sound button.
 */
class ToggleMuteAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Holds only the activity reference; each invoke delegates straight to toggleMute.
        activity.toggleMute()
    }
}
