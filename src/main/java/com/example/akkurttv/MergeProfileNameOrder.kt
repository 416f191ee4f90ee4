/*
 * Orders playlist profiles by name, ignoring case under Turkish rules, so "I" lowercases to
 * dotless "ı".
 */
package com.example.akkurttv

import java.util.Locale

internal object MergeProfileNameOrder : Comparator<PlaylistProfile> {
    override fun compare(a: PlaylistProfile, b: PlaylistProfile): Int =
        compareValues(
            a.name.lowercase(Locale.forLanguageTag("tr-TR")),
            b.name.lowercase(Locale.forLanguageTag("tr-TR"))
        )
}
