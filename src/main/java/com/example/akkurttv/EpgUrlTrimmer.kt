/*
 * Singleton function that returns the given URL with surrounding whitespace removed.
 */
package com.example.akkurttv

internal object EpgUrlTrimmer : (String) -> String {
    override fun invoke(url: String): String = url.trim()
}
