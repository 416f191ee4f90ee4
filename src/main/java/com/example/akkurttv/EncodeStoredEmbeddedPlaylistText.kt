/*
 * Exposes encodeEmbeddedPlaylistText as a MainActivity extension and passes the raw text through
 * unchanged.
 */
package com.example.akkurttv

internal fun MainActivity.encodeStoredEmbeddedPlaylistText(rawText: String): String =
    encodeEmbeddedPlaylistText(rawText)
