package com.example.akkurttv

import android.content.SharedPreferences
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

fun appPrefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("akkurttv", 0)

/** Past the login screen, with [playlistUrl] as the active playlist and an empty cloud state. */
fun completeBootstrap(playlistUrl: String? = null) {
    FirebaseFirestore.getInstance().collection("playlistSync").document("state").set(emptyMap())
    appPrefs().edit().putBoolean("pref_initial_bootstrap_completed", true)
        .apply { if (playlistUrl != null) putString("pref_shared_playlist_uri", playlistUrl).putString("pref_shared_playlist_name", "Test") }
        .commit()
}

private val launched = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity (only created unless [setup]); unless [beside], activities of earlier starts are destroyed first, as on a restart. */
fun launchApp(setup: Boolean = true, beside: Boolean = false): MainActivity {
    if (!beside) closeApps()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    launched += controller
    return (if (setup) controller.setup() else controller.create()).get()
}

/**
 * Destroys the activities that [launchApp] started and runs what they left on the main looper; test classes call it
 * after each test. Compose's UI dispatcher is process-wide: a dispatch still queued when Robolectric clears the looper
 * would never be posted again, and Compose would never be idle in later tests.
 */
fun closeApps() {
    launched.forEach { runCatching { it.pause().stop().destroy() }.onFailure { _ -> runCatching { it.destroy() } } }
    launched.clear()
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
}

fun ComposeTestRule.startApp(): MainActivity {
    val activity = launchApp()
    waitUntil(10_000) { !activity.isLoading() }
    return activity
}

fun MainActivity.isLoading() = allChannels.isEmpty() && channelInfoText != "Liste yüklenemedi"

/** Serves the files that [files] names by path; a stream (.m3u8) is junk that the player refuses at once; anything else is a 404. */
fun serve(files: (MockWebServer) -> Map<String, String> = { emptyMap() }): MockWebServer = MockWebServer().apply {
    val served by lazy { files(this) }
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            request.requestUrl!!.encodedPath.let { path ->
                (served[path] ?: "-".takeIf { path.endsWith(".m3u8") })?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
    }
    start()
}

fun xmltvTime(millis: Long): String = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).format(millis)

/** A playlist of two groups with an XMLTV guide on the same server. */
fun livePlaylist(server: MockWebServer): Map<String, String> {
    val now = System.currentTimeMillis()
    val hour = 3_600_000L
    val m3u = """
        #EXTM3U x-tvg-url="${server.url("/guide.xml")}"
        #EXTINF:-1 tvg-id="haber.tr" tvg-logo="${server.url("/logo.png")}" group-title="Haber",Haber TV
        ${server.url("/haber.m3u8")}
        #EXTINF:-1 tvg-id="spor.tr" group-title="Spor",Spor TV
        ${server.url("/spor.m3u8")}
    """.trimIndent()
    val guide = """
        <tv><channel id="haber.tr"><display-name>Haber TV</display-name></channel>
        <programme channel="haber.tr" start="${xmltvTime(now - hour)}" stop="${xmltvTime(now + hour)}"><title>Ana Haber</title></programme>
        <programme channel="haber.tr" start="${xmltvTime(now + hour)}" stop="${xmltvTime(now + 2 * hour)}"><title>Gece Haberleri</title></programme></tv>
    """.trimIndent()
    return mapOf("/list.m3u" to m3u, "/guide.xml" to guide)
}

fun ComposeTestRule.press(activity: MainActivity, vararg keyCodes: Int) = keyCodes.forEach {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    repeat(3) { mainClock.advanceTimeByFrame() }
}

/** Steps frames and runs the main looper until [condition] holds; unlike waitUntil this lets recomposition and effects run. */
fun ComposeTestRule.stepUntil(condition: () -> Boolean) {
    repeat(1_000) {
        if (condition()) return
        mainClock.advanceTimeByFrame()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

/** A one-channel playlist beside [livePlaylist]. */
const val documentary = "#EXTM3U\n#EXTINF:-1 group-title=\"Belgesel\",Belgesel TV\nhttp://127.0.0.1:9/belgesel.m3u8\n"

fun channelNames(activity: MainActivity) = activity.allChannels.map { it.name }

/** Opens the settings dialog from the menu, and [page] in it unless null. */
fun ComposeTestRule.openSettingsPage(page: String?) {
    onNodeWithText("☰").performClick()
    onNodeWithText("Ayarlar").performClick()
    if (page != null) onNodeWithText(page).performClick()
}
