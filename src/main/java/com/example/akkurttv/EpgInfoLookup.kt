package com.example.akkurttv

import androidx.compose.runtime.MutableState

/**
 * EPG lookup: returns a channel's EPG info for a key.
 */
class EpgInfoLookup(private val epgPrograms: MutableState<Map<String, ChannelEpgInfo>>) : (String) -> ChannelEpgInfo? {
    /**
     * Reads the current map on every call and returns null for an unknown tvgId.
     */
    override fun invoke(tvgId: String): ChannelEpgInfo? = epgPrograms.value[tvgId]
}
