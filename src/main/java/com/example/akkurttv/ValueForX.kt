package com.example.akkurttv

// Maps a horizontal position within the given width onto the value range
internal fun valueForX(width: Float, valueRange: ClosedFloatingPointRange<Float>, x: Float): Float {
    // Clamped so a pointer past either end gives that end of the range.
    val fraction = (x / width).coerceIn(0f, 1f)
    // E.g. range 0..10, width 200, x 50: fraction 0.25 gives 2.5.
    return valueRange.start + (valueRange.endInclusive - valueRange.start) * fraction
}
