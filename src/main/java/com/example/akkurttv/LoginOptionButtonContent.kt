/*
 * Draws the inside of a login option button: a small spinner while loading, otherwise the label
 * text. The loading flag, TV flag, label and primary flag are fixed at construction. The content
 * color and focus flag are read from Compose state, so changes to them recompose this content.
 */
package com.example.akkurttv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LoginOptionButtonContent(
    private val showLoading: Boolean,
    private val isTv: Boolean,
    private val text: String,
    private val isPrimary: Boolean,
    private val contentColor: State<Color>,
    private val isFocused: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // While loading, the spinner replaces the label entirely, so no text is shown.
        if (showLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = contentColor.value,
                strokeWidth = 2.5.dp
            )
        } else {
            // On TV a focused button gets a bullet prefix as a visible focus cue, e.g. "Login"
            // becomes "• Login"; TV text is also larger, 16sp against 14sp.
            Text(
                text = if (isTv && isFocused.value) "• $text" else text,
                fontSize = if (isTv) 16.sp else 14.sp,
                fontWeight = if (isPrimary) FontWeight.Bold else FontWeight.SemiBold
            )
        }
    }
}
