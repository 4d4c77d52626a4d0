/*
 * Holds one worktime entry as display-ready strings, already formatted for the UI.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation

data class WorktimeUiData(
    val date: String,
    val weekday: String,
    val start: String,
    val end: String,
    val duration: String,
    val type: String
)
