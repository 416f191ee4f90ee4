/*
 * Binds one channel to a selection callback, giving a no-argument action that selects that
 * channel.
 */
package com.example.akkurttv

internal class MobileCompactChannelSelect(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
