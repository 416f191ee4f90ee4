/*
 * A callback that does nothing, for slots that need a no-argument action.
 */
package com.example.akkurttv

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
