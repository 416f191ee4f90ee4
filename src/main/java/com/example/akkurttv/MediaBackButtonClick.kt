/*
 * Function object that forwards each invocation unchanged to the wrapped click callback.
 */
package com.example.akkurttv

internal class MediaBackButtonClick(
    private val onClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onClick()
    }
}
