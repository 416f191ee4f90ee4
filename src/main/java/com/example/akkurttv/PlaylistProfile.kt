/*
 * Saved playlist source: name, type tag, URL, Xtream credentials and embedded text.
 */
package com.example.akkurttv

data class PlaylistProfile(
    val name: String,
    val type: String,
    val playlistUrl: String,
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val embeddedPlaylistText: String = ""
)
