/*
 * Every user intent the overview sends to WorktimesViewModel.onAction; the screen here sends
 * ChangeCategory, Refresh and Logout.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel

import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.ScreenCategory
import kotlinx.datetime.LocalTime

sealed interface WorktimesScreenAction {
    data class ChangeCategory(val newCat: ScreenCategory) : WorktimesScreenAction
    data object Logout : WorktimesScreenAction
    data object Refresh : WorktimesScreenAction
    data object TimerButtonClicked : WorktimesScreenAction
    data object DismissTimerDialog : WorktimesScreenAction
    /**
     * Carries only a time of day; EndWorkUseCase puts it on today's date.
     */
    data class EndWorkTime(val time: LocalTime) : WorktimesScreenAction
}
