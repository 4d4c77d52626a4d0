/*
 * Holds everything the overview screen draws as one immutable value that the view model publishes
 * through uiState. formatTime renders the timer's seconds with the shared helper, so 3725 gives
 * "01:02:05".
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state

import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.formatSecondsToHHMMSS
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model.CategoryDisplayData
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.WorktimeUiData

/**
 * The screen draws categoryDisplayData in its iteration order, so key order is group order. In the
 * day view the keys are German dates such as "03.06.2025".
 */
data class WorktimesUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedCategory: ScreenCategory = ScreenCategory.DAY,
    val worktimesMap: Map<String, List<WorktimeUiData>> = emptyMap(),
    val categoryDisplayData: Map<String, CategoryDisplayData> = emptyMap(),
    val isTimerActive: Boolean = false,
    val timerSeconds: Int = 0,
    val startTime: String? = null,
    val showTimerDialog: Boolean = false,
    val isTimerLoading: Boolean = false
)

/** Elapsed timer seconds as "HH:MM:SS". */
fun formatTime(seconds: Int): String = seconds.formatSecondsToHHMMSS()
