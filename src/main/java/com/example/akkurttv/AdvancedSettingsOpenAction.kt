package com.example.akkurttv

internal class AdvancedSettingsOpenAction(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Only opens the dialog; PlaylistReloadSyncAction closes it after a reload.
     */
    override fun invoke() {
        activity.showAdvancedSettingsDialog = true
    }
}
