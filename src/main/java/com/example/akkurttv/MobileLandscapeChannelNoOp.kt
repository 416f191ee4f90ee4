/*
 * Stateless singleton callback whose invocation has no effect; one shared instance serves every
 * caller.
 */
package com.example.akkurttv

internal object MobileLandscapeChannelNoOp : () -> Unit {
    override fun invoke() = Unit
}
