package de.tormetra.mitarbeiterappkmp.core.domain.util

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.format
import kotlinx.datetime.format.char
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Date and time helpers for the worktimes. Everything is read and written in the system time zone.
 */
object DateAndTimeUtils {

    /** ISO-8601 week and its week-based year; equal for equal weeks, so it serves as a grouping key. */
    data class WeekInfo(val week: Int, val year: Int)

    /**
     * This is a getter, so the zone is read anew on every call. A changed default zone, as the
     * tests set, takes effect at once.
     */
    private val timeZone get() = TimeZone.currentSystemDefault()
    /**
     * The order follows DayOfWeek ordinals, from Monday = 0 to Sunday = 6.
     */
    private val germanWeekdays = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
    private val germanDateFormat = LocalDate.Format {
        day(); char('.'); monthNumber(); char('.'); year()
    }

    /** The backend's ISO-8601 timestamp, or null for null or unparsable text. */
    fun parseStringToInstant(text: String?): Instant? =
        text?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /** German two-letter weekday of the timestamp, e.g. "Mo", or null where it does not parse. */
    fun getWeekdayFromDateString(text: String?): String? =
        parseStringToInstant(text)?.let { germanWeekdays[it.toLocalDateTime(timeZone).dayOfWeek.ordinal] }

    /**
     * Text that does not parse counts as missing, so the result is "".
     */
    fun getDurationFormatted(startString: String?, endString: String?): String =
        getDurationFormatted(parseStringToInstant(startString), parseStringToInstant(endString))

    /** End minus start as "HH:MM:SS"; empty while either end is missing, as for a running entry. */
    fun getDurationFormatted(start: Instant?, end: Instant?): String =
        if (start == null || end == null) "" else (end - start).inWholeSeconds.toHHMMSS()

    /** 1 January 00:00 of the clock's current year as ISO-8601 text. */
    fun startOfCurrentYear(clock: Clock): String {
        // The year is taken in the system zone. Near New Year it can differ from the UTC year.
        val year = clock.now().toLocalDateTime(timeZone).year
        return LocalDate(year, 1, 1).atStartOfDayIn(timeZone).toString()
    }

    fun Int.formatSecondsToHHMMSS(): String = toLong().toHHMMSS()

    /** Hours are not capped at 24, so totals read e.g. "125:30:00". */
    fun Long.toHHMMSS(): String =
        listOf(this / 3600, this % 3600 / 60, this % 60).joinToString(":") { it.toString().padStart(2, '0') }

    /**
     * This needs at least three colon-separated numbers and ignores any after the third. Fewer
     * parts or non-numeric text throws.
     */
    fun String.parseDurationToSeconds(): Int =
        split(":").map { it.trim().toInt() }.let { (hours, minutes, seconds) -> hours * 3600 + minutes * 60 + seconds }

    fun Instant.getWeekInfo(): WeekInfo {
        // The ISO week belongs to the year of its Thursday, so 1 January 2021 (a Friday) is in
        // week 53 of 2020.
        val date = toLocalDateTime(timeZone).date
        // This moves to the Thursday of the same Monday-based week: Monday +3 days, Sunday −3. For
        // example, Fri 1 Jan 2021 (ordinal 4) moves −1 day to 31 Dec 2020.
        val thursday = date.plus(DatePeriod(days = 3 - date.dayOfWeek.ordinal))
        // 31 Dec 2020 is day 366, so (366 − 1) / 7 + 1 = 53.
        return WeekInfo(week = (thursday.dayOfYear - 1) / 7 + 1, year = thursday.year)
    }

    /**
     * This is the calendar year, not the ISO week year. 1 January 2021 gives 2021 here but week
     * year 2020.
     */
    fun Instant.getYear(): Int = toLocalDateTime(timeZone).year

    /** "dd.MM.yyyy" in the system time zone. */
    fun Instant.toGermanDateString(): String = toLocalDateTime(timeZone).date.format(germanDateFormat)

    /** The inverse of toGermanDateString, at local midnight; null where the text does not parse. */
    fun parseGermanDateToInstant(text: String): Instant? =
        runCatching { germanDateFormat.parse(text) }.getOrNull()?.atStartOfDayIn(timeZone)

    /**
     * The date is today's date in the system zone at the moment of the call. A time before now
     * stays on today, even across midnight.
     */
    fun LocalTime.toInstantToday(): Instant =
        LocalDateTime(Clock.System.now().toLocalDateTime(timeZone).date, this).toInstant(timeZone)
}
