// Stand-in for the kmp-date-time-picker library, which no reachable registry serves: only what
// the app calls.
package network.chaintech.kmp_date_time_picker.utils

import kotlin.time.Clock
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

enum class DateTimePickerView { DIALOG_VIEW }

/** The current local time of day in the system time zone. */
fun LocalTime.Companion.now(): LocalTime =
    Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).time
