/*
 * Stores the chosen category on the activity, then applies it as the filter.
 */
package com.example.akkurttv

internal class CategoryFilterHandler(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(category: String) {
        activity.selectedCategory = category
        activity.applyCategoryFilter(category)
    }
}
