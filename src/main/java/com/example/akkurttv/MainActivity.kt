/*
 * Runs an IPTV player that serves both TV and phone layouts from one activity. Compose state held
 * here covers channels, categories, favourites, hidden categories and a movie and series library
 * built from imported playlists; profiles, favourites and caches are kept in SharedPreferences and
 * app files. onCreate builds the ExoPlayer before any UI, then shows LoginScreen once and
 * PlayerScreen after that. PlayerScreen starts reloadPlaylist, which loads a playlist bundle,
 * falls back to the cache when nothing loads, applies the channels and then loads EPG data.
 * Profiles are exchanged with other devices through a single shared Firestore document.
 */
package com.example.akkurttv

import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutionException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pseudo-category that is put into orderedCategories only while an imported playlist is active; on
 * the phone, tapping its chip opens the imported home screen instead of filtering channels.
 */
internal const val ImportedHomeCategory = "Ana Sayfa"

private val TvOverlayTop = Color(0xE20D1118)
private val TvOverlayMid = Color(0xD3161D27)
private val TvOverlayBottom = Color(0xC2141821)
private val TvGlass = Color(0x1CF6FBFF)
private val TvGlassStrong = Color(0x2EF6FBFF)
private val TvGlassFocused = Color(0x2A28466F)
private val TvAccent = Color(0xFF76A9FF)
private val TvAccentStrong = Color(0xFFBBD3FF)
private val TvGold = Color(0xFFFFD978)
private val TvGoldSoft = Color(0x30FFD978)
private val TvTextSoft = Color(0xFFD8E1EC)
private val TvTextMuted = Color(0xFFA8B3C2)
private val TvPanelStroke = Color(0x32F3F7FF)
/**
 * Only the right-hand corners are rounded, because the TV channel panel sits against the left edge
 * of the screen.
 */
private val TvOverlayShape = RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp)
private val TvCategoryShape = RoundedCornerShape(14.dp)
private val TvRowShape = RoundedCornerShape(18.dp)
private const val LocalPlaylistPath = "/playlist/current.m3u"
private const val LocalPlaylistPortStart = 8787
private const val LocalPlaylistPortEnd = 8794
private const val PrefSharedPlaylistUri = "pref_shared_playlist_uri"
private const val PrefSharedPlaylistName = "pref_shared_playlist_name"
/**
 * Holds the active profile's embedded text in its stored form: inline text, a file: reference or
 * an empty string, as produced by encodeEmbeddedPlaylistText.
 */
private const val PrefActivePlaylistEmbeddedText = "pref_active_playlist_embedded_text"
/**
 * Holds playlistCacheKey of the profile whose text was cached last.
 */
internal const val PrefCachedPlaylistKey = "pref_cached_playlist_key"
/**
 * Inline copy of the cached text, written only when it has at most MaxInlineEmbeddedPlaylistChars
 * characters.
 */
internal const val PrefCachedPlaylistText = "pref_cached_playlist_text"
private const val PrefGuestMode = "pref_guest_mode"
private const val PrefInitialBootstrapCompleted = "pref_initial_bootstrap_completed"
/**
 * The updatedAt value of the cloud state seen last; it is read and written only through the two
 * helpers below.
 */
private const val PrefLastSeenCloudPlaylistUpdateAt = "pref_last_seen_cloud_playlist_update_at"
/**
 * Caps on the groups shown per library tab, applied after sorting: the all-items tab keeps 240
 * groups and each category tab keeps 160.
 */
private const val MaxImportedMediaGroupsAllTab = 240
private const val MaxImportedMediaGroupsPerTab = 160
/**
 * First token of the header line that writePlaylistCache puts in front of the cached text.
 */
private const val CachedPlaylistHeader = "#AKKURT-CACHE-V1"
private const val CloudPlaylistCollection = "playlistSync"
private const val CloudPlaylistDocument = "state"
/**
 * Marks stored embedded text that names a file in filesDir instead of holding the text itself.
 */
private const val EmbeddedPlaylistRefPrefix = "file:"
/**
 * With these limits a 50,000-character text stays inline, a 500,000-character text is moved to a
 * file and a 1,000,000-character text is not kept at all.
 */
private const val MaxInlineEmbeddedPlaylistChars = 120_000
private const val MaxEmbeddedPlaylistChars = 900_000
/**
 * 20 MiB; addPlaylistFile rejects larger files before uploading them.
 */
internal const val MaxCloudPlaylistSizeBytes = 20L * 1024L * 1024L
private const val PrefSavedProfiles = "pref_saved_playlist_profiles"
private const val PrefFavoriteChannels = "pref_favorite_channels"
private const val PrefHiddenCategories = "pref_hidden_categories"
/**
 * Always the first entry of orderedCategories; selecting it lifts the category filter in
 * applyCategoryFilter.
 */
internal const val AllCategory = "Tümü"

class MainActivity : ComponentActivity() {

    /**
     * Chooses which TV pane Up and Down move in, and which one OK acts on.
     */
    enum class TvFocusArea { CATEGORIES, CHANNELS }

    /**
     * rawText is null when there is nothing to write to the cache; reloadPlaylist caches only
     * non-null text.
     */
    data class PlaylistLoadBundle(val result: ChannelRepository.PlaylistResult, val rawText: String?)

    /**
     * updatedAt is a millisecond timestamp taken when the state is pushed;
     * decodeCloudPlaylistState uses 0 when the field is missing.
     */
    data class CloudPlaylistState(
        val activeProfile: PlaylistProfile?,
        val profiles: List<PlaylistProfile>,
        val updatedAt: Long,
    )

    /**
     * seriesTitle falls back to the full name, and the season and episode numbers are null when
     * the name has no SxxEyy marker.
     */
    data class ImportedMediaEntry(
        val channel: Channel,
        val displayTitle: String,
        val seriesTitle: String,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
    )

    data class ImportedMediaGroup(val title: String, val entries: List<ImportedMediaEntry>)

    data class ImportedMediaTab(val title: String, val groups: List<ImportedMediaGroup>)

    /**
     * episodes is the list that the previous and next buttons step through; entry is looked up in
     * it by equality.
     */
    data class ImportedPlaybackSession(
        val section: ImportedSection,
        val entry: ImportedMediaEntry,
        val episodes: List<ImportedMediaEntry>,
    )

    /**
     * One category of a section and the number of its channels.
     */
    data class ImportedSectionSummary(val category: String, val channelCount: Int)

    /**
     * Built at the start of onCreate before setContent, so every composable can use it, and
     * released in onDestroy.
     */
    lateinit var exoPlayer: ExoPlayer
    /**
     * Lazy, so the preferences file is opened on first use rather than at construction, before the
     * activity has a context.
     */
    internal val prefs: SharedPreferences by lazy { getSharedPreferences("akkurttv", MODE_PRIVATE) }
    /**
     * Each access calls storageFactory() again.
     */
    internal val storage: FirebaseStorage get() = storageFactory()
    private val logoClient by lazy { OkHttpClient() }
    /**
     * Maps a logo URL to its decoded bitmap; a stored null marks a failed download so that URL is
     * not fetched again.
     */
    private val logoCache = mutableMapOf<String, Bitmap?>()
    /**
     * The pending task that hides the channel name; it is replaced on every call to
     * showChannelNameTemporarily.
     */
    private var channelNameJob: Job? = null

