package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class LoginOptionFocusHandler(
    private val onFocused: () -> Unit,
    private val isFocusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    /**
     * The flag is written before the callback runs, which fires only on gaining focus, never on
     * losing it.
     */
    override fun invoke(it: FocusState) {
        isFocusedState.value = it.isFocused
        if (it.isFocused) {
            onFocused()
        }
    }
}
