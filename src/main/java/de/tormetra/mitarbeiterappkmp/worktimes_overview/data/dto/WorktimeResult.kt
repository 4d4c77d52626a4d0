package de.tormetra.mitarbeiterappkmp.worktimes_overview.data.dto

import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model.Worktime

/** Outcome of a backend call: failures are returned with their message instead of being thrown. */
sealed class WorktimeResult {
    /**
     * Start and end also answer with a list, holding their single record.
     */
    data class Success(val worktimes: List<Worktime>) : WorktimeResult()
    /**
     * The message is meant for display. The exception may be absent.
     */
    data class Error(val message: String, val exception: Throwable? = null) : WorktimeResult()
}
