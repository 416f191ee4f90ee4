package com.example.akkurttv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Базовый tap обработчик мобильного portrait: `onTap` вызывает
 * `activity.onMobilePortraitVideoTap(offset)`, остальные callbacks по умолчанию.
 */
suspend fun PointerInputScope.detectMobilePortraitTaps(activity: MainActivity) {
    // Only onTap is supplied, so double tap, long press and press keep the detectTapGestures
    // defaults.
    detectTapGestures(onTap = activity::onMobilePortraitVideoTap)
}
