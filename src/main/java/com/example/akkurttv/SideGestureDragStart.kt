package com.example.akkurttv

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/**
 * onDragStart callback of the side gesture: remembers the start Y and brightness.
 */
class SideGestureDragStart(
    private val startY: Ref.FloatRef,
    private val startPercent: Ref.FloatRef,
    private val activity: MainActivity,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Both refs are shared with SideGestureDrag, which measures each move from this start
        // point and brightness.
        startY.element = offset.y
        startPercent.element = activity.currentBrightnessPercent
    }
}
