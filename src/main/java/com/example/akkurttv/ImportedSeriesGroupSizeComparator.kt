/*
 * Orders media groups by entry count, descending; because the operands are swapped, a group of 10
 * sorts before a group of 4.
 */
package com.example.akkurttv

import com.example.akkurttv.MainActivity.ImportedMediaGroup

internal class ImportedSeriesGroupSizeComparator : Comparator<ImportedMediaGroup> {
    override fun compare(a: ImportedMediaGroup, b: ImportedMediaGroup): Int {
        return compareValues(b.entries.size, a.entries.size)
    }
}
