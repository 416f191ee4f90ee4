/*
 * Hides the channel list by clearing the activity's visibility flag.
 */
package com.example.akkurttv

internal class HideChannelListAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.channelListVisible = false
    }
}
