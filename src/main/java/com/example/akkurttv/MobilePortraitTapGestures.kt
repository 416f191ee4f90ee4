package com.example.akkurttv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap handler of the phone portrait video: `onTap` calls
 * `activity.onMobilePortraitVideoTap(offset)`, the other callbacks keep their defaults.
 */
suspend fun PointerInputScope.detectMobilePortraitTaps(activity: MainActivity) {
    // Only onTap is supplied, so double tap, long press and press keep the detectTapGestures
    // defaults.
    detectTapGestures(onTap = activity::onMobilePortraitVideoTap)
}
