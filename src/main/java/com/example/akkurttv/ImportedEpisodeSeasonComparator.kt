/*
 * Orders entries by ascending season number. Entries with no season number become Int.MAX_VALUE
 * and therefore sort last.
 */
package com.example.akkurttv

import com.example.akkurttv.MainActivity.ImportedMediaEntry

internal class ImportedEpisodeSeasonComparator : Comparator<ImportedMediaEntry> {
    override fun compare(a: ImportedMediaEntry, b: ImportedMediaEntry): Int {
        return compareValues(a.seasonNumber ?: Int.MAX_VALUE, b.seasonNumber ?: Int.MAX_VALUE)
    }
}
