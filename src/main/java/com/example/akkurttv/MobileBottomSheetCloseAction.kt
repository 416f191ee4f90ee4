/*
 * Function object that forwards each invocation unchanged to the wrapped close callback.
 */
package com.example.akkurttv

internal class MobileBottomSheetCloseAction(
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onClose()
    }
}
