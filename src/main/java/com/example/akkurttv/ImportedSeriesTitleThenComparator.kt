/*
 * Secondary-key comparator for media groups. The wrapped comparator decides the order, and only
 * ties fall through to a title comparison.
 */
package com.example.akkurttv

import com.example.akkurttv.MainActivity.ImportedMediaGroup
import java.util.Locale

internal class ImportedSeriesTitleThenComparator(
    private val previousComparator: Comparator<ImportedMediaGroup>
) : Comparator<ImportedMediaGroup> {
    override fun compare(a: ImportedMediaGroup, b: ImportedMediaGroup): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Titles are lowercased with Turkish rules before comparing, so groups that differ
            // only in letter case compare equal.
            compareValues(
                a.title.lowercase(Locale.forLanguageTag("tr-TR")),
                b.title.lowercase(Locale.forLanguageTag("tr-TR"))
            )
        }
    }
}
