/*
 * Draws the home screen for an imported playlist: a logo, the playlist name, three section cards
 * and a settings pill. It switches between a stacked phone layout and a side-by-side layout based
 * on the width the caller gives through the BoxWithConstraintsScope receiver. The function keeps
 * no state. The caller owns focusedIndex and one callback per destination. Section subtitles come
 * from activity.importedSectionSummary, and each card is drawn by activity.ImportedHomeCard.
 * focusedIndex 0, 1 and 2 highlight the live, movies and series cards, 3 highlights the settings
 * pill, and any other value highlights nothing.
 */
package com.example.akkurttv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.ImportedPlaylistHomeScreenContent(
    playlistName: String,
    activity: MainActivity,
    focusedIndex: Int,
    onOpenLiveTv: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenSeries: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // maxWidth is the width of the enclosing BoxWithConstraints, not the screen, so a 480.dp box
    // is compact and a 600.dp box is not. Every size, font and spacing choice below branches on
    // this flag.
    val isCompactPhone = maxWidth < 520.dp
    // The inset paddings come first in the chain, so the horizontal and vertical padding is added
    // inside the system-bar insets rather than overlapping them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = if (isCompactPhone) 16.dp else 28.dp, vertical = if (isCompactPhone) 14.dp else 24.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The logo is drawn into a fixed 120x48 or 160x64 box, and ContentScale.Fit keeps its
            // aspect ratio inside that box.
            Image(
                painter = painterResource(id = R.drawable.splash_logo),
                contentDescription = "AkkurtTV",
                modifier = Modifier.size(width = if (isCompactPhone) 120.dp else 160.dp, height = if (isCompactPhone) 48.dp else 64.dp),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(modifier = Modifier.height(if (isCompactPhone) 14.dp else 22.dp))
        // An empty or whitespace-only name falls back to the fixed label. The compact layout uses
        // the larger font here: 22.sp against 16.sp.
        Text(
            text = playlistName.ifBlank { "Özel Liste" },
            color = Color(0xFFFFE39A),
            fontSize = if (isCompactPhone) 22.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(if (isCompactPhone) 14.dp else 18.dp))

        // A null summary means the section has nothing to show. The subtitle lines below handle
        // that case. These calls run again on every recomposition.
        val liveSummary = activity.importedSectionSummary(ImportedSection.LIVE)
        val movieSummary = activity.importedSectionSummary(ImportedSection.MOVIES)
        val seriesSummary = activity.importedSectionSummary(ImportedSection.SERIES)

        // With a summary, the subtitle joins its category and count. For example, category "News"
        // with channelCount 42 gives "News • 42 kanal". The movie and series lines use "içerik"
        // instead of "kanal". Without a summary, a fixed hint is shown.
        val liveSub = liveSummary?.let { "${it.category} • ${it.channelCount} kanal" } ?: "Canlı yayın kategorilerine hızlı geçiş"
        val moviesSub = movieSummary?.let { "${it.category} • ${it.channelCount} içerik" } ?: "Film kategorisi bulunursa burada görünür"
        val seriesSub = seriesSummary?.let { "${it.category} • ${it.channelCount} içerik" } ?: "Dizi kategorisi bulunursa burada görünür"

        // Both branches must keep the same order and the same focusedIndex mapping (0 live, 1
        // movies, 2 series). Whatever sets focusedIndex relies on that mapping.
        if (isCompactPhone) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Cards here fill the full width and pass compact = true. The wide branch leaves
                // that argument at its default.
                activity.ImportedHomeCard(
                    title = "CANLI TV",
                    subtitle = liveSub,
                    brush = Brush.linearGradient(colors = listOf(Color(0xFF052847), Color(0xFF0E5585), Color(0xFF28A7C9))),
                    glow = Color(0x6646C6FF),
                    section = ImportedSection.LIVE,
                    selected = focusedIndex == 0,
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    onClick = onOpenLiveTv
                )
                activity.ImportedHomeCard(
                    title = "FİLMLER",
                    subtitle = moviesSub,
                    brush = Brush.linearGradient(colors = listOf(Color(0xFF3C160C), Color(0xFF8D4C1C), Color(0xFFE7AA4E))),
                    glow = Color(0x66FFB35C),
                    section = ImportedSection.MOVIES,
                    selected = focusedIndex == 1,
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    onClick = onOpenMovies
                )
                activity.ImportedHomeCard(
                    title = "DİZİLER",
                    subtitle = seriesSub,
                    brush = Brush.linearGradient(colors = listOf(Color(0xFF261846), Color(0xFF5D3DA3), Color(0xFFAA80FF))),
                    glow = Color(0x668E82FF),
                    section = ImportedSection.SERIES,
                    selected = focusedIndex == 2,
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    onClick = onOpenSeries
                )
            }
        } else {
            // Each card takes weight(1f), so the three split the row equally after the two 18.dp
            // gaps. In a 1000.dp-wide row, each card gets (1000 - 36) / 3 ≈ 321.dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top
            ) {
                activity.ImportedHomeCard(
                    title = "CANLI TV",
                    subtitle = liveSub,
                    brush = Brush.linearGradient(colors = listOf(Color(0xFF052847), Color(0xFF0E5585), Color(0xFF28A7C9))),
                    glow = Color(0x6646C6FF),
                    section = ImportedSection.LIVE,
                    selected = focusedIndex == 0,
                    modifier = Modifier.weight(1f),
                    onClick = onOpenLiveTv
                )
                activity.ImportedHomeCard(
                    title = "FİLMLER",
                    subtitle = moviesSub,
                    brush = Brush.linearGradient(colors = listOf(Color(0xFF3C160C), Color(0xFF8D4C1C), Color(0xFFE7AA4E))),
                    glow = Color(0x66FFB35C),
                    section = ImportedSection.MOVIES,
                    selected = focusedIndex == 1,
                    modifier = Modifier.weight(1f),
                    onClick = onOpenMovies
                )
                activity.ImportedHomeCard(
                    title = "DİZİLER",
                    subtitle = seriesSub,
                    brush = Brush.linearGradient(colors = listOf(Color(0xFF261846), Color(0xFF5D3DA3), Color(0xFFAA80FF))),
                    glow = Color(0x668E82FF),
                    section = ImportedSection.SERIES,
                    selected = focusedIndex == 2,
                    modifier = Modifier.weight(1f),
                    onClick = onOpenSeries
                )
            }
        }

        // This weighted spacer takes whatever column height remains after the cards. That pushes
        // the settings row to the bottom. It works because fillMaxSize gives the column a bounded
        // height. If the cards already fill the column, the spacer shrinks to zero.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Clip comes before background so the gradient follows the rounded shape. The 999.dp
            // radius is larger than half the pill's height, which turns it into a full capsule.
            // Clickable comes before padding, so the padded area is also tappable. When
            // focusedIndex is 3, the pill switches to a brighter gradient and a solid 2.dp white
            // border instead of a 1.dp translucent one.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(
                        Brush.horizontalGradient(
                            colors = if (focusedIndex == 3) listOf(Color(0xFF355C93), Color(0xFF6B98D8)) else listOf(Color(0xFF274567), Color(0xFF4D74B3))
                        )
                    )
                    .border(
                        width = if (focusedIndex == 3) 2.dp else 1.dp,
                        color = if (focusedIndex == 3) Color(0xFFFFFFFF) else Color(0x88FFFFFF),
                        shape = RoundedCornerShape(999.dp)
                    )
                    .clickable(onClick = onOpenSettings)
                    .padding(horizontal = if (isCompactPhone) 16.dp else 18.dp, vertical = if (isCompactPhone) 12.dp else 10.dp)
            ) {
                // On compact screens the label is 14.sp, and 13.sp otherwise. The vertical padding
                // above also grows on compact screens, giving a larger touch target on phones.
                Text(text = "⚙ AYARLAR", color = Color.White, fontSize = if (isCompactPhone) 14.sp else 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