    var channelInfoText by mutableStateOf("")
    var showChannelName by mutableStateOf(false)
    var showAdvancedSettingsDialog by mutableStateOf(false)
    var showImportedPlaylistHome by mutableStateOf(false)
    var showImportedMediaLibrary by mutableStateOf(false)
    var isImportedMediaLibraryLoading by mutableStateOf(false)
    var isPlayerPlaying by mutableStateOf(false)
    var isPlayerMuted by mutableStateOf(false)
    var channelListVisible by mutableStateOf(false)
    /**
     * Deduplicated full channel list in playlist order; currentChannelIndex points into this list,
     * not into visibleChannels.
     */
    var allChannels by mutableStateOf(listOf<Channel>())
    /**
     * allChannels after the category and hidden-category filters; focusedListIndex points into
     * this list.
     */
    var visibleChannels by mutableStateOf(listOf<Channel>())
    var orderedCategories by mutableStateOf(listOf<String>())
    var selectedCategory by mutableStateOf(AllCategory)
    /**
     * Index into orderedCategories for the TV category pane.
     */
    var focusedCategoryIndex by mutableStateOf(0)
    var focusedListIndex by mutableStateOf(0)
    var tvFocusArea by mutableStateOf(TvFocusArea.CHANNELS)
    /**
     * Set by switchChannel and the selection handlers; PlayerScreen copies the channel at this
     * index into its current-channel state, which starts playback.
     */
    var currentChannelIndex by mutableStateOf(0)
    /**
     * Favourites are keyed by stream URL, so every copy of a channel with the same URL shares one
     * star.
     */
    var favoriteChannelUrls by mutableStateOf(setOf<String>())
    var hiddenCategories by mutableStateOf(setOf<String>())
    /**
     * While this is non-null, it takes over playback and the whole screen, and the TV channel list
     * is not drawn.
     */
    var importedPlaybackSession by mutableStateOf<ImportedPlaybackSession?>(null)
    /**
     * Ranges from 0 to 3 on the TV imported home: 0 to 2 are used as ImportedSection ordinals and
     * 3 opens settings.
     */
    var importedHomeFocusIndex by mutableStateOf(0)
    var importedMediaSection by mutableStateOf(ImportedSection.MOVIES)
    var importedMediaTabs by mutableStateOf(listOf<ImportedMediaTab>())
    /**
     * Incremented for every library build that openImportedLibrary starts, and passed to
     * loadImportedMediaLibrary with that build.
     */
    var importedMediaLoadToken = 0
    /**
     * Tabs built per section; reloadPlaylist clears them because they are derived from the
     * previous channel list.
     */
    val importedMediaTabsCache = mutableMapOf<ImportedSection, List<ImportedMediaTab>>()
    var importedMediaBuildJob: Job? = null
    /**
     * Set by applyLoadedChannels when any channel falls outside the LIVE section.
     */
    private var hasImportedMedia = false
    var mobileControlsVisible by mutableStateOf(true)
    var isMobileFullscreen by mutableStateOf(false)
    var showMobileBottomSheet by mutableStateOf(false)
    /**
     * A negative screenBrightness means the window follows the system setting, which is reported
     * as 50; a value of 0.8 is reported as 80.
     */
    val currentBrightnessPercent: Float
        get() = window.attributes.screenBrightness.let { if (it < 0f) 50f else it * 100f }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The player must exist before setContent, since PlayerScreen and its effects use
        // exoPlayer right away.
        exoPlayer = ExoPlayer.Builder(this).build()
        // The set returned by getStringSet is copied, because Android forbids changing that
        // instance.
        favoriteChannelUrls = prefs.getStringSet(PrefFavoriteChannels, null).orEmpty().toSet()
        hiddenCategories = prefs.getStringSet(PrefHiddenCategories, null).orEmpty().toSet()
        // The infix and binds tighter than ==, so uiMode is masked first and the result is then
        // compared.
        val isTv = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
            Configuration.UI_MODE_TYPE_TELEVISION
        setContent {
            // Read from preferences only once; LoginScreen writes the flag and then calls back to
            // switch to the player.
            var bootstrapCompleted by remember { mutableStateOf(prefs.getBoolean(PrefInitialBootstrapCompleted, false)) }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                if (bootstrapCompleted) PlayerScreen(isTv) else LoginScreen(isTv) { bootstrapCompleted = true }
            }
        }
    }

    override fun onDestroy() {
        // The player is released before the activity is torn down.
        exoPlayer.release()
        super.onDestroy()
    }

    // ---- Profiles kept on the device ----

    internal fun defaultPlaylistProfile() =
        PlaylistProfile("Varsayılan Liste", "m3u", ChannelRepository.DEFAULT_PLAYLIST_URL)

    fun loadActivePlaylist(): PlaylistProfile {
        // A missing or blank URL means no playlist has been chosen yet, so the built-in default is
        // used.
        val url = prefs.getString(PrefSharedPlaylistUri, null)?.takeIf { it.isNotBlank() }
            ?: return defaultPlaylistProfile()
        val embedded = prefs.getString(PrefActivePlaylistEmbeddedText, null).orEmpty()
        // A saved profile with the same URL is preferred, which keeps its type and Xtream fields;
        // the embedded text is taken from preferences in stored form and decoded later in
        // loadPlaylistBundle.
        return loadSavedProfiles().firstOrNull { it.playlistUrl == url }?.copy(embeddedPlaylistText = embedded)
            ?: PlaylistProfile(prefs.getString(PrefSharedPlaylistName, null).orEmpty(), "m3u", url, embeddedPlaylistText = embedded)
    }

    fun saveActivePlaylist(profile: PlaylistProfile) {
        // Embedded text longer than the inline limit is written to a file at this point; text that
        // is already a file: reference passes through unchanged.
        prefs.edit()
            .putString(PrefSharedPlaylistUri, profile.playlistUrl)
            .putString(PrefSharedPlaylistName, profile.name)
            .putString(PrefActivePlaylistEmbeddedText, encodeStoredEmbeddedPlaylistText(profile.embeddedPlaylistText))
            .apply()
    }

    /**
     * One encoded profile per line; lines that fail to decode are dropped, and the list is sorted
     * on every load.
     */
    fun loadSavedProfiles(): List<PlaylistProfile> =
        prefs.getString(PrefSavedProfiles, null).orEmpty().lines().filter { it.isNotBlank() }
            .mapNotNull { decodePlaylistProfile(it) }.sortedWith(ProfileNameOrder)

    fun savePlaylistProfiles(profiles: List<PlaylistProfile>) {
        // Replaces the whole stored list.
        prefs.edit().putString(PrefSavedProfiles, profiles.joinToString("\n") { encodePlaylistProfile(it) }).apply()
    }

    fun savePlaylistProfile(profile: PlaylistProfile) {
        // A profile with the same URL is replaced rather than duplicated; the new one is appended,
        // and ordering happens on load.
        savePlaylistProfiles(loadSavedProfiles().filterNot { it.playlistUrl == profile.playlistUrl } + profile)
    }

    /** A playlist the user added (not the default one) that also holds movies or series. */
    fun isImportedPlaylistActive(): Boolean = hasImportedMedia &&
        prefs.getString(PrefSharedPlaylistUri, null).let { it != null && it != ChannelRepository.DEFAULT_PLAYLIST_URL }

    /** Text up to MaxInlineEmbeddedPlaylistChars stays inline, longer text goes to a file, text over MaxEmbeddedPlaylistChars is not kept. */
    fun encodeEmbeddedPlaylistText(rawText: String): String = when {
        // Blank text and existing file: references are returned as they are, so encoding an
        // already encoded value changes nothing.
        rawText.isBlank() || rawText.startsWith(EmbeddedPlaylistRefPrefix) -> rawText
        // Text over the cap is stored as empty, so loadPlaylistBundle loads the profile from its
        // URL instead.
        rawText.length > MaxEmbeddedPlaylistChars -> ""
        rawText.length <= MaxInlineEmbeddedPlaylistChars -> rawText
        else -> {
            // The file name comes from a hash of the content, so the same text always maps to the
            // same file and different texts never share one.
            val name = "embedded-" + sha256(rawText) + ".m3u"
            File(filesDir, name).writeText(rawText, Charsets.UTF_8)
            EmbeddedPlaylistRefPrefix + name
        }
    }

    fun decodeEmbeddedPlaylistText(storedText: String): String =
        if (storedText.startsWith(EmbeddedPlaylistRefPrefix)) {
            // A missing file gives an empty string, which sends loadPlaylistBundle on to the URL
            // branches.
            File(filesDir, storedText.removePrefix(EmbeddedPlaylistRefPrefix)).takeIf { it.exists() }?.readText(Charsets.UTF_8).orEmpty()
        } else {
            storedText
        }

    /**
     * The hash is written as 64 lowercase hex characters; toByteArray uses UTF-8.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- Playlist cache ----

    fun encodeCacheField(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    /**
     * Type and URL are hashed together, so one URL saved under two types gets two separate caches.
     */
    fun playlistCacheKey(profile: PlaylistProfile): String = sha256(profile.type + "\n" + profile.playlistUrl)

    fun legacyPlaylistCacheKey(profile: PlaylistProfile): String = profile.playlistUrl

    fun cachedPlaylistFile(profile: PlaylistProfile) = File(filesDir, "playlist-cache-${playlistCacheKey(profile)}.m3u")

    /**
     * Names a file in cacheDir after the hex form of the URL's String.hashCode.
     */
    fun legacyCachedPlaylistFile(profile: PlaylistProfile) =
        File(cacheDir, "playlist-${Integer.toHexString(legacyPlaylistCacheKey(profile).hashCode())}.m3u")

    internal fun writePlaylistCache(profile: PlaylistProfile, rawText: String) {
        // Header format: the marker, then the serialized profile name and URL, separated by single
        // spaces, followed by the playlist text on the next line.
        val header = "$CachedPlaylistHeader ${serializeCacheField(this, profile.name)} ${serializeCacheField(this, profile.playlistUrl)}"
        // A failed file write is ignored, and the preferences below are still updated.
        runCatching { cachedPlaylistFile(profile).writeText(header + "\n" + rawText, Charsets.UTF_8) }
        // For text over the inline limit a null is stored, which removes any earlier inline copy,
        // so no text from a different playlist stays behind under the new key.
        prefs.edit().putString(PrefCachedPlaylistKey, playlistCacheKey(profile))
            .putString(PrefCachedPlaylistText, rawText.takeIf { it.length <= MaxInlineEmbeddedPlaylistChars })
            .apply()
    }

    internal suspend fun loadPlaylistBundle(profile: PlaylistProfile): PlaylistLoadBundle {
        val embeddedText = decodeEmbeddedPlaylistText(profile.embeddedPlaylistText)
        val url = profile.playlistUrl.trim()
        return when {
            embeddedText.isNotBlank() -> {
                // When loadEmbeddedPlaylistData returns null, the channel list is empty and
                // rawText is null, so reloadPlaylist skips writing the cache and tries the cache
                // instead.
                val data = loadEmbeddedPlaylistData(embeddedText)
                PlaylistLoadBundle(
                    ChannelRepository.PlaylistResult(data?.channels.orEmpty(), data?.metadata?.epgUrls.orEmpty()),
                    embeddedText.takeIf { data != null }
                )
            }
            // Storage and local file reads are moved to the IO dispatcher.
            url.startsWith("gs://") -> withContext(Dispatchers.IO) { playlistBundleFromStorage(profile) }
            url.startsWith("content://") || url.startsWith("file://") ->
                withContext(Dispatchers.IO) { playlistBundleFromFile(profile) }
            else -> ChannelRepository(url).loadPlaylistWithRawText().let { PlaylistLoadBundle(it.result, it.rawText) }
        }
    }

    suspend fun prepareRemotePlaylistProfileOrNull(playlistName: String, playlistUrl: String, sourceLabel: String): PlaylistProfile? {
        val url = playlistUrl.trim()
        // A blank URL gives null without a network call.
        if (url.isBlank()) return null
        val payload = ChannelRepository(url).loadPlaylistWithRawText()
        // A list with no channels gives null, so the caller creates no profile.
        if (payload.result.channels.isEmpty()) return null
        val profile = PlaylistProfile(playlistName.trim().ifBlank { url.substringAfterLast('/').ifBlank { url } }, sourceLabel, url)
        // The raw text is cached under the new profile, so a later reload that fails can still
        // fall back to it.
        payload.rawText?.let { writePlaylistCache(profile, it) }
        return profile
    }

    // ---- Channels, categories and favourites ----

    internal fun applyLoadedChannels(channels: List<Channel>) {
        // Duplicates are those with equal URL, name and category; the same URL listed under two
        // categories is kept twice.
        allChannels = channels.distinctBy { channelStableKey(it) }
        // This has to be set before isImportedPlaylistActive is called below, because that check
        // reads it.
        hasImportedMedia = allChannels.any { importedSectionOf(it) != ImportedSection.LIVE }
        // Blank categories are left out of the tabs, and the rest are sorted in plain String
        // order.
        val categories = allChannels.map { it.category }.filter { it.isNotBlank() }.distinct().sorted()
        orderedCategories = listOf(AllCategory) +
            (if (isImportedPlaylistActive()) listOf(ImportedHomeCategory) else emptyList()) +
            categories.filterNot { it in hiddenCategories }
        // A new list always starts on the all-channels view with the first category focused.
        selectedCategory = AllCategory
        focusedCategoryIndex = 0
        applyCategoryFilter(AllCategory)
    }

    fun applyCategoryFilter(category: String) {
        visibleChannels = allChannels.filter {
            // Hidden categories are excluded even under AllCategory, and channels with a blank
            // category appear only under AllCategory.
            it.category !in hiddenCategories && (category == AllCategory || it.category == category)
        }
        // Focus goes back to the top, because the old index may be past the end of the new list.
        focusedListIndex = 0
    }

    /**
     * The NUL separators keep different triples apart: url "ab" with name "c" and url "a" with
     * name "bc" give different keys.
     */
    fun channelStableKey(channel: Channel): Any = channel.url + "\u0000" + channel.name + "\u0000" + channel.category

    fun toggleFavoriteChannel(channel: Channel) {
        // A new set is assigned each time, so Compose sees the state change.
        favoriteChannelUrls = if (channel.url in favoriteChannelUrls) favoriteChannelUrls - channel.url else favoriteChannelUrls + channel.url
        prefs.edit().putStringSet(PrefFavoriteChannels, favoriteChannelUrls).apply()
    }

    fun toggleHiddenCategory(category: String) {
        hiddenCategories = if (category in hiddenCategories) hiddenCategories - category else hiddenCategories + category
        prefs.edit().putStringSet(PrefHiddenCategories, hiddenCategories).apply()
        // Recomputes categories and the filter, which also resets the selection to AllCategory and
        // focus to the first entry.
        applyLoadedChannels(allChannels)
    }

    fun showChannelNameTemporarily() {
        showChannelName = true
        // Cancelling the previous timer restarts the four-second countdown on every call.
        channelNameJob?.cancel()
        // Runs in lifecycleScope, so the timer stops when the activity is destroyed.
        channelNameJob = lifecycleScope.launch {
            delay(4000)
            showChannelName = false
        }
    }

    internal fun switchChannel(step: Int) {
        if (allChannels.isEmpty()) return
        // floorMod wraps in both directions: with 5 channels, index 0 and step -1 give 4, and
        // index 4 and step 1 give 0. The step runs over allChannels and ignores the category
        // filter.
        currentChannelIndex = Math.floorMod(currentChannelIndex + step, allChannels.size)
        // Only the displayed name changes here; playback follows once PlayerScreen sees the new
        // index.
        channelInfoText = allChannels[currentChannelIndex].name
    }

    fun buildMediaItem(url: String): MediaItem = MediaItem.fromUri(url)

    fun buildRadioNowPlayingText(mediaMetadata: MediaMetadata, channel: Channel?): String? =
        listOfNotNull(mediaMetadata.artist, mediaMetadata.title)
            .map { it.toString().trim() }.filter { it.isNotBlank() && it != channel?.name }.distinct()
            .joinToString(" - ").ifBlank { null }

    // ---- Player controls ----

    fun toggleMute() {
        // Any volume at or below 0.001 counts as muted and is raised to full; any other volume
        // drops to 0.
        exoPlayer.volume = if (exoPlayer.volume <= 0.001f) 1f else 0f
        // The flag is read back from the player instead of being flipped, so it matches the real
        // volume.
        isPlayerMuted = exoPlayer.volume <= 0.001f
    }

    fun togglePlayback() {
        exoPlayer.playWhenReady = !exoPlayer.playWhenReady
        // This method only ever clears isPlayerPlaying; it never sets it to true.
        if (!exoPlayer.playWhenReady) isPlayerPlaying = false
    }

    fun toggleMobileFullscreen() {
        isMobileFullscreen = !isMobileFullscreen
        // Fullscreen locks to either landscape direction; leaving it hands orientation back to the
        // system.
        requestedOrientation = if (isMobileFullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun toggleMobileControlsVisibility() {
        mobileControlsVisible = !mobileControlsVisible
    }

    fun onMobilePortraitVideoTap(offset: Offset) = ToggleControlsOnTap(this)(offset)

    fun setBrightnessPercent(percent: Float) {
        // The percentage is clamped to 5 through 100 and turned into a fraction: 150 gives 1.0 and
        // 2 gives 0.05. The attributes object is assigned back so the window applies the change.
        window.attributes = window.attributes.apply { screenBrightness = percent.coerceIn(5f, 100f) / 100f }
    }

    // ---- Cloud sync ----

    internal fun cloudDocument(): DocumentReference =
        FirestoreFactory().collection(CloudPlaylistCollection).document(CloudPlaylistDocument)

    suspend fun pushPlaylistStateToCloud(profile: PlaylistProfile, profiles: List<PlaylistProfile>): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Every device reads and writes the same document, playlistSync/state. The profiles
            // are copied into a new list, and the timestamp is taken at the time of the push.
            pushPlaylistStateToCloud(cloudDocument(), CloudPlaylistState(profile, profiles.toList(), System.currentTimeMillis()), this@MainActivity)
        }

    /** Tasks.await wraps the store's own error in an ExecutionException: the store's error is shown. */
    fun describeCloudSyncFailure(error: Throwable?): String {
        // Any error that is not an ExecutionException is used as it is.
        val cause = (error as? ExecutionException)?.cause ?: error
        // The message is used first, then the exception's class name, then a fixed text, so the
        // result is never blank.
        return cause?.message?.takeIf { it.isNotBlank() } ?: cause?.javaClass?.simpleName ?: "bilinmeyen hata"
    }

    fun encodePlaylistProfile(profile: PlaylistProfile): String = with(profile) {
        // decodePlaylistProfile reads these seven positions back by index, so their order must
        // stay the same in both places.
        listOf(name, type, playlistUrl, serverUrl, username, password, embeddedPlaylistText)
            .joinToString("|", transform = EncodePlaylistProfileFunction(Base64.getEncoder()))
    }

    fun decodePlaylistProfile(encoded: String): PlaylistProfile? = runCatching {
        // Each part is Base64-decoded as UTF-8, and the standard Base64 alphabet has no |, so
        // splitting on it is unambiguous.
        val parts = encoded.split("|").map { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
        // Fewer than seven parts or invalid Base64 throws inside runCatching, which gives null; a
        // blank URL also gives null.
        PlaylistProfile(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6])
    }.getOrNull()?.takeIf { it.playlistUrl.isNotBlank() }

    fun decodeCloudPlaylistState(data: Map<String, Any?>): CloudPlaylistState? {
        // List items that are not strings, or that fail to decode, are skipped.
        val profiles = (data["profiles"] as? List<*>)?.mapNotNull { (it as? String)?.let(::decodePlaylistProfile) }
        val active = (data["activeProfile"] as? String)?.let(::decodePlaylistProfile)
        // Null only when both fields are missing or of the wrong type; a document with just one of
        // them still decodes.
        if (profiles == null && active == null) return null
        // The timestamp is read as any Number and is 0 when missing.
        return CloudPlaylistState(active, profiles.orEmpty(), (data["updatedAt"] as? Number)?.toLong() ?: 0L)
    }

    /** Cloud profiles replace local ones with the same URL; the result is sorted by name. */
    fun mergePlaylistProfiles(local: List<PlaylistProfile>, cloud: List<PlaylistProfile>): List<PlaylistProfile> =
        (cloud + local).distinctBy { it.playlistUrl }.sortedWith(MergeProfileNameOrder)

    fun loadLastSeenCloudPlaylistUpdateAt(): Long = prefs.getLong(PrefLastSeenCloudPlaylistUpdateAt, 0L)

    fun saveLastSeenCloudPlaylistUpdateAt(updatedAt: Long) {
        prefs.edit().putLong(PrefLastSeenCloudPlaylistUpdateAt, updatedAt).apply()
    }

    internal suspend fun syncFromCloud(allowRemoteActiveOverride: Boolean): Result<PlaylistProfile?> =
        withContext(Dispatchers.IO) {
            // Local profiles, the active profile and the default are read on the IO dispatcher and
            // handed to syncPlaylistStateFromCloud.
            syncPlaylistStateFromCloud(cloudDocument(), loadSavedProfiles(), allowRemoteActiveOverride, loadActivePlaylist(), defaultPlaylistProfile())
        }

    // ---- Imported playlists: sections, library and VOD ----

    fun importedSectionOf(channel: Channel): ImportedSection {
        // URLs are lowercased with the root locale; categories use the Turkish locale, so "DİZİ"
        // becomes "dizi" and matches.
        val url = channel.url.lowercase(Locale.ROOT)
        val category = channel.category.lowercase(Locale.forLanguageTag("tr-TR"))
        // Series are checked before movies, so a category named "Dizi Film" or a /series/ URL
        // always ends up in SERIES.
        return when {
            "/series/" in url || "dizi" in category || "series" in category -> ImportedSection.SERIES
            "/movie/" in url || "film" in category || "movie" in category || "vod" in category -> ImportedSection.MOVIES
            else -> ImportedSection.LIVE
        }
    }

    /**
     * Groups by the raw category, with a blank category forming its own bucket.
     */
    internal fun importedCategoryBuckets(section: ImportedSection): Map<String, List<Channel>> =
        allChannels.filter { importedSectionOf(it) == section }.groupBy { it.category }

    fun importedSectionSummary(section: ImportedSection): ImportedSectionSummary? =
        importedCategoryBuckets(section).entries.sortedWith(ImportedSectionSummarySizeComparator()).firstOrNull()
            ?.let { ImportedSectionSummary(it.key.ifBlank { "Diğer" }, it.value.size) }

    fun importedLibraryEmptyMessage(section: ImportedSection): String = when (section) {
        ImportedSection.LIVE -> "Bu listede canlı kanal bulunamadı"
        ImportedSection.MOVIES -> "Bu listede film bulunamadı"
        ImportedSection.SERIES -> "Bu listede dizi bulunamadı"
    }

    /**
     * Case-insensitive, with an optional separator: "Show S01E02", "show s1 - e2" and "Show
     * S01.E02" all match, but "ShowS01E02" does not, because \b needs a boundary before S.
     */
    private val episodePattern = Regex("""(?i)\bS(\d{1,3})\s*[-._ ]?\s*E(\d{1,4})\b""")

    internal fun importedMediaEntry(channel: Channel): ImportedMediaEntry {
        val match = episodePattern.find(channel.name)
        // Example: "Dark - S01E03" gives the series title "Dark" with season 1 and episode 3. A
        // name that starts with the marker gives a blank prefix, and the full name is then used as
        // the title.
        val seriesTitle = match?.let { channel.name.substring(0, it.range.first).trim().trimEnd('-', ':', '|', '.').trim() }
        return ImportedMediaEntry(
            channel = channel,
            displayTitle = channel.name,
            seriesTitle = seriesTitle?.ifBlank { null } ?: channel.name,
            seasonNumber = match?.groupValues?.get(1)?.toIntOrNull(),
            episodeNumber = match?.groupValues?.get(2)?.toIntOrNull(),
        )
    }

    internal fun importedMediaGroups(section: ImportedSection, channels: List<Channel>, limit: Int): List<ImportedMediaGroup> {
        val entries = channels.map { importedMediaEntry(it) }
        // Series are grouped by series title with the episodes sorted inside each group; movies
        // are grouped by identical display title, so the same title from two sources shares one
        // group.
        val groups = if (section == ImportedSection.SERIES) {
            val episodeOrder = ImportedDisplayTitleThenComparator(ImportedEpisodeNumberThenComparator(ImportedEpisodeSeasonComparator()))
            entries.groupBy { it.seriesTitle }.map { (title, episodes) -> ImportedMediaGroup(title, episodes.sortedWith(episodeOrder)) }
                .sortedWith(ImportedSeriesTitleThenComparator(ImportedSeriesGroupSizeComparator()))
        } else {
            entries.groupBy { it.displayTitle }.map { (title, items) -> ImportedMediaGroup(title, items) }
                .sortedWith(ImportedMovieGroupTitleComparator())
        }
        // The limit is applied after sorting, so the groups that sort last are the ones dropped.
        return groups.take(limit)
    }

    fun buildImportedMediaTabs(
        section: ImportedSection,
        channelSnapshot: List<Channel>,
        categoryBucketSnapshot: Map<String, List<Channel>>,
    ): List<ImportedMediaTab> {
        // Uses only the snapshots passed in, never allChannels, so the result depends on the list
        // as it was when the build started.
        val sectionChannels = channelSnapshot.filter { importedSectionOf(it) == section }
        // A section with no channels gives no tabs at all, not even the all-items tab;
        // openImportedLibrary treats that as an empty library.
        if (sectionChannels.isEmpty()) return emptyList()
        // Each bucket is filtered to this section again, because openImportedLibrary groups every
        // channel by category. Empty buckets are dropped, and the rest are ordered with
        // ImportedSectionCategorySizeComparator.
        val buckets = categoryBucketSnapshot.mapValues { (_, channels) -> channels.filter { importedSectionOf(it) == section } }
            .filterValues { it.isNotEmpty() }.entries.sortedWith(ImportedSectionCategorySizeComparator())
        // The all-items tab always comes first and has the larger group cap; blank categories are
        // shown as "Diğer".
        return listOf(ImportedMediaTab(AllCategory, importedMediaGroups(section, sectionChannels, MaxImportedMediaGroupsAllTab))) +
            buckets.map { ImportedMediaTab(it.key.ifBlank { "Diğer" }, importedMediaGroups(section, it.value, MaxImportedMediaGroupsPerTab)) }
    }

    fun applyImportedMediaTabs(section: ImportedSection, tabs: List<ImportedMediaTab>) {
        // Replaces the imported home with the library screen for this section.
        importedMediaSection = section
        importedMediaTabs = tabs
        showImportedPlaylistHome = false
        showImportedMediaLibrary = true
    }

    fun openImportedLibrary(section: ImportedSection) {
        // Live channels have no library: the normal channel list opens with the channel pane
        // focused.
        if (section == ImportedSection.LIVE) {
            showImportedPlaylistHome = false
            channelListVisible = true
            tvFocusArea = TvFocusArea.CHANNELS
            return
        }
        val cached = importedMediaTabsCache[section]
        if (cached != null) {
            // A cached result is used without rebuilding; a cached result with no groups only
            // flashes the section's empty message.
            if (cached.any { it.groups.isNotEmpty() }) applyImportedMediaTabs(section, cached) else {
                channelInfoText = importedLibraryEmptyMessage(section)
                showChannelNameTemporarily()
            }
            return
        }
        // The token is incremented before the old build is cancelled and passed to the new one.
        val token = ++importedMediaLoadToken
        importedMediaBuildJob?.cancel()
        isImportedMediaLibraryLoading = true
        // The channel list and category buckets are captured now, on the calling thread, and
        // handed to the build, so the build does not read allChannels later.
        val channels = allChannels
        val buckets = allChannels.groupBy { it.category }
        importedMediaBuildJob = lifecycleScope.launch {
            loadImportedMediaLibrary(token, this@MainActivity, section, channels, buckets)
        }
    }

    fun openImportedHomeScreen() {
        // Clearing the session makes PlayerScreen's playback effect go back to the current live
        // channel.
        importedPlaybackSession = null
        showImportedMediaLibrary = false
        channelListVisible = false
        // On TV the first home card gets focus again each time the home screen opens.
        importedHomeFocusIndex = 0
        showImportedPlaylistHome = true
    }

    fun playImportedEntry(section: ImportedSection, entry: ImportedMediaEntry, episodes: List<ImportedMediaEntry>) {
        // Switching entries, as the episode buttons do, replaces the whole session, so the
        // playback effect loads the new URL.
        importedPlaybackSession = ImportedPlaybackSession(section, entry, episodes)
        channelInfoText = entry.displayTitle
    }

    fun formatClockDuration(durationMs: Long): String {
        // Negative durations are shown as zero.
        val totalSeconds = (durationMs / 1000L).coerceAtLeast(0L)
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        // 3,725,000 ms is 3,725 s and gives "1:02:05"; 65,000 ms gives "01:05", and hours appear
        // only when there is at least one.
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
    }

    // ---- Screens ----

    @Composable
    internal fun LoginScreen(isTv: Boolean, onCompleted: () -> Unit) {
        // Stays null until a button is pressed; the effect below reacts to the change.
        val selectedLoginOption = remember { mutableStateOf<String?>(null) }
        val googleButtonFocusRequester = remember { FocusRequester() }
        // On TV the Google button takes focus first, so the D-pad has a starting point.
        LaunchedEffect(Unit) { requestLoginScreenGoogleFocus(isTv, googleButtonFocusRequester) }
        LaunchedEffect(selectedLoginOption.value) {
            val option = selectedLoginOption.value ?: return@LaunchedEffect
            // The guest flag is true only for the guest option; it is written together with the
            // completed flag in one apply before switching screens.
            prefs.edit().putBoolean(PrefGuestMode, option == "guest").putBoolean(PrefInitialBootstrapCompleted, true).apply()
            onCompleted()
        }
        Column(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(TvOverlayTop, TvOverlayBottom))).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.splash_logo), contentDescription = "AkkurtTV", modifier = Modifier.size(160.dp, 64.dp))
            Text("Hoş geldiniz", color = TvTextSoft, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Only this button gets the shared requester that the startup focus request uses.
            LoginOptionButton("Google ile devam et", "google", true, isTv, selectedLoginOption, googleButtonFocusRequester)
            // The guest button gets its own remembered requester, which nothing asks for focus.
            LoginOptionButton("Misafir olarak devam et", "guest", false, isTv, selectedLoginOption, remember { FocusRequester() })
        }
    }

    @Composable
    private fun LoginOptionButton(
        text: String,
        option: String,
        isPrimary: Boolean,
        isTv: Boolean,
        selectedLoginOption: MutableState<String?>,
        focusRequester: FocusRequester,
    ) {
        val isFocused = remember { mutableStateOf(false) }
        val contentColor = rememberUpdatedState(if (isPrimary) Color(0xFF0D1118) else Color.White)
        // The content is built from whether this option is the one chosen.
        val content = LoginOptionButtonContent(selectedLoginOption.value == option, isTv, text, isPrimary, contentColor, isFocused)
        Button(
            onClick = when {
                // Once either option has been chosen, further clicks do nothing, so a double tap
                // cannot write preferences twice.
                selectedLoginOption.value != null -> LoginOptionButtonNoOp
                option == "google" -> SelectGoogleLoginOption(selectedLoginOption)
                else -> SelectGuestLoginOption(selectedLoginOption)
            },
            modifier = Modifier.widthIn(min = 260.dp).focusRequester(focusRequester)
                .onFocusChanged(LoginOptionFocusHandler(NoOpAction, isFocused))
                .border(if (isFocused.value) 2.dp else 0.dp, if (isFocused.value) TvGold else Color.Transparent, CircleShape),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isPrimary) TvAccentStrong else TvGlassStrong,
                contentColor = contentColor.value
            )
        ) { with(content) { Content() } }
    }

    /**
     * Main screen: owns the screen-level loading, EPG, sync and playback state, starts the first
     * playlist load, and then either syncs once on the phone or listens to the cloud document on
     * TV. It picks a layout from the TV flag, orientation and imported session, and draws the
     * overlays on top in a fixed order.
     */
    @Composable
    internal fun PlayerScreen(isTv: Boolean) {
        val activity = this
        val screenScope = rememberCoroutineScope()
        // Both loading flags start as true, so the overlay appears before the first load begins.
        val isPlaylistLoading = remember { mutableStateOf(true) }
        val showPlaylistLoadingOverlay = remember { mutableStateOf(true) }
        val categoriesLoaded = remember { mutableStateOf(false) }
        val isCloudSyncInProgress = remember { mutableStateOf(false) }
        // Checked by syncPlaylistStateAndReload so that a second sync started during a running one
        // returns at once.
        val isSyncDispatchInFlight = remember { mutableStateOf(false) }
        val playlistLoadingText = remember { mutableStateOf("Liste yükleniyor...") }
        val activePlaylistName = remember { mutableStateOf("") }
        val startupDebugInfo = remember { mutableStateOf("") }
        val syncStatusMessage = remember { mutableStateOf("") }
        val currentChannel = remember { mutableStateOf<Channel?>(null) }
        val playbackError = remember { mutableStateOf<String?>(null) }
        val radioNowPlaying = remember { mutableStateOf<String?>(null) }
        val epgUrls = remember { mutableStateOf(listOf<String>()) }
        val epgPrograms = remember { mutableStateOf(mapOf<String, ChannelEpgInfo>()) }
        // Filled from preferences once; code that saves profiles must refill it itself, as
        // addPlaylistFile does.
        val savedProfiles = remember { mutableStateListOf<PlaylistProfile>().apply { addAll(loadSavedProfiles()) } }
        // Becomes true only after the first load and the phone sync have finished, which delays
        // the TV cloud listener until then.
        var initialLoadDone by remember { mutableStateOf(false) }
        val rootFocusRequester = remember { FocusRequester() }
        val tvListState = rememberLazyListState()
        val tvCategoryListState = rememberLazyListState()
        // Remembered around the EPG state object, so it keeps reading the newest map without being
        // rebuilt.
        val epgLookup = remember { EpgInfoLookup(epgPrograms) }
        // Rebuilt on every recomposition, but always wraps the same remembered state objects.
        val states = PlayerStates(
            isPlaylistLoading, showPlaylistLoadingOverlay, playlistLoadingText, activePlaylistName, categoriesLoaded,
            currentChannel, startupDebugInfo, epgUrls, epgPrograms, savedProfiles, isSyncDispatchInFlight,
            isCloudSyncInProgress, syncStatusMessage, playbackError
        )
        // The profile name is read from pendingFileProfileName when the picker returns, not when
        // the picker was opened.
        val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) screenScope.launch { addPlaylistFile(uri, pendingFileProfileName, isTv, states) }
        }

        DisposableEffect(exoPlayer) { PlayerScreenEffect(exoPlayer, activity, playbackError, currentChannel, radioNowPlaying)(this) }
        // The first load finishes before any sync starts, so a sync result replaces the loaded
        // list rather than racing it.
        LaunchedEffect(Unit) {
            reloadPlaylist(activity, isPlaylistLoading, showPlaylistLoadingOverlay, playlistLoadingText, activePlaylistName, categoriesLoaded, currentChannel, startupDebugInfo, epgUrls, epgPrograms)
            if (!isTv) {
                startupPlaylistSync(screenScope, activity, savedProfiles, isSyncDispatchInFlight, isPlaylistLoading, isCloudSyncInProgress, playlistLoadingText, syncStatusMessage, showPlaylistLoadingOverlay, activePlaylistName, categoriesLoaded, currentChannel, startupDebugInfo, epgUrls, epgPrograms)
            }
            initialLoadDone = true
        }
        // Keyed on initialLoadDone, so nothing is registered on the first run and the listener is
        // attached once loading is done; the previous registration is disposed when the key
        // changes.
        DisposableEffect(initialLoadDone) {
            val registration = Ref.ObjectRef<ListenerRegistration?>()
            if (isTv && initialLoadDone) {
                // Firestore also calls a new snapshot listener at once with the current document,
                // so one sync runs as soon as it is attached.
                registration.element = cloudDocument().addSnapshotListener { _, _ ->
                    screenScope.launch {
                        playerScreenSyncTv(isTv, activity, savedProfiles, isSyncDispatchInFlight, isPlaylistLoading, isCloudSyncInProgress, playlistLoadingText, syncStatusMessage, showPlaylistLoadingOverlay, activePlaylistName, categoriesLoaded, currentChannel, startupDebugInfo, epgUrls, epgPrograms)
                    }
                }
            }
            PlayerScreenRegistrationDisposable(registration)
        }
        LaunchedEffect(syncStatusMessage.value) { playerScreenSyncStatus(syncStatusMessage) }
        // getOrNull skips an index that is past the end of the list, leaving the previous channel
        // in place.
        LaunchedEffect(currentChannelIndex, allChannels) {
            allChannels.getOrNull(currentChannelIndex)?.let { currentChannel.value = it }
        }
        // Keyed on both values: an imported session plays its entry's URL, and clearing the
        // session sends playback back to the current channel.
        LaunchedEffect(currentChannel.value, importedPlaybackSession) {
            val session = importedPlaybackSession
            if (session == null) {
                playerScreenPlayback(exoPlayer, currentChannel, radioNowPlaying, playbackError)
            } else {
                exoPlayer.setMediaItem(buildMediaItem(session.entry.channel.url))
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }
        }
        LaunchedEffect(focusedListIndex, channelListVisible, visibleChannels) { tvListScrollEffect(isTv, activity, tvListState) }
        LaunchedEffect(focusedCategoryIndex, channelListVisible) {
            if (channelListVisible && orderedCategories.isNotEmpty()) {
                // The index is clamped, because the category list can get shorter while the index
                // still points past its end.
                tvCategoryListState.animateScrollToItem(focusedCategoryIndex.coerceIn(0, orderedCategories.lastIndex))
            }
        }
        // The root box takes focus so that its preview key handler receives D-pad keys.
        LaunchedEffect(Unit) { rootFocusRequester.requestFocus() }

        val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        // onPreviewKeyEvent on the root sees every key before focused children do; handlePlayerKey
        // returns false for the keys they should handle.
        Box(
            Modifier.fillMaxSize().background(Color.Black)
                .onPreviewKeyEvent { handlePlayerKey(it, isTv) }
                .focusRequester(rootFocusRequester).focusable()
        ) {
            val session = importedPlaybackSession
            // An imported session has priority over every layout; a phone in landscape or in
            // forced fullscreen uses the side-list layout.
            when {
                session != null -> ImportedPlaybackScreen(isTv, session)
                isTv -> AndroidView(factory = PlayerViewFactory(exoPlayer, true), modifier = Modifier.fillMaxSize())
                isLandscape || isMobileFullscreen -> MobileLandscapeScreen(epgLookup)
                else -> MobilePortraitScreen(epgLookup, states, screenScope)
            }
            // The loading badge appears only while loading is active and the overlay is also
            // requested.
            PlayerInfoOverlay(isTv, currentChannel.value, epgLookup, radioNowPlaying.value, playbackError.value, syncStatusMessage.value, isPlaylistLoading.value && showPlaylistLoadingOverlay.value, playlistLoadingText.value)
            // The TV channel list is not drawn during imported playback, even when
            // channelListVisible is true.
            if (isTv && channelListVisible && session == null) TvChannelListOverlay(epgLookup, tvListState, tvCategoryListState)
            if (showImportedPlaylistHome) {
                BoxWithConstraints(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0B1220), Color(0xFF141C2C))))) {
                    // On the phone -1 is passed, so no card is drawn as focused.
                    ImportedPlaylistHomeScreenContent(
                        playlistName = activePlaylistName.value,
                        activity = activity,
                        focusedIndex = if (isTv) importedHomeFocusIndex else -1,
                        onOpenLiveTv = { openImportedLibrary(ImportedSection.LIVE) },
                        onOpenMovies = { openImportedLibrary(ImportedSection.MOVIES) },
                        onOpenSeries = { openImportedLibrary(ImportedSection.SERIES) },
                        onOpenSettings = AdvancedSettingsOpenAction(activity),
                    )
                }
            }
            // Drawn in this order, so the library covers the home screen and the settings dialog
            // covers everything else.
            if (showImportedMediaLibrary && session == null) ImportedMediaLibraryScreen(isTv)
            if (isImportedMediaLibraryLoading) LoadingBadge("Kütüphane hazırlanıyor...")
            if (showAdvancedSettingsDialog) SettingsDialog(isTv, states, screenScope, filePicker)
        }
    }

    /**
     * Bundles the screen's state objects so the settings dialog, file import and sync actions can
     * be called with a single parameter.
     */
    internal class PlayerStates(
        val isPlaylistLoading: MutableState<Boolean>,
        val showPlaylistLoadingOverlay: MutableState<Boolean>,
        val playlistLoadingText: MutableState<String>,
        val activePlaylistName: MutableState<String>,
        val categoriesLoaded: MutableState<Boolean>,
        val currentChannel: MutableState<Channel?>,
        val startupDebugInfo: MutableState<String>,
        val epgUrls: MutableState<List<String>>,
        val epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
        val savedProfiles: SnapshotStateList<PlaylistProfile>,
        val isSyncDispatchInFlight: MutableState<Boolean>,
        val isCloudSyncInProgress: MutableState<Boolean>,
        val syncStatusMessage: MutableState<String>,
        val playbackError: MutableState<String?>,
    )

    private fun handlePlayerKey(event: KeyEvent, isTv: Boolean): Boolean {
        /**
         * Only key-down events are handled; returning false lets the event reach the focused
         * child.
         */
        if (event.type != KeyEventType.KeyDown) return false
        val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        val isBack = event.key == Key.Back || event.key == Key.Escape
        /**
         * Branch order sets priority: the settings dialog, then imported playback, the library,
         * the imported home, the phone, and last the TV list in its closed and open states.
         */
        when {
            // Only Back is taken here; every other key goes to the dialog's own focused controls.
            showAdvancedSettingsDialog -> if (isBack) showAdvancedSettingsDialog = false else return false
            importedPlaybackSession != null -> if (isBack) importedPlaybackSession = null else return false
            // Back from the library returns to the imported home, not to live TV.
            showImportedMediaLibrary -> if (isBack) openImportedHomeScreen() else return false
            showImportedPlaylistHome -> when {
                !isTv -> return false
                // Left and Up both move back and Right and Down both move forward, clamped to the
                // four cards: from 3, Right stays at 3.
                event.key == Key.DirectionLeft || event.key == Key.DirectionUp -> importedHomeFocusIndex = (importedHomeFocusIndex - 1).coerceAtLeast(0)
                event.key == Key.DirectionRight || event.key == Key.DirectionDown -> importedHomeFocusIndex = (importedHomeFocusIndex + 1).coerceAtMost(3)
                // Index 3 opens settings; 0 to 2 are used directly as ImportedSection ordinals.
                isOk -> if (importedHomeFocusIndex == 3) AdvancedSettingsOpenAction(this)() else openImportedLibrary(ImportedSection.entries[importedHomeFocusIndex])
                else -> return false
            }
            // On the phone only Back in fullscreen is consumed, and it leaves fullscreen.
            !isTv -> if (isBack && isMobileFullscreen) toggleMobileFullscreen() else return false
            !channelListVisible -> when {
                isOk -> {
                    channelListVisible = true
                    tvFocusArea = TvFocusArea.CHANNELS
                    // The list opens on the playing channel; when a filter hides it, indexOfFirst
                    // gives -1 and focus falls back to 0.
                    focusedListIndex = visibleChannels.indexOfFirst { it.url == allChannels.getOrNull(currentChannelIndex)?.url }.coerceAtLeast(0)
                }
                // Up goes to the previous channel and Down to the next, both across allChannels,
                // and the name is shown for four seconds.
                event.key == Key.DirectionUp -> switchChannel(-1).also { showChannelNameTemporarily() }
                event.key == Key.DirectionDown -> switchChannel(1).also { showChannelNameTemporarily() }
                event.key == Key.Menu -> AdvancedSettingsOpenAction(this)()
                else -> return false
            }
            isBack -> HideChannelListAction(this)()
            event.key == Key.DirectionLeft -> tvFocusArea = TvFocusArea.CATEGORIES
            // Right is ignored when the filter leaves no channels, so focus never lands on an
            // empty pane.
            event.key == Key.DirectionRight -> if (visibleChannels.isNotEmpty()) tvFocusArea = TvFocusArea.CHANNELS
            event.key == Key.DirectionUp || event.key == Key.DirectionDown -> {
                val step = if (event.key == Key.DirectionUp) -1 else 1
                if (tvFocusArea == TvFocusArea.CATEGORIES) {
                    // With no categories, lastIndex is -1; coerceAtLeast(0) keeps the range at
                    // 0..0 so coerceIn does not throw.
                    focusedCategoryIndex = (focusedCategoryIndex + step).coerceIn(0, orderedCategories.lastIndex.coerceAtLeast(0))
                } else if (visibleChannels.isNotEmpty()) {
                    ListIndexSelectionHandler(this)((focusedListIndex + step).coerceIn(0, visibleChannels.lastIndex))
                }
            }
            // OK on a category applies it and keeps the list open; OK on a channel plays it,
            // closes the list and shows its name.
            isOk -> if (tvFocusArea == TvFocusArea.CATEGORIES) {
                orderedCategories.getOrNull(focusedCategoryIndex)?.let { CategorySelectionHandler(this)(it) }
            } else {
                ListIndexSelectionHandler(this)(focusedListIndex)
                channelListVisible = false
                showChannelNameTemporarily()
            }
            // Menu toggles the favourite of the focused channel.
            event.key == Key.Menu -> visibleChannels.getOrNull(focusedListIndex)?.let { FavoriteToggleAction(this, it)() }
            else -> return false
        }
        /**
         * Every branch that did not return false has consumed the key.
         */
        return true
    }

    internal fun channelEpgInfo(channel: Channel, lookup: (String) -> ChannelEpgInfo?): ChannelEpgInfo? =
        EpgKey.forChannel(channel).firstNotNullOfOrNull { key -> lookup(key)?.takeIf { it.current != null || it.next != null } }

    internal fun epgLine(info: ChannelEpgInfo?): String = listOfNotNull(
        info?.current?.let { "Şimdi: ${it.title}" },
        info?.next?.let { "Sonra: ${it.title}" }
    ).joinToString("   ")

    @Composable
    private fun PlayerInfoOverlay(
        isTv: Boolean,
        channel: Channel?,
        epgLookup: EpgInfoLookup,
        radioText: String?,
        error: String?,
        syncMessage: String,
        loading: Boolean,
        loadingText: String,
    ) {
        // Badges stack from the top in this order: loading, sync message, playback error, then the
        // channel name box.
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (loading) LoadingBadge(loadingText)
            if (syncMessage.isNotBlank()) InfoBadge(syncMessage, TvGold)
            if (!error.isNullOrBlank()) InfoBadge(error, Color(0xFFFF8A80))
            // The name box appears only on TV, in phone fullscreen, during imported playback and
            // on the imported home; the portrait layout shows the name in its own text.
            if (showChannelName && channelInfoText.isNotBlank() && (isTv || isMobileFullscreen || importedPlaybackSession != null || showImportedPlaylistHome)) {
                Column(Modifier.clip(TvCategoryShape).background(TvOverlayMid).padding(14.dp)) {
                    Text(channelInfoText, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // EPG is added only when the shown text is this channel's name, because
                    // channelInfoText may hold a status message or a title that belongs to an
                    // index change not yet applied to channel.
                    if (channel != null && channel.name == channelInfoText) {
                        val line = epgLine(channelEpgInfo(channel, epgLookup))
                        if (line.isNotBlank()) Text(line, color = TvTextSoft, fontSize = 14.sp)
                    }
                    if (!radioText.isNullOrBlank()) Text(radioText, color = TvAccentStrong, fontSize = 14.sp)
                }
            }
        }
    }

    @Composable
    private fun LoadingBadge(text: String) = InfoBadge(text, TvAccentStrong)

    @Composable
    private fun InfoBadge(text: String, color: Color) {
        Text(text, color = color, fontSize = 14.sp, modifier = Modifier.clip(TvCategoryShape).background(TvOverlayTop).padding(horizontal = 12.dp, vertical = 8.dp))
    }

    @Composable
    private fun ChannelLogo(channel: Channel, size: Int) {
        val logoUrl = channel.logo.orEmpty()
        // The initial value comes from the cache, and the producer restarts whenever the URL
        // changes.
        val bitmap by produceState(logoCache[logoUrl], logoUrl) {
            // containsKey is used rather than a null check, so a cached failure is not fetched
            // again; blank URLs are never fetched.
            if (logoUrl.isNotBlank() && !logoCache.containsKey(logoUrl)) {
                value = withContext(Dispatchers.IO) {
                    runCatching {
                        // A failed response or an undecodable body gives null, and any exception
                        // is turned into null by runCatching.
                        logoClient.newCall(Request.Builder().url(logoUrl).build()).execute().use { response ->
                            response.body?.takeIf { response.isSuccessful }?.byteStream()?.let(BitmapFactory::decodeStream)
                        }
                    }.getOrNull()
                }
                // Written after the IO block returns, so later compositions of the same URL take
                // the cached result.
                logoCache[logoUrl] = value
            }
        }
        Box(Modifier.size(size.dp).clip(TvCategoryShape).background(TvGlassStrong), contentAlignment = Alignment.Center) {
            val image = bitmap
            if (image != null) {
                Image(image.asImageBitmap(), contentDescription = channel.name, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            } else {
                // The fallback shows the first character of the name, uppercased with the Turkish
                // locale, so "i" becomes "İ".
                Text(MonogramFirstCharacter(channel.name).toString().uppercase(Locale.forLanguageTag("tr-TR")), color = TvAccentStrong, fontSize = (size / 2).sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    @Composable
    private fun TvChannelListOverlay(epgLookup: EpgInfoLookup, tvListState: LazyListState, categoryListState: LazyListState) {
        Row(
            Modifier.fillMaxHeight().fillMaxWidth(0.72f).clip(TvOverlayShape)
                .background(Brush.verticalGradient(listOf(TvOverlayTop, TvOverlayMid, TvOverlayBottom)))
                .border(1.dp, TvPanelStroke, TvOverlayShape).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            LazyColumn(state = categoryListState, modifier = Modifier.width(210.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                itemsIndexed(orderedCategories) { index, category ->
                    val focused = tvFocusArea == TvFocusArea.CATEGORIES && index == focusedCategoryIndex
                    val selected = category == selectedCategory
                    Text(
                        category,
                        color = if (focused) Color.White else if (selected) TvAccentStrong else TvTextMuted,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().clip(TvCategoryShape)
                            .background(if (focused) TvGlassFocused else if (selected) TvGlassStrong else TvGlass)
                            .border(if (focused) 2.dp else 0.dp, if (focused) TvAccent else Color.Transparent, TvCategoryShape)
                            .clickable { CategorySelectionHandler(this@MainActivity)(category) }
                            .padding(12.dp)
                    )
                }
            }
            // One local copy is shared by the key, the content type and the row content, so all of
            // them index the same list.
            val channels = visibleChannels
            LazyColumn(state = tvListState, modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Lazy lists need unique keys, and applyLoadedChannels removes channels whose
                // stable key repeats.
                items(channels.size, key = ItemKeyAt(ChannelStableKeyProvider(this@MainActivity), channels), contentType = ItemContentTypeAt(channels)) { index ->
                    val channel = channels[index]
                    val focused = tvFocusArea == TvFocusArea.CHANNELS && index == focusedListIndex
                    Row(
                        Modifier.fillMaxWidth().clip(TvRowShape).background(if (focused) TvGlassFocused else TvGlass)
                            .border(if (focused) 2.dp else 0.dp, if (focused) TvAccent else Color.Transparent, TvRowShape)
                            .clickable { ListIndexSelectionHandler(this@MainActivity)(index); channelListVisible = false }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        ChannelLogo(channel, 44)
                        Column(Modifier.weight(1f)) {
                            Text(channel.name, color = if (focused) Color.White else TvTextSoft, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            val line = epgLine(channelEpgInfo(channel, epgLookup))
                            if (line.isNotBlank()) Text(line, color = TvTextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Looked up by URL, so every copy of a favourite stream shows a filled
                        // star.
                        val favorite = channel.url in favoriteChannelUrls
                        Text(
                            if (favorite) "★" else "☆",
                            color = if (favorite) TvGold else TvTextMuted,
                            fontSize = 20.sp,
                            modifier = Modifier.clip(CircleShape).background(if (favorite) TvGoldSoft else Color.Transparent)
                                .clickable(onClick = FavoriteToggleAction(this@MainActivity, channel)).padding(6.dp)
                        )
                    }
                }
            }
        }
    }

    // ---- Phone ----

    private val selectChannel: (Channel) -> Unit get() = ImportedChannelSelectionHandler(this)

    /**
     * Bottom row of controls over the portrait video; the caller decides what each button does.
     */
    @Composable
    fun MobilePortraitVideoOverlay(
        isPlaying: Boolean,
        isMuted: Boolean,
        onMuteToggle: () -> Unit,
        onPlaybackToggle: () -> Unit,
        onFullscreenToggle: () -> Unit,
    ) {
        Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.BottomCenter) {
            Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                VodControlChip(label = if (isMuted) "Sesi Aç" else "Sessiz", compact = true, onClick = onMuteToggle)
                VodPrimaryControl(label = if (isPlaying) "Durdur" else "Oynat", compact = true, onClick = onPlaybackToggle)
                VodControlChip(label = "Tam Ekran", compact = true, onClick = onFullscreenToggle)
            }
        }
    }

    @Composable
    private fun MobileRoundButton(label: String, onClick: () -> Unit) {
        // A 44 dp circular button used for the menu icon in the top bar.
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(TvGlassStrong).border(1.dp, TvPanelStroke, CircleShape)
                .clickable(onClick = MobileRoundButtonClick(onClick)),
            contentAlignment = Alignment.Center
        ) { Text(label, color = Color.White, fontSize = 18.sp) }
    }

    @Composable
    private fun MobileTvLogoButton(onClick: () -> Unit) {
        Image(
            painterResource(R.drawable.splash_logo), contentDescription = "AkkurtTV",
            modifier = Modifier.size(100.dp, 40.dp).clickable(onClick = TvLogoClick(onClick))
        )
    }

    /**
     * A portrait channel row; the EPG info is passed in, so the card does no lookup itself.
     */
    @Composable
    private fun MobileScheduleStyleChannelCard(channel: Channel, epg: ChannelEpgInfo?, isCurrent: Boolean, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().clip(TvRowShape).background(if (isCurrent) TvGlassFocused else TvGlass)
                .border(1.dp, if (isCurrent) TvAccent else TvPanelStroke, TvRowShape)
                .clickable(onClick = ChannelCardClick(onClick)).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ChannelLogo(channel, 40)
            Column(Modifier.weight(1f)) {
                Text(channel.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val line = epgLine(epg)
                if (line.isNotBlank()) Text(line, color = TvTextMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Favourites are marked only, with no toggle in this card.
            if (channel.url in favoriteChannelUrls) Text("★", color = TvGold)
        }
    }

    @Composable
    private fun MobilePortraitScreen(epgLookup: EpgInfoLookup, states: PlayerStates, screenScope: CoroutineScope) {
        val activity = this
        val current = states.currentChannel.value
        Column(Modifier.fillMaxSize().background(TvOverlayTop).statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The logo opens the imported home only while an imported playlist is active;
                // otherwise it does nothing.
                MobileTvLogoButton(if (isImportedPlaylistActive()) ImportedHomeAction(activity) else NoOpAction)
                Spacer(Modifier.weight(1f))
                MobileRoundButton("☰") { showMobileBottomSheet = true }
            }
            MobilePortraitVideo(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            // Before any channel is set, the latest info text is shown instead.
            Text(
                current?.name ?: channelInfoText, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                current?.let { epgLine(channelEpgInfo(it, epgLookup)) }.orEmpty(), color = TvTextMuted, fontSize = 13.sp,
                modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The ImportedHomeCategory chip opens the imported home when an imported playlist
                // is active; every other chip filters the list.
                items(orderedCategories) { category ->
                    val selected = category == selectedCategory
                    Text(
                        category, color = if (selected) Color(0xFF0D1118) else TvTextSoft, fontSize = 14.sp,
                        modifier = Modifier.clip(CircleShape).background(if (selected) TvAccentStrong else TvGlass)
                            .clickable(onClick = if (category == ImportedHomeCategory && isImportedPlaylistActive()) ImportedHomeFromCategoryAction(activity) else ({ CategoryFilterHandler(activity)(category) }))
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    )
                }
            }
            val channels = visibleChannels
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(channels.size, key = ItemKeyAt(ChannelStableKeyProvider(activity), channels), contentType = ItemContentTypeAt(channels)) { index ->
                    val channel = channels[index]
                    // The current channel is matched by URL, so two copies of one stream are both
                    // highlighted.
                    MobileScheduleStyleChannelCard(channel, channelEpgInfo(channel, epgLookup), channel.url == current?.url, MobileCompactChannelSelect(selectChannel, channel))
                }
            }
        }
        // Drawn after the Column, so the sheet and its dimmed backdrop cover the whole portrait
        // screen; tapping the backdrop closes it.
        if (showMobileBottomSheet) {
            Box(Modifier.fillMaxSize().background(Color(0x88000000)).clickable(onClick = MobileBottomSheetCloseAction { showMobileBottomSheet = false }), contentAlignment = Alignment.BottomCenter) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)).background(TvOverlayMid).padding(20.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    MobileCircleAction("⚙", "Ayarlar", OpenSettingsAction { showMobileBottomSheet = false; showAdvancedSettingsDialog = true })
                    // The sheet closes before the sync starts.
                    MobileCircleAction("⟳", "Eşitle") { showMobileBottomSheet = false; playerSyncAction(screenScope, states)() }
                    MobileCircleAction("✕", "Kapat", MobileBottomSheetCloseAction { showMobileBottomSheet = false })
                }
            }
        }
    }

    @Composable
    private fun MobilePortraitVideo(modifier: Modifier) {
        val activity = this
        Box(modifier.background(Color.Black)) {
            AndroidView(factory = PlayerViewFactory(exoPlayer, false), modifier = Modifier.fillMaxSize())
            // A transparent layer above the PlayerView takes the taps, which
            // detectMobilePortraitTaps turns into control toggles.
            Box(Modifier.matchParentSize().testTag("mobileVideo").pointerInput(Unit) { detectMobilePortraitTaps(activity) })
            // Controls fade in and out with mobileControlsVisible.
            AnimatedVisibility(mobileControlsVisible, modifier = Modifier.matchParentSize()) {
                MobileVideoOverlayContent(activity, isPlayerPlaying, isPlayerMuted)
            }
        }
    }

    @Composable
    private fun MobileCircleAction(icon: String, label: String, onClick: () -> Unit) {
        // The whole column, icon and label together, is the touch target.
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = MobileCircleActionClick(onClick))) {
            Box(Modifier.size(52.dp).clip(CircleShape).background(TvAccent), contentAlignment = Alignment.Center) { Text(icon, color = Color.White, fontSize = 20.sp) }
            Text(label, color = TvTextSoft, fontSize = 13.sp)
        }
    }

    @Composable
    private fun MobileLandscapeScreen(epgLookup: EpgInfoLookup) {
        val activity = this
        Row(Modifier.fillMaxSize()) {
            val channels = visibleChannels
            LazyColumn(Modifier.width(240.dp).fillMaxHeight().background(TvOverlayTop), contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(channels.size, key = ItemKeyAt(ChannelStableKeyProvider(activity), channels), contentType = ItemContentTypeAt(channels)) { index ->
                    val channel = channels[index]
                    // The playing channel is found by URL in allChannels; tapping it again does
                    // nothing.
                    val isCurrent = channel.url == allChannels.getOrNull(currentChannelIndex)?.url
                    Row(
                        Modifier.fillMaxWidth().clip(TvRowShape).background(if (isCurrent) TvGlassFocused else TvGlass)
                            .clickable(onClick = if (isCurrent) MobileLandscapeChannelNoOp else MobileLandscapeChannelSelect(selectChannel, channel))
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        ChannelLogo(channel, 32)
                        Text(channel.name, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                AndroidView(factory = PlayerViewFactory(exoPlayer, false), modifier = Modifier.fillMaxSize())
                // Vertical drags over the right 30% of the video change screen brightness.
                Box(
                    Modifier.fillMaxHeight().fillMaxWidth(0.3f).align(Alignment.CenterEnd).testTag("brightnessArea").pointerInput(Unit) {
                        // These holders keep the drag's starting Y and starting brightness from
                        // onDragStart for every later onDrag call.
                        val startY = Ref.FloatRef()
                        val startPercent = Ref.FloatRef()
                        detectDragGestures(
                            onDragStart = SideGestureDragStart(startY, startPercent, activity),
                            onDrag = SideGestureDrag(startY, this, activity::setBrightnessPercent, startPercent)
                        )
                    }
                )
            }
        }
    }

    // ---- Settings ----

    private var pendingFileProfileName = ""

    /**
     * Builds the sync action from the bundled states; the settings dialog and the phone bottom
     * sheet both use it.
     */
    private fun playerSyncAction(screenScope: CoroutineScope, s: PlayerStates) = PlayerSyncLaunchAction(
        screenScope, this, s.savedProfiles, s.isSyncDispatchInFlight, s.isPlaylistLoading, s.isCloudSyncInProgress,
        s.playlistLoadingText, s.syncStatusMessage, s.showPlaylistLoadingOverlay, s.activePlaylistName, s.categoriesLoaded,
        s.currentChannel, s.startupDebugInfo, s.epgUrls, s.epgPrograms
    )

    internal suspend fun addPlaylistFile(uri: Uri, name: String, isTv: Boolean, s: PlayerStates) {
        val size = withContext(Dispatchers.IO) {
            // The size is the count that skip reports when skipping to the end; a read failure
            // gives -1, which passes the size check.
            runCatching { contentResolver.openInputStream(uri)?.use { input -> input.skip(Long.MAX_VALUE) } }.getOrNull() ?: -1L
        }
        // A 25 MB file, for example, is refused with an error before any upload.
        if (size > MaxCloudPlaylistSizeBytes) {
            s.playbackError.value = "Dosya çok büyük (en fazla 20 MB)."
            return
        }
        // An empty name falls back to the file name from the URI, and then to "Dosya".
        val profileName = name.trim().ifBlank { uri.lastPathSegment?.substringAfterLast('/') ?: "Dosya" }
        // URL-safe Base64 without padding keeps / and = out of the object name, and the timestamp
        // prefix keeps repeated uploads of the same name apart.
        val fileRef = storage.reference.child("playlists/${System.currentTimeMillis()}-${encodeCacheField(profileName)}.m3u")
        val upload = withContext(Dispatchers.IO) { uploadPlaylistFileToCloud(fileRef, uri) }
        // A failed upload only sets a sync message; the import still goes on.
        upload.exceptionOrNull()?.let { s.syncStatusMessage.value = "Liste TV ile eslenemedi: ${describeCloudSyncFailure(it)}" }
        val profile = PlaylistProfile(profileName, "file", upload.getOrElse { uri.toString() })
        savePlaylistProfile(profile)
        saveActivePlaylist(profile)
        // The screen's list is refilled from preferences, because savePlaylistProfile wrote only
        // to storage.
        s.savedProfiles.clear()
        s.savedProfiles.addAll(loadSavedProfiles())
        syncProfileAfterSave(
            profile, s.savedProfiles, s.isPlaylistLoading, s.showPlaylistLoadingOverlay, s.playlistLoadingText,
            s.activePlaylistName, s.categoriesLoaded, s.currentChannel, s.startupDebugInfo, s.epgUrls, s.epgPrograms, s.syncStatusMessage
        )
        channelInfoText = if (isTv) "${profile.name} yuklendi" else "${profile.name} kaydedildi, TV'de de eslenecek"
        showChannelNameTemporarily()
    }

    @Composable
    private fun CardButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
        // Each button has its own scope for the press effect that CardButtonClick runs.
        val buttonScope = rememberCoroutineScope()
        val pressed = remember { mutableStateOf(false) }
        val focused = remember { mutableStateOf(false) }
        Text(
            label, color = if (focused.value) Color.White else TvTextSoft, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = modifier.clip(TvCategoryShape).background(if (pressed.value) TvAccent else if (focused.value) TvGlassFocused else TvGlass)
                .border(if (focused.value) 2.dp else 1.dp, if (focused.value) TvAccent else TvPanelStroke, TvCategoryShape)
                .onFocusChanged(CardButtonFocusListener(focused))
                .clickable(onClick = CardButtonClick(buttonScope, onClick, pressed)).padding(horizontal = 16.dp, vertical = 12.dp)
        )
    }

    @Composable
    private fun SettingsInputField(value: MutableState<String>, placeholder: String, tag: String) {
        // A single-line field whose text lives in the caller's state, so its value survives page
        // changes inside the dialog.
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            cursorBrush = SolidColor(TvAccentStrong),
            modifier = Modifier.fillMaxWidth().testTag(tag).clip(TvCategoryShape).background(TvGlassStrong).padding(14.dp),
            decorationBox = { innerField -> SettingsInputFieldContent(value.value, placeholder).invoke(innerField) }
        )
    }

    @Composable
    private fun SettingsDialog(
        isTv: Boolean,
        s: PlayerStates,
        screenScope: CoroutineScope,
        filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    ) {
        val activity = this
        // The page resets to HOME every time the dialog is opened again.
        var page by remember { mutableStateOf(SettingsPage.HOME) }
        // These fields are shared by the pages: the Xtream page reuses url as the server and name
        // as the user name, so text typed on one page shows up on the other.
        val name = remember { mutableStateOf("") }
        val url = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        // On TV the D-pad needs a focused control to start from.
        val closeFocus = remember { FocusRequester() }
        // The close button takes focus again after every page change on TV.
        LaunchedEffect(page) { if (isTv) closeFocus.requestFocus() }
        // The click on the scrim does nothing but stops taps from reaching the player underneath.
        Box(Modifier.fillMaxSize().background(Color(0xCC05080D)).clickable(onClick = NoOpAction), contentAlignment = Alignment.Center) {
            Column(
                Modifier.fillMaxWidth(if (isTv) 0.6f else 0.94f).fillMaxHeight(0.9f).clip(TvRowShape).background(TvOverlayMid)
                    .border(1.dp, TvPanelStroke, TvRowShape).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Ayarlar", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (page != SettingsPage.HOME) CardButton("Geri") { page = SettingsPage.HOME }
                    Spacer(Modifier.width(8.dp))
                    CardButton("Kapat", Modifier.focusRequester(closeFocus)) { showAdvancedSettingsDialog = false }
                }
                when (page) {
                    SettingsPage.HOME -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CardButton("M3U URL", Modifier.weight(1f)) { page = SettingsPage.M3U }
                            CardButton("Xtream", Modifier.weight(1f)) { page = SettingsPage.XTREAM }
                            CardButton("Dosya", Modifier.weight(1f)) { page = SettingsPage.FILE }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CardButton("Kategoriler", Modifier.weight(1f)) { page = SettingsPage.CATEGORIES }
                            CardButton("TV ile eşitle", Modifier.weight(1f), playerSyncAction(screenScope, s))
                        }
                        Text("Kayıtlı listeler", color = TvTextMuted, fontSize = 14.sp)
                        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // A sorted copy is made on every recomposition, and the snapshot list
                            // itself is left as it is.
                            items(s.savedProfiles.sortedWith(ProfileNameOrder)) { profile ->
                                val focused = remember { mutableStateOf(false) }
                                // The active mark compares names, so two profiles with the same
                                // name are both marked.
                                val active = profile.name == s.activePlaylistName.value
                                Text(
                                    (if (active) "▶ " else "") + profile.name, color = if (focused.value) Color.White else TvTextSoft, fontSize = 15.sp,
                                    modifier = Modifier.fillMaxWidth().clip(TvCategoryShape).background(if (focused.value) TvGlassFocused else TvGlass)
                                        .onFocusChanged(SavedProfileRowFocusListener(focused))
                                        .clickable(onClick = SavedProfileRowClick {
                                            screenScope.launch {
                                                // Loads the chosen profile in the screen scope, so
                                                // the load continues after the dialog closes.
                                                playerScreenReloadProfile(activity, profile, s.savedProfiles, s.isPlaylistLoading, s.showPlaylistLoadingOverlay, s.playlistLoadingText, s.activePlaylistName, s.categoriesLoaded, s.currentChannel, s.startupDebugInfo, s.epgUrls, s.epgPrograms, s.syncStatusMessage)
                                            }
                                        }).padding(12.dp)
                                )
                            }
                        }
                    }
                    SettingsPage.M3U -> {
                        SettingsInputField(name, "Liste adı", "m3uName")
                        SettingsInputField(url, "M3U URL", "m3uUrl")
                        CardButton("Kaydet ve yükle") {
                            // Saving, loading and syncing are all left to AddM3uUrlPlaylistAction,
                            // which receives the raw field values.
                            AddM3uUrlPlaylistAction(screenScope, activity, s.savedProfiles, isTv, s.playbackError, s.isPlaylistLoading, s.showPlaylistLoadingOverlay, s.playlistLoadingText, s.activePlaylistName, s.categoriesLoaded, s.currentChannel, s.startupDebugInfo, s.epgUrls, s.epgPrograms, s.isCloudSyncInProgress, s.syncStatusMessage)(name.value, url.value)
                        }
                    }
                    SettingsPage.XTREAM -> {
                        SettingsInputField(url, "Sunucu (http://...)", "xtreamServer")
                        SettingsInputField(name, "Kullanıcı adı", "xtreamUser")
                        SettingsInputField(password, "Şifre", "xtreamPassword")
                        CardButton("Kaydet ve yükle") {
                            // The name is "Xtream" plus the trimmed user name; the playlist URL is
                            // built from the raw field values, while the stored server, user and
                            // password are trimmed.
                            val profile = PlaylistProfile(
                                "Xtream ${name.value.trim()}", "xtream",
                                ChannelRepository.buildXtreamPlaylistUrl(url.value, name.value, password.value),
                                url.value.trim(), name.value.trim(), password.value.trim()
                            )
                            // Saved and listed before the reload starts, so the profile exists
                            // even when loading fails.
                            savePlaylistProfile(profile)
                            s.savedProfiles.clear()
                            s.savedProfiles.addAll(loadSavedProfiles())
                            screenScope.launch {
                                reloadAndSyncPlaylist(activity, profile, s.isPlaylistLoading, s.showPlaylistLoadingOverlay, s.playlistLoadingText, s.activePlaylistName, s.categoriesLoaded, s.currentChannel, s.startupDebugInfo, s.epgUrls, s.epgPrograms, s.syncStatusMessage)
                            }
                        }
                    }
                    SettingsPage.FILE -> {
                        SettingsInputField(name, "Liste adı", "fileName")
                        CardButton("Dosya seç") {
                            // The name is stashed in an activity field because the picker result
                            // arrives later, in PlayerScreen's callback.
                            pendingFileProfileName = name.value
                            OpenPlaylistFilePicker(filePicker)()
                        }
                    }
                    SettingsPage.CATEGORIES -> {
                        // Built from allChannels rather than orderedCategories, so hidden
                        // categories stay listed and can be shown again.
                        val categories = allChannels.map { it.category }.filter { it.isNotBlank() }.distinct().sortedWith(SettingsCategoryComparator())
                        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(categories) { category ->
                                val focused = remember { mutableStateOf(false) }
                                val hidden = category in hiddenCategories
                                Text(
                                    (if (hidden) "☐ " else "☑ ") + category, color = if (hidden) TvTextMuted else Color.White, fontSize = 15.sp,
                                    modifier = Modifier.fillMaxWidth().clip(TvCategoryShape).background(if (focused.value) TvGlassFocused else TvGlass)
                                        .onFocusChanged(CategoryRowFocusListener(focused))
                                        .clickable(onClick = CategoryRowToggle { toggleHiddenCategory(category) }).padding(12.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- Imported home, library and VOD ----

    @Composable
    fun ImportedHomeCard(
        title: String,
        subtitle: String,
        brush: Brush,
        glow: Color,
        section: ImportedSection,
        selected: Boolean,
        modifier: Modifier = Modifier,
        compact: Boolean = false,
        onClick: () -> Unit,
    ) {
        // Selection is drawn as a thicker white border; unselected cards use their glow color.
        Column(
            modifier.clip(TvRowShape).background(brush)
                .border(if (selected) 3.dp else 1.dp, if (selected) Color.White else glow, TvRowShape)
                .clickable(onClick = onClick).padding(if (compact) 16.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, color = Color.White, fontSize = if (compact) 20.sp else 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(subtitle, color = Color(0xE6FFFFFF), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // An ellipsis marks the selected movie or series card while its library is being
            // built.
            if (selected && section != ImportedSection.LIVE && isImportedMediaLibraryLoading) Text("…", color = Color.White)
        }
    }

    @Composable
    fun MediaBackButton(compact: Boolean, onClick: () -> Unit) {
        // Wraps the click in MediaBackButtonClick before handing it to the chip.
        VodControlChip(label = "‹ Geri", compact = compact, onClick = MediaBackButtonClick(onClick))
    }

    @Composable
    fun VodControlChip(label: String, compact: Boolean, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
        // A disabled chip is dimmed and ignores clicks.
        Text(
            label, color = if (enabled) Color.White else Color(0x66FFFFFF), fontSize = if (compact) 13.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = modifier.clip(CircleShape).background(if (enabled) TvGlassStrong else TvGlass)
                .border(1.dp, TvPanelStroke, CircleShape)
                .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 10.dp)
        )
    }

    @Composable
    fun VodPrimaryControl(label: String, compact: Boolean, onClick: () -> Unit) {
        // The filled main button, used for play and pause.
        Text(
            label, color = Color(0xFF0D1118), fontSize = if (compact) 15.sp else 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(CircleShape).background(TvAccentStrong).clickable(onClick = onClick)
                .padding(horizontal = 22.dp, vertical = if (compact) 10.dp else 12.dp)
        )
    }

    @Composable
    fun ThinSeekSlider(
        value: Float,
        onValueChange: (Float) -> Unit,
        onValueChangeFinished: () -> Unit,
        valueRange: ClosedFloatingPointRange<Float>,
        enabled: Boolean,
        modifier: Modifier = Modifier,
    ) {
        // A zero or negative range is treated as a span of 1, which avoids dividing by zero.
        val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
        // Example: 30,000 in the range 0..120,000 gives 0.25; values outside the range are clamped
        // to the ends of the bar.
        val fraction = ((value - valueRange.start) / span).coerceIn(0f, 1f)
        // Taps and drags are separate pointer handlers, and both restart when enabled or the range
        // changes.
        Box(
            modifier.fillMaxWidth().height(24.dp).testTag("seekSlider")
                .pointerInput(enabled, valueRange) { thinSeekSliderTap(enabled, onValueChange, onValueChangeFinished, valueRange) }
                .pointerInput(enabled, valueRange) { thinSeekSliderDrag(enabled, onValueChangeFinished, onValueChange, valueRange) },
            contentAlignment = Alignment.CenterStart
        ) {
            Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(Color(0x55FFFFFF)))
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).clip(CircleShape).background(if (enabled) TvAccent else TvTextMuted))
        }
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Composable
    private fun ImportedMediaLibraryScreen(isTv: Boolean) {
        val activity = this
        // Tab and open group reset whenever a new set of tabs arrives.
        var tabIndex by remember(importedMediaTabs) { mutableStateOf(0) }
        var openGroup by remember(importedMediaTabs) { mutableStateOf<ImportedMediaGroup?>(null) }
        val tab = importedMediaTabs.getOrNull(tabIndex)
        // On TV the D-pad needs a focused control to start from: focus enters the screen at its top left.
        val focusManager = LocalFocusManager.current
        // Runs again each time a group opens or closes, because the focusable controls change.
        LaunchedEffect(openGroup) { if (isTv) focusManager.moveFocus(FocusDirection.Enter) }
        Column(Modifier.fillMaxSize().background(Color(0xFF0B1220)).statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Back closes the open group first; from the tab view it returns to the imported
                // home.
                MediaBackButton(compact = !isTv, onClick = openGroup?.let { { openGroup = null } } ?: ImportedHomeAction(activity))
                Text(
                    openGroup?.title ?: if (importedMediaSection == ImportedSection.SERIES) "DİZİLER" else "FİLMLER",
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            val group = openGroup
            if (group == null) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    itemsIndexed(importedMediaTabs) { index, item ->
                        VodControlChip(label = "${item.title} (${item.groups.size})", compact = true, modifier = Modifier.border(if (index == tabIndex) 2.dp else 0.dp, if (index == tabIndex) TvAccent else Color.Transparent, CircleShape)) { tabIndex = index }
                    }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(tab?.groups.orEmpty()) { item ->
                        CardButton(if (item.entries.size > 1) "${item.title} (${item.entries.size})" else item.title, Modifier.fillMaxWidth()) {
                            // A series opens its episode list; a movie plays its first entry at
                            // once, and the group's entries become the list the episode buttons
                            // step through.
                            if (importedMediaSection == ImportedSection.SERIES) openGroup = item else playImportedEntry(importedMediaSection, item.entries.first(), item.entries)
                        }
                    }
                }
            } else {
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(group.entries) { entry ->
                        CardButton(entry.displayTitle, Modifier.fillMaxWidth()) { playImportedEntry(importedMediaSection, entry, group.entries) }
                    }
                }
            }
        }
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Composable
    private fun ImportedPlaybackScreen(isTv: Boolean, session: ImportedPlaybackSession) {
        val activity = this
        var controlsVisible by remember { mutableStateOf(true) }
        var positionMs by remember { mutableStateOf(0L) }
        var durationMs by remember { mutableStateOf(0L) }
        val sliderPosition = remember { mutableStateOf<Float?>(null) }
        // Polls the player every 500 ms while this session is shown, and restarts for each new
        // session.
        LaunchedEffect(session) {
            while (true) {
                positionMs = exoPlayer.currentPosition
                // An unknown duration is negative in ExoPlayer and is stored as 0, which turns off
                // seeking.
                durationMs = exoPlayer.duration.coerceAtLeast(0L)
                delay(500)
            }
        }
        val focusManager = LocalFocusManager.current
        LaunchedEffect(Unit) { if (isTv) focusManager.moveFocus(FocusDirection.Enter) }
        // The lookup uses data-class equality. A missing entry gives -1, so previous is null and
        // next is the first episode.
        val episodeIndex = session.episodes.indexOf(session.entry)
        val previous = session.episodes.getOrNull(episodeIndex - 1)
        val next = session.episodes.getOrNull(episodeIndex + 1)
        // Any tap on the playback screen shows or hides the controls.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { controlsVisible = !controlsVisible } }) {
            AndroidView(factory = { PlayerView(it) }, update = PlayerViewConfigurer(exoPlayer), modifier = Modifier.fillMaxSize())
            AnimatedVisibility(controlsVisible, modifier = Modifier.fillMaxSize()) {
                val controls = ImportedPlaybackControls(
                    isTv = isTv,
                    session = session,
                    activity = activity,
                    sliderValue = sliderPosition.value ?: positionMs.toFloat(),
                    durationMs = durationMs,
                    sliderPosition = sliderPosition,
                    onSeekTo = { exoPlayer.seekTo(it) },
                    canSeek = durationMs > 0L,
                    isMuted = isPlayerMuted,
                    onBack = { importedPlaybackSession = null },
                    title = session.entry.displayTitle,
                    subtitle = session.entry.channel.category,
                    onSeekBack = { exoPlayer.seekTo((exoPlayer.currentPosition - 15_000L).coerceAtLeast(0L)) },
                    isPlaying = isPlayerPlaying,
                    onTogglePlayback = TogglePlaybackAction(activity),
                    onSeekForward = { exoPlayer.seekTo(exoPlayer.currentPosition + 15_000L) },
                    hasPreviousEpisode = previous != null,
                    onPreviousEpisode = { previous?.let { playImportedEntry(session.section, it, session.episodes) } },
                    hasNextEpisode = next != null,
                    onNextEpisode = { next?.let { playImportedEntry(session.section, it, session.episodes) } },
                )
                // The controls are drawn with the player's current position, or with the slider
                // value while it is being dragged.
                with(controls) { Content() }
            }
        }
    }
}

/**
 * Base64-encodes a string's UTF-8 bytes with the given encoder.
 */
internal fun encodePart(encoder: Base64.Encoder, part: String): String =
    encoder.encodeToString(part.toByteArray(Charsets.UTF_8))

/**
 * Loads a profile into the screen: marks loading, fetches the bundle, falls back to the cache when
 * no channels arrive, applies the channels and resets playback to the first one. EPG data is
 * loaded last.
 */
internal suspend fun reloadPlaylist(
    activity: MainActivity,
    isPlaylistLoading: MutableState<Boolean>,
    showPlaylistLoadingOverlay: MutableState<Boolean>,
    playlistLoadingText: MutableState<String>,
    activePlaylistName: MutableState<String>,
    categoriesLoaded: MutableState<Boolean>,
    currentChannel: MutableState<Channel?>,
    startupDebugInfo: MutableState<String>,
    epgUrls: MutableState<List<String>>,
    epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
    profile: PlaylistProfile = activity.loadActivePlaylist(),
    persistSelection: Boolean = false,
) {
    isPlaylistLoading.value = true
    showPlaylistLoadingOverlay.value = true
    // A blank profile name is shown as "Liste".
    playlistLoadingText.value = "${profile.name.ifBlank { "Liste" }} yükleniyor..."
    // Saving before loading means that the profile stays selected even when its load fails.
    if (persistSelection) activity.saveActivePlaylist(profile)
    var bundle = activity.loadPlaylistBundle(profile)
    var fromCache = false
    if (bundle.result.channels.isNotEmpty()) {
        // A fresh load replaces the cache, including the inline copy in preferences.
        bundle.rawText?.let { activity.writePlaylistCache(profile, it) }
    } else {
        // The cache is consulted only when the source gave no channels, and a cache with no
        // channels is ignored as well.
        val cachedText = withContext(Dispatchers.IO) { activity.loadCachedPlaylistText(profile) }
        loadCachedPlaylistData(cachedText)?.takeIf { it.channels.isNotEmpty() }?.let { cached ->
            bundle = MainActivity.PlaylistLoadBundle(ChannelRepository.PlaylistResult(cached.channels, cached.metadata.epgUrls), cachedText)
            fromCache = true
        }
    }
    val channels = bundle.result.channels
    activity.applyLoadedChannels(channels)
    // Library tabs built from the old channel list are discarded.
    activity.importedMediaTabsCache.clear()
    activePlaylistName.value = profile.name
    categoriesLoaded.value = true
    // EPG URLs are trimmed and blank ones dropped before they are stored.
    epgUrls.value = bundle.result.epgUrls.map(EpgUrlTrimmer).filter(NonBlankEpgUrlFilter)
    // Every load restarts at the first channel, so an index from the previous list is never
    // reused.
    activity.currentChannelIndex = 0
    currentChannel.value = channels.firstOrNull()
    // Example: an m3u profile with 120 channels read from the cache shows "m3u: 120 kanal
    // (önbellek)".
    startupDebugInfo.value = "${profile.type}: ${channels.size} kanal" + if (fromCache) " (önbellek)" else ""
    if (channels.isEmpty()) {
        activity.channelInfoText = "Liste yüklenemedi"
        activity.showChannelNameTemporarily()
    }
    // The imported home opens on its own only for a non-default playlist that loaded channels and
    // has media.
    activity.showImportedPlaylistHome = channels.isNotEmpty() && activity.isImportedPlaylistActive()
    // Loading ends before the EPG request, so a slow EPG source does not keep the overlay on
    // screen.
    isPlaylistLoading.value = false
    showPlaylistLoadingOverlay.value = false
    if (channels.isNotEmpty()) {
        // Any EPG failure leaves an empty programme map, so channels show no EPG lines.
        epgPrograms.value = runCatching { EpgRepository().withUrls(epgUrls.value).loadCurrentPrograms(channels) }.getOrDefault(emptyMap())
    }
}

/**
 * Pulls the cloud state, refreshes the saved profiles and reloads the playlist the sync resolved.
 * The in-flight flag turns a second call during a running one into an immediate return.
 */
internal suspend fun syncPlaylistStateAndReload(
    activity: MainActivity,
    savedProfiles: SnapshotStateList<PlaylistProfile>,
    isSyncDispatchInFlight: MutableState<Boolean>,
    isPlaylistLoading: MutableState<Boolean>,
    isCloudSyncInProgress: MutableState<Boolean>,
    playlistLoadingText: MutableState<String>,
    syncStatusMessage: MutableState<String>,
    showPlaylistLoadingOverlay: MutableState<Boolean>,
    activePlaylistName: MutableState<String>,
    categoriesLoaded: MutableState<Boolean>,
    currentChannel: MutableState<Channel?>,
    startupDebugInfo: MutableState<String>,
    epgUrls: MutableState<List<String>>,
    epgPrograms: MutableState<Map<String, ChannelEpgInfo>>,
    allowRemoteActiveOverride: Boolean = false,
) {
    if (isSyncDispatchInFlight.value) return
    isSyncDispatchInFlight.value = true
    isCloudSyncInProgress.value = true
    playlistLoadingText.value = "TV ile senkronlaniyor..."
    // allowRemoteActiveOverride is passed through unchanged to syncFromCloud.
    val result = activity.syncFromCloud(allowRemoteActiveOverride)
    isCloudSyncInProgress.value = false
    // On success the local profile list is refreshed first, so the settings list shows cloud
    // profiles even when nothing needs a reload.
    result.onSuccess { resolved ->
        savedProfiles.clear()
        savedProfiles.addAll(activity.loadSavedProfiles())
        syncStatusMessage.value = ""
        // A null result means the active playlist stays as it is, so no reload happens.
        if (resolved != null) {
            reloadPlaylist(activity, isPlaylistLoading, showPlaylistLoadingOverlay, playlistLoadingText, activePlaylistName, categoriesLoaded, currentChannel, startupDebugInfo, epgUrls, epgPrograms, resolved)
        }
    }.onFailure { error ->
        syncStatusMessage.value = "Liste TV ile eslenemedi: " + activity.describeCloudSyncFailure(error)
    }
    // Cleared after both success and failure, so the next sync is allowed.
    isSyncDispatchInFlight.value = false
}
