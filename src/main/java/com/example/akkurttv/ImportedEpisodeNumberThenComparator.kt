/*
 * Tie-breaker comparator that defers to the wrapped comparator and, on a tie, orders entries by
 * ascending episode number.
 */
package com.example.akkurttv

import com.example.akkurttv.MainActivity.ImportedMediaEntry

internal class ImportedEpisodeNumberThenComparator(
    private val previousComparator: Comparator<ImportedMediaEntry>
) : Comparator<ImportedMediaEntry> {
    override fun compare(a: ImportedMediaEntry, b: ImportedMediaEntry): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // A missing episode number maps to Int.MAX_VALUE, so unnumbered entries sort after
            // numbered ones; for example, 3 comes before null.
            compareValues(a.episodeNumber ?: Int.MAX_VALUE, b.episodeNumber ?: Int.MAX_VALUE)
        }
    }
}
