package com.example.akkurttv

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/**
 * onDragStart callback для side gestures: запоминает начальную Y и яркость.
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
