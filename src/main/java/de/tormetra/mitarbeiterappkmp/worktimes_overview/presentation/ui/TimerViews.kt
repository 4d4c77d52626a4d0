/*
 * Shows the clock-in and clock-out controls of the worktimes screen with Compose: a status card
 * with the elapsed time, a toggle button, and a wheel time-picker dialog for choosing the
 * clock-out time. All three read from WorktimesUiState and never change it themselves. The button
 * and the dialog send WorktimesScreenAction values to WorktimesViewModel.onAction, so what is
 * shown changes only after the view model publishes a new state. The dialog's visibility is driven
 * only by uiState.showTimerDialog. Confirming the dialog sends EndWorkTime with the chosen time,
 * and closing it sends DismissTimerDialog.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.WorktimesUiState
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.formatTime
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel.WorktimesScreenAction
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel.WorktimesViewModel
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import network.chaintech.kmp_date_time_picker.ui.timepicker.WheelTimePickerView
import network.chaintech.kmp_date_time_picker.utils.DateTimePickerView
import network.chaintech.kmp_date_time_picker.utils.now

/**
 * Stateless card that gets the elapsed seconds and the active flag from its caller. isActive alone
 * chooses the container colour, the icon, the label and whether the elapsed time appears.
 */
@Composable
fun TimerCard(currentSeconds: Int, isActive: Boolean) {
    // The shadow and the card use the same 16.dp rounded shape so that the shadow outline follows
    // the card corners. Changing one radius without the other leaves the shadow corners sticking
    // out.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isActive) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        // fillMaxSize makes the column take all the space the caller gives the card, and the 20.dp
        // padding keeps the content away from the rounded edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon and the status text sit side by side, 8.dp apart and centred vertically, so
            // the play or pause glyph lines up with the text.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The icon has no contentDescription because the Text beside it already states the
                // same status for screen readers.
                Icon(
                    imageVector = if (isActive) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = null,
                    tint = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The status text uses onPrimaryContainer when active so that it stays readable on
                // the primaryContainer background chosen above.
                Text(
                    text = if (isActive) "Eingestempelt" else "Nicht eingestempelt",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (isActive) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The elapsed time appears only while clocked in. When inactive, currentSeconds is not
            // shown at all and the card holds just the status row.
            if (isActive) {
                // The counter is passed through formatTime and shown in headlineLarge, the most
                // prominent text on the card.
                Text(
                    text = "Seit: ${formatTime(currentSeconds)}",
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Every click sends the same TimerButtonClicked action whatever the current state, so the view
 * model decides whether it clocks in or opens the clock-out flow. This composable only mirrors
 * isTimerActive and isTimerLoading.
 */
@Composable
fun TimerToggleButton(
    uiState: WorktimesUiState,
    viewModel: WorktimesViewModel
) {
    // expanded = true keeps the text label visible at all times. The container uses the error
    // colour while the timer runs, marking the click as the stop action, and the primary colour
    // otherwise.
    ExtendedFloatingActionButton(
        onClick = { viewModel.onAction(WorktimesScreenAction.TimerButtonClicked) },
        expanded = true,
        containerColor = if (uiState.isTimerActive)
            MaterialTheme.colorScheme.error
        else
            MaterialTheme.colorScheme.primary,
        contentColor = if (uiState.isTimerActive)
            MaterialTheme.colorScheme.onError
        else
            MaterialTheme.colorScheme.onPrimary,
        icon = {
            if (uiState.isTimerLoading) {
                // While isTimerLoading is set, a 20.dp spinner replaces the icon. Its colour
                // follows the same active/inactive pairing as the label so that it stays visible
                // on either container colour.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = if (uiState.isTimerActive)
                        MaterialTheme.colorScheme.onError
                    else
                        MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                // Unlike the card icon, this icon carries a contentDescription that matches the
                // label, naming the action the button will trigger.
                Icon(
                    imageVector = if (uiState.isTimerActive) Icons.Outlined.Stop else Icons.Filled.PlayArrow,
                    contentDescription = if (uiState.isTimerActive) "Ausstempeln" else "Einstempeln",
                    tint = if (uiState.isTimerActive)
                        MaterialTheme.colorScheme.onError
                    else
                        MaterialTheme.colorScheme.onPrimary
                )
            }
        },
        text = {
            Text(
                text = when {
                    // Loading is checked first, and the wording still depends on isTimerActive:
                    // with an active timer the label reads "Stempelt aus...", with an inactive one
                    // "Stempelt ein...".
                    uiState.isTimerLoading -> if (uiState.isTimerActive) "Stempelt aus..." else "Stempelt ein..."
                    // When nothing is loading, the label names the next action: "Ausstempeln"
                    // while the timer runs, "Einstempeln" otherwise.
                    uiState.isTimerActive -> "Ausstempeln"
                    else -> "Einstempeln"
                },
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium,
                color = if (uiState.isTimerActive)
                    MaterialTheme.colorScheme.onError
                else
                    MaterialTheme.colorScheme.onPrimary
            )
        }
    )
}

/**
 * Lets the user pick the clock-out time within a window from the reconstructed start to the
 * current time of day. For example, 1800 timer seconds at 09:15 allows 08:45 to 09:15. maxTime is
 * read again on each recomposition. The opt-in is needed because the start time is built with
 * kotlin.time.Clock.
 */
@OptIn(ExperimentalTime::class)
@Composable
fun TimerDialog(uiState: WorktimesUiState, viewModel: WorktimesViewModel) {
    // Berechne die frühest mögliche Endzeit basierend auf der Startzeit
    val startTime = remember(uiState.timerSeconds) {
        // Start time is reconstructed as now minus the elapsed timer seconds, e.g. 14:30:00 with
        // 5400 seconds elapsed gives 13:00:00. The result is keyed on timerSeconds, so it
        // is recomputed each time the counter ticks and stays aligned with the running timer.
        Clock.System.now()
            .minus(uiState.timerSeconds.toDuration(DurationUnit.SECONDS))
            .toLocalDateTime(TimeZone.currentSystemDefault())
            // The end is taken on today's date, so a start on an earlier day allows ends from 00:00.
            .let { if (it.date < Clock.System.todayIn(TimeZone.currentSystemDefault())) LocalTime(0, 0) else it.time }
    }

    // The picker only takes a time of day with no date; past midnight minTime is 00:00, so the
    // allowed range is never inverted.
    WheelTimePickerView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = 22.dp,
                bottom = 26.dp
            ),
        title = "Zeit wählen",
        doneLabel = "Ausstempeln",
        titleStyle = TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        ),
        doneLabelStyle = TextStyle(
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        ),
        minTime = startTime, // Früheste Endzeit = Startzeit der Arbeitszeit
        maxTime = LocalTime.now(),
        showTimePicker = uiState.showTimerDialog,
        rowCount = 5,
        shape = RoundedCornerShape(18.dp),
        dateTimePickerView = DateTimePickerView.DIALOG_VIEW,
        height = 180.dp,
        dragHandle = {

        },
        onDoneClick = { endTime ->
            // Sende EndWorkTime Action mit der ausgewählten Endzeit
            viewModel.onAction(WorktimesScreenAction.EndWorkTime(endTime))
        },
        onDismiss = {
            // Dialog schließen
            viewModel.onAction(WorktimesScreenAction.DismissTimerDialog)
        }
    )
}
