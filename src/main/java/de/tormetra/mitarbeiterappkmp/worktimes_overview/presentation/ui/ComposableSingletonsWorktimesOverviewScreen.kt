/*
 * Holds prebuilt composable lambdas for the worktimes overview: a bold headline title, a logout
 * icon tinted with the theme's error color, and two fixed-height list spacers. Defining them once
 * in an object lets callers pass the same instances each time.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsWorktimesOverviewScreen {

    // Top bar title and logout icon
    internal val titleText: @Composable () -> Unit = {
        Text(text = "Arbeitszeiten", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    }
    /**
     * The contentDescription gives screen readers a label, since the icon shows no text of its
     * own.
     */
    internal val logoutIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Abmelden", tint = MaterialTheme.colorScheme.error)
    }

    // Spacer items for the worktimes list
    internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    /**
     * At 80dp, ten times the small spacer, this leaves extra room after the last list entry.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(80.dp)) }
}
