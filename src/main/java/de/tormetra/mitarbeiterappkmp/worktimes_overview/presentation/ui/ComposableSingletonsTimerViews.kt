/*
 * Holds one prebuilt composable lambda that draws a short, thick divider shaped as a rounded bar;
 * keeping it in an object lets callers reuse the same lambda instance.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTimerViews {
    // Rounded handle bar at the top of the timer sheet
    internal val dragHandle: @Composable () -> Unit = @Composable {
        // Padding comes first, so the 8dp top gap lies outside the clip, and CircleShape on the
        // 50dp by 4dp bar fully rounds both ends.
        HorizontalDivider(
            thickness = 4.dp,
            modifier = Modifier
                .padding(top = 8.dp)
                .width(50.dp)
                .clip(CircleShape)
        )
    }
}
