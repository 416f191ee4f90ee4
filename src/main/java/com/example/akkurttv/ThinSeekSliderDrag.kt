/*
 * Turns horizontal drags into slider values by mapping the start point and each moved position
 * through valueForX; drag end and cancel both report completion.
 */
package com.example.akkurttv

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.thinSeekSliderDrag(
    enabled: Boolean,
    onValueChangeFinished: () -> Unit,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>
) {
    if (!enabled) return
    // Width is at least 1, so valueForX never divides by zero on an unmeasured node.
    val width = size.width.coerceAtLeast(1).toFloat()
    detectDragGestures(
        onDragStart = { offset -> onValueChange(valueForX(width, valueRange, offset.x)) },
        onDragEnd = { onValueChangeFinished() },
        onDragCancel = { onValueChangeFinished() },
        onDrag = { change, dragAmount ->
            change.consume()
            onValueChange(valueForX(width, valueRange, change.position.x))
        }
    )
}
