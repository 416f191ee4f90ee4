/*
 * Stateless singleton callback that does nothing when invoked; one shared instance serves every
 * caller.
 */
package com.example.akkurttv

internal object LoginOptionButtonNoOp : () -> Unit {
    override fun invoke() = Unit
}
