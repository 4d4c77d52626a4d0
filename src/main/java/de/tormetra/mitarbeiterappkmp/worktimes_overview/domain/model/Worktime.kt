/*
 * Holds one work time record with optional instants and turns it into display text, with every
 * missing value shown as an empty string.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model

import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.toGermanDateString
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.WorktimeUiData
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

data class Worktime(
    val date: Instant?,
    val weekday: String?,
    val start: Instant?,
    val end: Instant?,
    val duration: String,
    val type: String,
)

/**
 * function to map the domain data to the related ui data
 */
fun Worktime.toUiData(): WorktimeUiData {
    /**
     * Start and end are read as local time in the device's default time zone and cut to their
     * first five characters, so 07:05:30 is shown as "07:05".
     */
    return WorktimeUiData(
        date = this.date?.toGermanDateString() ?: "",
        weekday = this.weekday ?: "",
        start = this.start?.toLocalDateTime(TimeZone.currentSystemDefault())?.time?.toString()?.substring(0, 5) ?: "",
        end = this.end?.toLocalDateTime(TimeZone.currentSystemDefault())?.time?.toString()?.substring(0, 5) ?: "",
        duration = this.duration,
        type = this.type
    )
}
