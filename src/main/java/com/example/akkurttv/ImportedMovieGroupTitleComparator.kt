/*
 * Orders media groups alphabetically by title after Turkish-rule lowercasing, so titles that
 * differ only in letter case compare as equal.
 */
package com.example.akkurttv

import com.example.akkurttv.MainActivity.ImportedMediaGroup
import java.util.Locale

internal class ImportedMovieGroupTitleComparator : Comparator<ImportedMediaGroup> {
    override fun compare(a: ImportedMediaGroup, b: ImportedMediaGroup): Int {
        return compareValues(
            a.title.lowercase(Locale.forLanguageTag("tr-TR")),
            b.title.lowercase(Locale.forLanguageTag("tr-TR"))
        )
    }
}
