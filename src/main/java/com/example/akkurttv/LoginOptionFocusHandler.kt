/*
 * Focus listener that copies the focused flag into shared state and runs a callback when focus is
 * gained.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class LoginOptionFocusHandler(
    private val onFocused: () -> Unit,
    private val isFocusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocusedState.value = focusState.isFocused
        // Each call that reports focus runs the callback; losing focus only clears the state.
        if (focusState.isFocused) {
            onFocused()
        }
    }
}
