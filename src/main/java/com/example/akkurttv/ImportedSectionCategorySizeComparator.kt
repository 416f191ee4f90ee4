/*
 * Orders map entries by list size from largest to smallest, because the size arguments are
 * swapped.
 */
package com.example.akkurttv

internal class ImportedSectionCategorySizeComparator : Comparator<Map.Entry<*, List<*>>> {
    override fun compare(
        a: Map.Entry<*, List<*>>,
        b: Map.Entry<*, List<*>>
    ): Int = compareValues(b.value.size, a.value.size)
}
