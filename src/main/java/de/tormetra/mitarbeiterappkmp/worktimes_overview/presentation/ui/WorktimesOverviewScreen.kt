/*
 * Renders the overview from the view model's uiState flow and turns every click into a
 * WorktimesScreenAction passed to onAction, keeping no state of its own. The lazy list holds, in
 * order, the category row, the timer card, an error line when there is one, a progress bar while
 * loading, and then each group's header and entries. TimerToggleButton and TimerDialog receive the
 * same state and view model.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.ScreenCategory
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel.WorktimesScreenAction
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel.WorktimesViewModel

/**
 * The worktimes overview: the category choice, the timer, then each group with its title, its
 * total hours and its entries. The floating button clocks in and out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorktimesOverviewScreen(viewModel: WorktimesViewModel) {
    // collectAsState recomposes the screen whenever the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    // Labels follow the enum's declaration order, which fixes both the order of the segments and
    // the index each one passes to itemShape.
    val labels = ScreenCategory.entries.map { it.displayName }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsWorktimesOverviewScreen.titleText,
                actions = {
                    IconButton(onClick = { viewModel.onAction(WorktimesScreenAction.Refresh) }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren")
                    }
                    IconButton(
                        onClick = { viewModel.onAction(WorktimesScreenAction.Logout) },
                        content = ComposableSingletonsWorktimesOverviewScreen.logoutIcon
                    )
                }
            )
        },
        floatingActionButton = { TimerToggleButton(uiState, viewModel) }
    ) { padding ->
        // The timer card fills the height it is given, so it sits in the list, where it takes
        // only its own height.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // A segment counts as selected when its label equals the current category's
                    // display name, and a click maps the label back with ScreenCategory.byName.
                    // itemShape takes the index and the count so that only the outer ends are
                    // rounded.
                    labels.forEachIndexed { index, label ->
                        SegmentedButton(
                            selected = uiState.selectedCategory.displayName == label,
                            onClick = { viewModel.onAction(WorktimesScreenAction.ChangeCategory(ScreenCategory.byName(label))) },
                            shape = SegmentedButtonDefaults.itemShape(index, labels.size)
                        ) { Text(label) }
                    }
                }
            }
            // TimerCard gets only the running seconds and whether the timer is active.
            item { TimerCard(uiState.timerSeconds, uiState.isTimerActive) }
            // Shown only while errorMessage is non-null, so a state that clears the message
            // removes the line.
            uiState.errorMessage?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error) }
            }
            // The bar is added above the groups without hiding them, so earlier groups stay
            // visible during a reload.
            if (uiState.isLoading) {
                item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            }
            // Groups appear in the map's iteration order; the spacer goes between groups, never
            // before the first.
            uiState.categoryDisplayData.values.forEachIndexed { index, group ->
                if (index > 0) item(content = ComposableSingletonsWorktimesOverviewScreen.smallSpacerItem)
                item {
                    // Title on the left and total on the right, e.g. "KW 23/2025" and "12:30:00
                    // Std." in the week view.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(group.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(group.totalHours, style = MaterialTheme.typography.titleMedium)
                    }
                }
                // Each entry reads e.g. "Di 10.06.2025   09:00 – 10:00", with "Arbeitszeit"
                // beneath and "01:00:00" at the end.
                items(group.worktimes) { worktime ->
                    ListItem(
                        headlineContent = { Text("${worktime.weekday} ${worktime.date}   ${worktime.start} – ${worktime.end}") },
                        supportingContent = { Text(worktime.type) },
                        trailingContent = { Text(worktime.duration) }
                    )
                }
            }
            item(content = ComposableSingletonsWorktimesOverviewScreen.bottomSpacerItem)
        }
    }
    // Composed after the Scaffold on every recomposition with the whole state, so whether a dialog
    // shows is decided inside TimerDialog.
    TimerDialog(uiState, viewModel)
}
