/*
 * Lists the three imported sections: live, movies and series.
 */
package com.example.akkurttv

enum class ImportedSection {
    LIVE,
    MOVIES,
    SERIES
}
