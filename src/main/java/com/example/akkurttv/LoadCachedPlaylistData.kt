package com.example.akkurttv

private fun loadCachedPlaylistData(cachedText: String): M3UParser.PlaylistData? =
    runCatching { M3UParser.parsePlaylist(cachedText) }.getOrNull()
