/*
 * Pairs a current and a next EpgProgram; each defaults to null.
 */
package com.example.akkurttv

data class ChannelEpgInfo(
    val current: EpgProgram? = null,
    val next: EpgProgram? = null
)
