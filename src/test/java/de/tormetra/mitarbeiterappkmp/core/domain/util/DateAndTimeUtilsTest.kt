/*
 * Checks the date helpers on instants made at local noon, so the system zone cannot shift a date
 * across midnight. It covers ISO week numbering at year boundaries, duration sums beyond 24 hours,
 * and German date formatting and parsing.
 */
package de.tormetra.mitarbeiterappkmp.core.domain.util

import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.formatSecondsToHHMMSS
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.getWeekInfo
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.parseDurationToSeconds
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.toGermanDateString
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DateAndTimeUtilsTest {
    private fun localNoon(year: Int, month: Int, day: Int) =
        LocalDateTime(year, month, day, 12, 0).toInstant(TimeZone.currentSystemDefault())

    @Test
    fun `ISO week belongs to the year of its Thursday`() {
        // 1 Jan 2021 is a Friday. Its Thursday is 31 Dec 2020, day 366 of a leap year, so (366 −
        // 1) / 7 + 1 = 53.
        assertEquals(DateAndTimeUtils.WeekInfo(week = 53, year = 2020), localNoon(2021, 1, 1).getWeekInfo())
        // Monday 29 Dec 2025 has its Thursday on 1 Jan 2026, day 1, giving week 1 of 2026.
        assertEquals(DateAndTimeUtils.WeekInfo(week = 1, year = 2026), localNoon(2025, 12, 29).getWeekInfo())
        // Monday 2 June and Sunday 8 June both map to Thursday 5 June, day 156, which is week 23.
        assertEquals(localNoon(2025, 6, 2).getWeekInfo(), localNoon(2025, 6, 8).getWeekInfo())
    }

    @Test
    fun `durations over a day are summed and read back without capping hours`() {
        // 100 h + 25.5 h = 360000 s + 91800 s = 451800 s.
        val total = listOf("100:00:00", "25:30:00").sumOf { it.parseDurationToSeconds() }
        assertEquals("125:30:00", total.formatSecondsToHHMMSS())
        // From 08:00:00 on the 2nd to 10:00:05 on the 3rd is 26 h 5 s, shown without wrapping at
        // 24.
        assertEquals("26:00:05", DateAndTimeUtils.getDurationFormatted("2025-06-02T08:00:00Z", "2025-06-03T10:00:05Z"))
        // An open end gives an empty duration.
        assertEquals("", DateAndTimeUtils.getDurationFormatted("2025-06-02T08:00:00Z", null))
    }

    @Test
    fun `German date round trips and unparsable text gives null`() {
        val date = localNoon(2025, 6, 3).toGermanDateString()
        assertEquals("03.06.2025", date)
        // Parsing gives local midnight, which formats back to the same date.
        assertEquals("03.06.2025", DateAndTimeUtils.parseGermanDateToInstant(date)!!.toGermanDateString())
        assertNull(DateAndTimeUtils.parseGermanDateToInstant("KW 23"))
        // Both non-date text and empty text fail to parse and give null.
        assertNull(DateAndTimeUtils.parseGermanDateToInstant(""))
    }
}
