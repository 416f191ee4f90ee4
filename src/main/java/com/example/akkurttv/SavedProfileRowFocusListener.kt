/*
 * Focus callback that writes each event's isFocused value into the given mutable state, replacing
 * the previous value.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SavedProfileRowFocusListener(
    private val isFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
    }
}
