/*
 * Keys each channel by the activity's stable key, so the index argument has no effect on the
 * result.
 */
package com.example.akkurttv

internal class ChannelStableKeyProvider(
    private val activity: MainActivity
) : (Int, Channel) -> Any {
    override fun invoke(index: Int, item: Channel): Any = activity.channelStableKey(item)
}
