/*
 * Maps each tap's x position through valueForX to a slider value, reports it, then immediately
 * reports the change finished.
 */
package com.example.akkurttv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.thinSeekSliderTap(
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    valueRange: ClosedFloatingPointRange<Float>
) {
    if (!enabled) return
    // For example, width 200, tap at x 50, range 0..10: fraction 0.25 gives 2.5.
    val width = size.width.coerceAtLeast(1).toFloat()
    detectTapGestures { offset ->
        onValueChange(valueForX(width, valueRange, offset.x))
        onValueChangeFinished()
    }
}
