/*
 * Mirrors focus into the supplied mutable state, overwriting it with isFocused on each focus
 * event.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CategoryRowFocusListener(
    private val isFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
    }
}
