/*
 * Sets a shared press-feedback flag, schedules its reset in the given scope after 550 ms, then
 * forwards the click.
 */
package com.example.akkurttv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CardButtonClick(
    private val buttonScope: CoroutineScope,
    private val onClick: () -> Unit,
    private val isPressedFeedback: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isPressedFeedback.value = true
        // Clear the press feedback after a short delay
        buttonScope.launch {
            delay(550)
            isPressedFeedback.value = false
        }
        // The callback runs without waiting for the reset delay.
        onClick()
    }
}
