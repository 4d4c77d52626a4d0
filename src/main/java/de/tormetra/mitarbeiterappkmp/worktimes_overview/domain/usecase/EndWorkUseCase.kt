/*
 * Binds the data source and one person id; each call turns a LocalTime into an instant and
 * forwards it to endWork, returning the data source's result unchanged.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase

import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.toInstantToday
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.datasource.WorktimeRemoteDataSource
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.dto.WorktimeResult
import kotlinx.datetime.LocalTime

/** Clocks the signed-in person out at the picked time of today. */
class EndWorkUseCase(
    private val dataSource: WorktimeRemoteDataSource,
    private val personId: Long
) {
    /**
     * The date is taken when invoke runs, so 00:01 picked just after midnight means 00:01 of the
     * new day.
     */
    suspend operator fun invoke(time: LocalTime): WorktimeResult =
        dataSource.endWork(personId, time.toInstantToday())
}
