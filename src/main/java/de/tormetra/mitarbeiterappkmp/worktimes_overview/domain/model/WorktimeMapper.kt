package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model

import de.tormetra.mitarbeiterappkmp.EndWorkMutation
import de.tormetra.mitarbeiterappkmp.GetTimerecordsByPersonIdQuery
import de.tormetra.mitarbeiterappkmp.StartWorkMutation
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils

/**
 * class to map the data from the response to the worktime domain data
 */
object WorktimeMapper {

    /**
     * function to map the data from the getTimerecordsByPersonIdSince query result to the worktime domain data
     */
    fun mapToWorktime(data: GetTimerecordsByPersonIdQuery.GetTimerecordsByPersonIdSince): Worktime {
        // The date and weekday come from the start timestamp, so a shift that runs past midnight
        // is listed under the day it began.
        return Worktime(
            date = DateAndTimeUtils.parseStringToInstant(data.start),
            weekday = DateAndTimeUtils.getWeekdayFromDateString(data.start),
            start = DateAndTimeUtils.parseStringToInstant(data.start),
            end = DateAndTimeUtils.parseStringToInstant(data.end),
            duration = DateAndTimeUtils.getDurationFormatted(data.start, data.end),
            type = data.timerecordtype.description
        )
    }

    /**
     * function to map the data from the startWork mutation result to the worktime domain data
     */
    fun mapToWorktime(data: StartWorkMutation.Data?): Worktime {
        // The whole mutation result may be null, so each field is read through safe calls and a
        // missing record type becomes an empty string.
        return Worktime(
            date = DateAndTimeUtils.parseStringToInstant(data?.startWork?.start),
            weekday = DateAndTimeUtils.getWeekdayFromDateString(data?.startWork?.start),
            start = DateAndTimeUtils.parseStringToInstant(data?.startWork?.start),
            end = DateAndTimeUtils.parseStringToInstant(data?.startWork?.end),
            duration = DateAndTimeUtils.getDurationFormatted(
                startString = data?.startWork?.start,
                endString = data?.startWork?.end
            ),
            type = data?.startWork?.timerecordtype?.description ?: ""
        )
    }

    /**
     * function to map the data from the endWork mutation result to the worktime domain data
     */
    fun mapToWorktime(data: EndWorkMutation.Data?): Worktime {
        // This mirrors the start mapping field for field; a change to how one result is mapped
        // likely needs the same change here and in the query mapping.
        return Worktime(
            date = DateAndTimeUtils.parseStringToInstant(data?.endWork?.start),
            weekday = DateAndTimeUtils.getWeekdayFromDateString(data?.endWork?.start),
            start = DateAndTimeUtils.parseStringToInstant(data?.endWork?.start),
            end = DateAndTimeUtils.parseStringToInstant(data?.endWork?.end),
            duration = DateAndTimeUtils.getDurationFormatted(
                startString = data?.endWork?.start,
                endString = data?.endWork?.end
            ),
            type = data?.endWork?.timerecordtype?.description ?: ""
        )
    }
}
