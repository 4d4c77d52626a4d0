package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model

import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.WorktimeUiData

/** One group of the overview: its title, its total hours and its entries. */
data class CategoryDisplayData(
    val key: String,
    val title: String,
    val totalHours: String,
    val worktimes: List<WorktimeUiData>
)
