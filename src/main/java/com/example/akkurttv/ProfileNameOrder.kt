/*
 * Compares profiles by their names lowercased under Turkish rules, so "Istanbul" is compared as
 * "ıstanbul".
 */
package com.example.akkurttv

import java.util.Locale

internal object ProfileNameOrder : Comparator<PlaylistProfile> {
    override fun compare(a: PlaylistProfile, b: PlaylistProfile): Int =
        compareValues(
            a.name.lowercase(Locale.forLanguageTag("tr-TR")),
            b.name.lowercase(Locale.forLanguageTag("tr-TR"))
        )
}
