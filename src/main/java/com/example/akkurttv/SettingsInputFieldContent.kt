/*
 * Text-field decoration that emits a placeholder Text only while the value is blank, then always
 * emits the inner field.
 */
package com.example.akkurttv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class SettingsInputFieldContent(
    private val value: String,
    private val placeholder: String
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(innerField: @Composable () -> Unit) {
        // Whitespace-only values count as blank, so they also show the placeholder.
        if (value.isBlank()) {
            Text(
                text = placeholder,
                color = Color(0xBBD8E6F7),
                fontSize = 14.sp
            )
        }
        innerField()
    }
}
