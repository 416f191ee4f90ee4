package com.example.akkurttv

/**
 * onClick of the channel card ([MobileScheduleStyleChannelCard]).
 */
class ChannelCardClick(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Forwards to the wrapped lambda unchanged; anything it throws reaches the caller.
        onClick()
    }
}
