/*
 * Draws the on-screen playback overlay for imported media. It has a header with a back button, the
 * title and an optional subtitle, then a centre row of seek and play controls, an episode row for
 * series, and a time readout above a seek slider. Every value and callback comes in through the
 * constructor. Drawing of the buttons, chips and slider, and the time formatting, is handed to
 * MainActivity members. Content extends AnimatedVisibilityScope, so it can only be called from
 * inside an AnimatedVisibility content block, and most sizes branch on isTv.
 */
package com.example.akkurttv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every field except sliderPosition is a read-only val, so each render shows the values passed in
 * at construction. Showing new playback state, such as a moved position or a toggled isPlaying,
 * takes a new instance.
 */
internal class ImportedPlaybackControls(
    private val isTv: Boolean,
    private val session: MainActivity.ImportedPlaybackSession,
    private val activity: MainActivity,
    private val sliderValue: Float,
    private val durationMs: Long,
    private val sliderPosition: MutableState<Float?>,
    private val onSeekTo: (Long) -> Unit,
    private val canSeek: Boolean,
    private val isMuted: Boolean,
    private val onBack: () -> Unit,
    private val title: String,
    private val subtitle: String,
    private val onSeekBack: () -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayback: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val hasPreviousEpisode: Boolean,
    private val onPreviousEpisode: () -> Unit,
    private val hasNextEpisode: Boolean,
    private val onNextEpisode: () -> Unit
) {
    /**
     * A full-screen Box carries the gradient scrim and the padding. Inside it, one Column stacks
     * the header, a flexible gap and the bottom controls.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The top and bottom gradient stops are far more opaque than
        // the middle one, so the centre of the picture stays mostly visible behind the controls.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xB0101218),
                            Color(0x220B0D12),
                            Color(0xD0121520)
                        )
                    )
                )
                .navigationBarsPadding()
                .padding(horizontal = if (isTv) 28.dp else 18.dp, vertical = if (isTv) 22.dp else 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets this group take all the width the mute label leaves free. A
                    // long title therefore ends in an ellipsis instead of pushing the label off
                    // the row.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        activity.MediaBackButton(compact = !isTv, onClick = onBack)

                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = title,
                                color = Color.White,
                                fontSize = if (isTv) 28.sp else 20.sp,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // A subtitle made only of whitespace counts as blank, so it adds no
                            // line.
                            if (subtitle.isNotBlank()) {
                                Text(
                                    text = subtitle,
                                    color = Color(0xD8FFFFFF),
                                    fontSize = if (isTv) 16.sp else 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }

                    // Only non-TV layouts show this label, and it just reflects isMuted. It has no
                    // click handler, so it cannot change the mute state.
                    if (!isTv) {
                        Text(
                            text = if (isMuted) "Sessiz" else "Ses Açık",
                            color = Color(0xCCFFFFFF),
                            fontSize = 12.sp
                        )
                    }
                }

                // The weighted spacer takes all leftover height, which pins the controls below it
                // to the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = if (isTv) 24.dp else 14.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "15" in the seek labels is fixed text. How far the player actually jumps
                    // is decided only by onSeekBack and onSeekForward.
                    activity.VodControlChip(label = "« 15", compact = isTv, onClick = onSeekBack)
                    Spacer(modifier = Modifier.width(12.dp))
                    // The label follows isPlaying, but the click only calls onTogglePlayback. The
                    // label changes only when a new instance is built with the updated flag.
                    activity.VodPrimaryControl(
                        label = if (isPlaying) "Durdur" else "Oynat",
                        compact = isTv,
                        onClick = onTogglePlayback
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    activity.VodControlChip(label = "15 »", compact = isTv, onClick = onSeekForward)
                }

                // The episode row appears only for the SERIES section. The 14.dp spacer sits
                // inside the same branch, so other sections get no extra gap. Each chip takes
                // weight(1f), so the two share the width equally.
                if (session.section == ImportedSection.SERIES) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A false hasPreviousEpisode or hasNextEpisode disables the matching chip
                        // instead of hiding it, so the row keeps its shape.
                        activity.VodControlChip(
                            label = "Önceki Bölüm",
                            compact = isTv,
                            enabled = hasPreviousEpisode,
                            modifier = Modifier.weight(1f),
                            onClick = onPreviousEpisode
                        )
                        activity.VodControlChip(
                            label = "Sonraki Bölüm",
                            compact = isTv,
                            enabled = hasNextEpisode,
                            modifier = Modifier.weight(1f),
                            onClick = onNextEpisode
                        )
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The elapsed time comes from sliderValue cut down to a Long, for example
                    // 1234.9f becomes 1234.
                    Text(
                        text = activity.formatClockDuration(sliderValue.toLong()),
                        color = Color.White,
                        fontSize = if (isTv) 14.sp else 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // A duration of zero or less shows the placeholder instead of a formatted
                    // time.
                    Text(
                        text = if (durationMs > 0L) activity.formatClockDuration(durationMs) else "--:--",
                        color = Color(0xCCFFFFFF),
                        fontSize = if (isTv) 14.sp else 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // durationMs.coerceAtLeast(1L) keeps the range from being empty. With durationMs =
                // 0 the range becomes 0f..1f instead of 0f..0f. The value is clamped into that
                // same range, so a sliderValue of 5000f with no known duration is passed as 1f.
                // The remember keys rebuild the handlers only when sliderPosition or the onSeekTo
                // instance changes. A caller that passes a new onSeekTo lambda on every
                // recomposition gets a new release handler each time. canSeek switches the whole
                // slider on or off.
                activity.ThinSeekSlider(
                    value = sliderValue.coerceIn(0f, durationMs.coerceAtLeast(1L).toFloat()),
                    // Dragging only moves the local position; the seek happens when the drag ends
                    onValueChange = remember(sliderPosition) { SliderPositionChangeHandler(sliderPosition) },
                    onValueChangeFinished = remember(sliderPosition, onSeekTo) { SliderSeekRelease(onSeekTo, sliderPosition) },
                    valueRange = 0f..(durationMs.coerceAtLeast(1L).toFloat()),
                    enabled = canSeek,
                    modifier = Modifier.padding(top = 6.dp, bottom = if (isTv) 0.dp else 18.dp)
                )
            }
        }
    }
}
