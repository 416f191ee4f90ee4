package com.example.akkurttv

/**
 * Callback of the fullscreen button.
 */
class ToggleFullscreenAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Holds only the activity reference; each invoke delegates straight to
        // toggleMobileFullscreen.
        activity.toggleMobileFullscreen()
    }
}
