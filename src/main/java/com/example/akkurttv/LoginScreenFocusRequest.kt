/*
 * Suspending helper that moves focus to the Google button only on TV; elsewhere it does nothing.
 */
package com.example.akkurttv

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestLoginScreenGoogleFocus(
    isTv: Boolean,
    googleButtonFocusRequester: FocusRequester
) {
    if (isTv) {
        googleButtonFocusRequester.requestFocus()
    }
}
