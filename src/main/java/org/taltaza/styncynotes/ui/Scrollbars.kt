/*
 * Draws a rounded vertical scrollbar thumb on top of the content, at the right edge, sized and
 * placed from a ScrollState. Its opacity animates towards full while a scroll is in progress and
 * towards zero otherwise, and the thumb is drawn only during a scroll.
 */
package org.taltaza.styncynotes.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.simpleVerticalScrollbar(
    state: ScrollState,
    width: Dp = 8.dp
): Modifier {
    val targetAlpha = if (state.isScrollInProgress) {
        1f
    } else {
        0f
    }
    val duration = if (state.isScrollInProgress) {
        150
    } else {
        500
    }

    // A change of target restarts the tween, which takes 150 ms once scrolling begins and 500 ms
    // once it stops.
    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(durationMillis = duration),
        label = ""
    )

    val primaryColor = MaterialTheme.colorScheme.primary
    return drawWithContent {
        drawContent()

        val max = state.maxValue.toFloat()
        val viewport = state.viewportSize.toFloat()
        // Thumb height is the viewport's share of the total length: a viewport of 1000 px with
        // maxValue 1000 gives 1000*1000/2000 = 500 px.
        val height = (viewport * viewport) / (viewport + max)
        // Top maps value from 0..max onto 0..(viewport - height), so value 500 of 1000 puts the
        // thumb at 250 px.
        val value = state.value
        // A pane with nothing to scroll keeps the thumb at the top.
        val top = if (max > 0f) (value / max) * (viewport - height) else 0f
        if (state.isScrollInProgress) {
            drawRoundRect(
                color = primaryColor,
                topLeft = Offset(size.width - width.toPx(), top),
                size = Size(width.toPx(), height),
                cornerRadius = CornerRadius(15f),
                alpha = alpha,
            )
        }
    }
}
