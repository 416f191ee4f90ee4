/*
 * Opens the imported playlist home screen through the activity.
 */
package com.example.akkurttv

internal class ImportedHomeAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openImportedHomeScreen()
    }
}
