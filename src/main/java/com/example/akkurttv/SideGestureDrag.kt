package com.example.akkurttv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

/**
 * onDrag callback of the side gesture: the brightness changes in proportion to the
 * vertical movement over the area's height, within 5..100%.
 */
class SideGestureDrag(
    private val startY: Ref.FloatRef,
    private val pointerInput: PointerInputScope,
    private val onBrightnessSet: (Float) -> Unit,
    private val startPercent: Ref.FloatRef,
) : (
        PointerInputChange,
        Offset,
    ) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
        // Consumed so other pointer handlers do not also react to this drag.
        change.consume()
        val currentY = change.position.y
        // Moving up gives a positive delta and raises brightness.
        val deltaY = startY.element - currentY
        // Example: 200 px up in a 1000 px tall area adds 20 percent.
        val deltaPercent = (deltaY / pointerInput.size.height.toFloat()) * 100f
        // Clamped to 5..100.
        val newPercent = (startPercent.element + deltaPercent).coerceIn(5f, 100f)
        onBrightnessSet(newPercent)
    }
}
