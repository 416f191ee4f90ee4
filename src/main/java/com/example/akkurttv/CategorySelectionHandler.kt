/*
 * Routes a category pick: the imported home entry shows the home view while an imported playlist
 * is active, and any other category is stored, filtered and focused, with the channel info
 * following the filtered list.
 */
package com.example.akkurttv

internal class CategorySelectionHandler(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(category: String) {
        if (category == ImportedHomeCategory && activity.isImportedPlaylistActive()) {
            activity.showImportedPlaylistHome = true
            activity.channelListVisible = false
            activity.channelInfoText = "Ana Sayfa"
            activity.showChannelNameTemporarily()
            return
        }

        activity.selectedCategory = category
        activity.applyCategoryFilter(category)
        // A category missing from orderedCategories gives -1, which is clamped to focus index 0.
        activity.focusedCategoryIndex = activity.orderedCategories.indexOf(category).coerceAtLeast(0)

        if (activity.visibleChannels.isEmpty()) {
            activity.channelInfoText = category
            activity.tvFocusArea = MainActivity.TvFocusArea.CATEGORIES
            return
        }

        // Playback only moves while the channels hold focus; elsewhere just the info text changes.
        if (activity.tvFocusArea == MainActivity.TvFocusArea.CHANNELS) {
            activity.visibleChannels.firstOrNull()?.let { firstChannel ->
                val originalFirstIndex = activity.allChannels.indexOfFirst { it.url == firstChannel.url }
                activity.currentChannelIndex = originalFirstIndex.coerceAtLeast(0)
            }
        }
        activity.channelInfoText = activity.visibleChannels.firstOrNull()?.name ?: category
    }
}
