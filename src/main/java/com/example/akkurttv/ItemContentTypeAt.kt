package com.example.akkurttv

internal class ItemContentTypeAt(
    private val items: List<Channel>
) : (Int) -> String? {
    /**
     * An out-of-range index throws here rather than returning null.
     */
    override fun invoke(index: Int): String? {
        // Items have no content type; the lookup only touches the item at the index.
        items[index]
        return null
    }
}
