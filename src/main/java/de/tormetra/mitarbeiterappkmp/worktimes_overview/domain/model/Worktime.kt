package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model

import kotlin.time.Instant

/**
 * Nullable date, weekday, start and end keep an unparsable or missing timestamp from failing the
 * whole record, while duration and type are always set.
 */
data class Worktime(
    val date: Instant?,
    val weekday: String?,
    val start: Instant?,
    val end: Instant?,
    val duration: String,
    val type: String,
)
