package com.example.akkurttv

import java.util.Locale

internal class SettingsCategoryComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Categories compare case-insensitively under Turkish casing rules for I.
        return compareValues(
            a.lowercase(Locale.forLanguageTag("tr-TR")),
            b.lowercase(Locale.forLanguageTag("tr-TR"))
        )
    }
}
