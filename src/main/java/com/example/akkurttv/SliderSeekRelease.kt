/*
 * On release, seeks to the position stored during dragging and then clears it.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState

internal class SliderSeekRelease(
    private val onSeekTo: (Long) -> Unit,
    private val sliderPositionState: MutableState<Float?>
) : () -> Unit {
    override fun invoke() {
        // toLong truncates toward zero, so 1234.9f seeks to 1234; a null position skips the seek.
        sliderPositionState.value?.let { onSeekTo(it.toLong()) }
        // Resetting to null stops a release without a fresh drag from seeking again.
        sliderPositionState.value = null
    }
}
