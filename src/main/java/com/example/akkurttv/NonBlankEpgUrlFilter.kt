/*
 * Predicate that keeps only URLs containing at least one non-whitespace character.
 */
package com.example.akkurttv

internal object NonBlankEpgUrlFilter : (String) -> Boolean {
    override fun invoke(url: String): Boolean = url.isNotBlank()
}
