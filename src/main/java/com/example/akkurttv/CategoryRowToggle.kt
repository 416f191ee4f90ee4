/*
 * Callable wrapper that forwards each invocation unchanged to the supplied toggle callback.
 */
package com.example.akkurttv

internal class CategoryRowToggle(
    private val onToggle: () -> Unit
) : () -> Unit {
    override fun invoke() = onToggle()
}
