package com.example.akkurttv

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private const val ImportedHomeCategory = "Ana Sayfa"

/**
 * Color takes ARGB, with alpha as the leading byte, so 0xE2 is about 89% opaque, fading to 0xC2
 * (about 76%) at the bottom.
 */
private val TvOverlayTop = Color(0xE20D1118)
private val TvOverlayMid = Color(0xD3161D27)
private val TvOverlayBottom = Color(0xC2141821)
private val TvGlass = Color(0x1CF6FBFF)
/**
 * Same color as TvGlass with alpha 0x2E instead of 0x1C, about 18% versus 11%.
 */
private val TvGlassStrong = Color(0x2EF6FBFF)
private val TvGlassFocused = Color(0x2A28466F)
private val TvAccent = Color(0xFF76A9FF)
private val TvAccentStrong = Color(0xFFBBD3FF)
private val TvGold = Color(0xFFFFD978)
/**
 * Same hue as TvGold at alpha 0x30, about 19% opacity.
 */
private val TvGoldSoft = Color(0x30FFD978)
private val TvTextSoft = Color(0xFFD8E1EC)
private val TvTextMuted = Color(0xFFA8B3C2)
private val TvPanelStroke = Color(0x32F3F7FF)
/**
 * Only the end corners are rounded.
 */
private val TvOverlayShape = RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp)
private val TvCategoryShape = RoundedCornerShape(14.dp)
private val TvRowShape = RoundedCornerShape(18.dp)
private const val LocalPlaylistPath = "/playlist/current.m3u"
private const val LocalPlaylistPortStart = 8787
private const val LocalPlaylistPortEnd = 8794
private const val PrefSharedPlaylistUri = "pref_shared_playlist_uri"
private const val PrefSharedPlaylistName = "pref_shared_playlist_name"
private const val PrefActivePlaylistEmbeddedText = "pref_active_playlist_embedded_text"
private const val PrefCachedPlaylistKey = "pref_cached_playlist_key"
private const val PrefCachedPlaylistText = "pref_cached_playlist_text"
private const val PrefGuestMode = "pref_guest_mode"
private const val PrefInitialBootstrapCompleted = "pref_initial_bootstrap_completed"
private const val PrefLastSeenCloudPlaylistUpdateAt = "pref_last_seen_cloud_playlist_update_at"
private const val MaxImportedMediaGroupsAllTab = 240
private const val MaxImportedMediaGroupsPerTab = 160
private const val CachedPlaylistHeader = "#AKKURT-CACHE-V1"
private const val CloudPlaylistCollection = "playlistSync"
private const val CloudPlaylistDocument = "state"
private const val EmbeddedPlaylistRefPrefix = "file:"
private const val MaxInlineEmbeddedPlaylistChars = 120_000
private const val MaxEmbeddedPlaylistChars = 900_000
/**
 * 20 × 1024 × 1024 = 20,971,520 bytes.
 */
private const val MaxCloudPlaylistSizeBytes = 20L * 1024L * 1024L
