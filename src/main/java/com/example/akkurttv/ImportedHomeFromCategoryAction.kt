/*
 * Opens the imported home screen when it is triggered from the category list.
 */
package com.example.akkurttv

internal class ImportedHomeFromCategoryAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openImportedHomeScreen()
    }
}
