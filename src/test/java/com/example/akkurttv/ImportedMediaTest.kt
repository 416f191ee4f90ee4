/*
 * Tests how an imported M3U playlist is split into live, movie and series sections, shown on a
 * home screen and in libraries of grouped entries, and played with episode controls. Most tests
 * serve a generated playlist from the mock server, bootstrap it as the active list and drive the
 * Compose UI by clicks or D-pad keys. The last test calls the section and tab builders directly on
 * a created activity. The generated entries use /movie/ and /series/ paths and S/E episode names,
 * and the assertions check which section, group and position each one lands in.
 */
package com.example.akkurttv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ImportedMediaTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    /**
     * Episodes are added out of order (S01 E02, S02 E01, S01 E01), so the tests can check that the
     * library sorts them by season and then episode.
     */
    private fun playlist(server: MockWebServer, withSeries: Boolean) = buildString {
        appendLine("#EXTM3U")
        fun add(group: String, name: String, path: String) = appendLine("#EXTINF:-1 group-title=\"$group\",$name\n${server.url(path)}")
        add("Haber", "Haber TV", "/haber.m3u8")
        add("Film Aksiyon", "Kara Kutu", "/movie/u/p/1.mp4")
        add("Film Aksiyon", "Ateş Hattı", "/movie/u/p/2.mp4")
        add("Film Dram", "Ayna", "/movie/u/p/3.mp4")
        if (withSeries) {
            add("Yerli", "Vadi S01 E02", "/series/u/p/12.mp4")
            add("Yerli", "Vadi S02 E01", "/series/u/p/21.mp4")
            add("Yerli", "Vadi S01 E01", "/series/u/p/11.mp4")
            add("Dizi Yabancı", "Kıyı S01 E01", "/series/u/p/31.mp4")
        }
    }

    /**
     * Each call starts its own server; withSeries = false leaves one live channel and three
     * movies, with no series at all.
     */
    private fun startImported(withSeries: Boolean = true): MainActivity {
        val server = serve { mapOf("/list.m3u" to playlist(it, withSeries)) }
        completeBootstrap(server.url("/list.m3u").toString())
        return compose.startApp()
    }

    /**
     * Path of the player's current item, or null when nothing is loaded; tests compare it with a
     * served path to tell which entry is playing.
     */
    private fun playing(activity: MainActivity) = activity.exoPlayer.currentMediaItem?.localConfiguration?.uri?.path

    /**
     * Flattens the library into tab titles with their group titles, so a whole layout can be
     * compared in one assertEquals.
     */
    private fun tabs(activity: MainActivity) = activity.importedMediaTabs.map { tab -> tab.title to tab.groups.map { it.title } }

    @Test
    fun homeShowsTheSectionsWithTheirLargestCategory() {
        val activity = startImported()
        assertTrue(activity.showImportedPlaylistHome)
        compose.onNodeWithText("Test").assertExists()
        // Each home card names the section's largest group with its count: Film Aksiyon's 2 movies
        // beat Film Dram's 1, and Yerli's 3 episodes beat Dizi Yabancı's 1.
        compose.onNodeWithText("Haber • 1 kanal").assertExists()
        compose.onNodeWithText("Film Aksiyon • 2 içerik").assertExists()
        compose.onNodeWithText("Yerli • 3 içerik").assertExists()
        compose.onNodeWithText("CANLI TV").performClick()
        assertFalse(activity.showImportedPlaylistHome)
        compose.onNodeWithText("Ana Sayfa").performClick()
        assertTrue(activity.showImportedPlaylistHome)
    }

    @Test
    fun librariesListTheirGroupsInOrder() {
        val activity = startImported()
        compose.onNodeWithText("FİLMLER").performClick()
        compose.stepUntil { activity.showImportedMediaLibrary }
        // Movies form one group per title, and "Tümü" lists all three of them ahead of one tab per
        // category.
        assertEquals(
            listOf("Tümü" to listOf("Ateş Hattı", "Ayna", "Kara Kutu"), "Film Aksiyon" to listOf("Ateş Hattı", "Kara Kutu"), "Film Dram" to listOf("Ayna")),
            tabs(activity)
        )
        compose.onNodeWithText("Ayna").performClick()
        compose.stepUntil { playing(activity) == "/movie/u/p/3.mp4" }
        // The first back leaves playback and the second leaves the library, which lands on the
        // home screen.
        compose.onNodeWithText("‹ Geri").performClick()
        compose.onNodeWithText("‹ Geri").performClick()
        assertTrue(activity.showImportedPlaylistHome)

        compose.onNodeWithText("DİZİLER").performClick()
        compose.stepUntil { activity.showImportedMediaLibrary }
        // Series collapse into one group per show, so the four episodes become Vadi and Kıyı.
        assertEquals(listOf("Tümü" to listOf("Vadi", "Kıyı"), "Yerli" to listOf("Vadi"), "Dizi Yabancı" to listOf("Kıyı")), tabs(activity))
        // The three Vadi episodes come out by season and then episode, whatever their order in the
        // playlist.
        assertEquals(listOf("Vadi S01 E01", "Vadi S01 E02", "Vadi S02 E01"), activity.importedMediaTabs[0].groups[0].entries.map { it.displayTitle })
    }

    @Test
    fun episodePlaysWithItsControlsAndMovesAlongTheSeason() {
        val activity = startImported()
        compose.onNodeWithText("DİZİLER").performClick()
        compose.stepUntil { activity.showImportedMediaLibrary }
        // A show's group button carries its episode count in parentheses.
        compose.onNodeWithText("Vadi (3)").performClick()
        compose.onNodeWithText("Vadi S01 E01").performClick()
        compose.stepUntil { playing(activity) == "/series/u/p/11.mp4" }
        // The previous-episode button is shown even on the first episode of the show.
        compose.onNodeWithText("Önceki Bölüm").assertExists()

        compose.onNodeWithText("Sonraki Bölüm").performClick()
        compose.stepUntil { playing(activity) == "/series/u/p/12.mp4" }
        compose.onNodeWithText("Sonraki Bölüm").performClick()
        // Next from S01 E02 crosses into season 2, so stepping runs over the whole show in sorted
        // order.
        compose.stepUntil { playing(activity) == "/series/u/p/21.mp4" }
        compose.onNodeWithText("Önceki Bölüm").performClick()
        compose.stepUntil { playing(activity) == "/series/u/p/12.mp4" }
        assertEquals("Vadi S01 E02", activity.importedPlaybackSession?.entry?.displayTitle)

        // The label follows isPlayerPlaying, so the test clicks whichever one is shown and expects
        // playWhenReady to be false afterwards.
        compose.onNodeWithText(if (activity.isPlayerPlaying) "Durdur" else "Oynat").performClick()
        assertFalse(activity.exoPlayer.playWhenReady)
        // Each seek button moves 15 seconds: forward from 0 to 15000 ms, then back to 0.
        compose.onNodeWithText("15 »").performClick()
        assertEquals(15_000L, activity.exoPlayer.currentPosition)
        compose.onNodeWithText("« 15").performClick()
        assertEquals(0L, activity.exoPlayer.currentPosition)
        // Back from playback clears the session and returns to the show's group list, where "Vadi
        // (3)" is shown again.
        compose.onNodeWithText("‹ Geri").performClick()
        assertNull(activity.importedPlaybackSession)
        compose.onNodeWithText("Vadi (3)").assertExists()
    }

    @Test
    @Config(qualifiers = "television")
    fun dpadOpensALibraryAndPlaysAnEntryOnTv() {
        val activity = startImported()
        // Right then center opens a library; the path played next is /movie/u/p/2.mp4, which shows
        // it was the movie library.
        compose.press(activity, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        compose.stepUntil { activity.showImportedMediaLibrary }
        compose.waitForIdle()
        compose.press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        compose.stepUntil { playing(activity) == "/movie/u/p/2.mp4" }
        // On TV, center during playback ends the session, and a back press after that returns from
        // the library to the home screen.
        compose.press(activity, KEYCODE_DPAD_CENTER)
        assertNull(activity.importedPlaybackSession)
        compose.press(activity, KEYCODE_BACK)
        assertTrue(activity.showImportedPlaylistHome)
    }

    @Test
    fun aPlaylistWithoutSeriesShowsTheEmptyMessageAndStaysHome() {
        val activity = startImported(withSeries = false)
        // With no series, the series card shows a placeholder, and opening it reports the empty
        // section instead of opening a library.
        compose.onNodeWithText("Dizi kategorisi bulunursa burada görünür").assertExists()
        compose.onNodeWithText("DİZİLER").performClick()
        // The empty result is only known once loading ends, so the test waits for the loading flag
        // before checking.
        compose.stepUntil { !activity.isImportedMediaLibraryLoading }
        assertEquals("Bu listede dizi bulunamadı", activity.channelInfoText)
        assertTrue(compose.onAllNodes(hasText("Bu listede dizi bulunamadı")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(activity.showImportedPlaylistHome)
        assertFalse(activity.showImportedMediaLibrary)
    }

    @Test
    fun entriesAreSortedIntoSectionsGroupsAndEpisodes() {
        val activity = launchApp(setup = false)
        fun channel(name: String, url: String, category: String) = Channel(name = name, url = url, category = category)
        val channels = listOf(
            channel("Kuzey S01E03", "http://h/a.ts", "Diziler"),
            channel("Kuzey S02 E01", "http://h/a2.ts", "Diziler"),
            channel("Kuzey S01 E10", "http://h/a3.ts", "Diziler"),
            channel("Kuzey S01 E01", "http://h/b.ts", "Diziler"),
            channel("Kuzey Özel", "http://h/series/c.ts", "Yeni"),
            channel("Kuzey s01.e02", "http://h/d.ts", "Diziler"),
            channel("Ada S02 E01", "http://h/series/e.ts", "Yeni"),
            channel("Film", "http://h/movie/f.ts", "Yeni"),
            channel("Kanal", "http://h/g.ts", "Yeni"),
        )
        // The first seven entries are series: five carry S/E numbers in their names and the other
        // two have /series/ in their paths; /movie/ gives a movie, and "Kanal" stays live.
        assertEquals(
            List(7) { ImportedSection.SERIES } + listOf(ImportedSection.MOVIES, ImportedSection.LIVE),
            channels.map(activity::importedSectionOf)
        )
        val tabs = activity.buildImportedMediaTabs(ImportedSection.SERIES, channels, channels.groupBy { it.category })
        // After "Tümü" come the two categories that hold series entries.
        assertEquals(listOf("Tümü", "Diziler", "Yeni"), tabs.map { it.title })
        val all = tabs[0].groups
        // The numbered Kuzey episodes share one show group, while "Kuzey Özel", which has no
        // episode number, forms a group of its own.
        assertEquals(listOf("Kuzey", "Ada", "Kuzey Özel"), all.map { it.title })
        // Episode order is numeric and ignores spacing, dots and case, so E10 sorts after E03 and
        // every season 1 episode comes before S02 E01.
        assertEquals(listOf("Kuzey S01 E01", "Kuzey s01.e02", "Kuzey S01E03", "Kuzey S01 E10", "Kuzey S02 E01"), all[0].entries.map { it.displayTitle })

        val many = (1..400).map { channel("Film $it", "http://h/movie/$it.ts", "Film ${it % 2}") }
        val movieTabs = activity.buildImportedMediaTabs(ImportedSection.MOVIES, many, many.groupBy { it.category })
        // The 400 movies fall into "Film 0" and "Film 1" with 200 each; each tab is capped below
        // its count, with 240 of 400 in "Tümü" and 160 of 200 in each category.
        assertEquals(listOf(240, 160, 160), movieTabs.map { it.groups.size })
    }
}
