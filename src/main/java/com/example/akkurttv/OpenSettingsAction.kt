/*
 * Function object that forwards each invocation unchanged to the settings-opening callback.
 */
package com.example.akkurttv

internal class OpenSettingsAction(
    private val onOpenSettings: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenSettings()
    }
}
