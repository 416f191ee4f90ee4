/*
 * Stores each slider drag position in shared state, so the release handler can read the pending
 * seek target.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState

internal class SliderPositionChangeHandler(
    private val sliderPositionState: MutableState<Float?>
) : (Float) -> Unit {
    override fun invoke(position: Float) { sliderPositionState.value = position }
}
