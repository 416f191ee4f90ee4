/*
 * Action that records "google" as the chosen login option in shared state, replacing any earlier
 * choice.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState

internal class SelectGoogleLoginOption(
    private val selectedLoginOptionState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedLoginOptionState.value = "google"
    }
}
