/*
 * Zero-argument callback that toggles the captured channel's favorite status through the activity.
 */
package com.example.akkurttv

internal class FavoriteToggleAction(
    private val activity: MainActivity,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        activity.toggleFavoriteChannel(channel)
    }
}
