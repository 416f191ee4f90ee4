/*
 * Callable wrapper that passes each invocation straight to the supplied click callback.
 */
package com.example.akkurttv

internal class SavedProfileRowClick(
    private val onClick: () -> Unit
) : () -> Unit {
    override fun invoke() = onClick()
}
