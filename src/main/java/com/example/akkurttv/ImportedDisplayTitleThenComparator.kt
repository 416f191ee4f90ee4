/*
 * Chains a tie-breaker onto another entry comparator. The wrapped comparator decides first, and
 * display titles are compared only when it reports equality, after lowercasing under Turkish
 * rules.
 */
package com.example.akkurttv

import com.example.akkurttv.MainActivity.ImportedMediaEntry
import java.util.Locale

internal class ImportedDisplayTitleThenComparator(
    private val previousComparator: Comparator<ImportedMediaEntry>
) : Comparator<ImportedMediaEntry> {
    override fun compare(a: ImportedMediaEntry, b: ImportedMediaEntry): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Under Turkish lowercasing, "I" becomes dotless "ı" rather than "i".
            compareValues(
                a.displayTitle.lowercase(Locale.forLanguageTag("tr-TR")),
                b.displayTitle.lowercase(Locale.forLanguageTag("tr-TR"))
            )
        }
    }
}
