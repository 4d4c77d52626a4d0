package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase

import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.datasource.WorktimeRemoteDataSource
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.dto.WorktimeResult

/** Loads the signed-in person's worktimes since the start of the year. */
class LoadWorktimesUseCase(
    private val dataSource: WorktimeRemoteDataSource,
    private val personId: Long
) {
    /**
     * The id is sent as text, e.g. "7". The data source adds the since date (start of the year).
     */
    suspend operator fun invoke(): WorktimeResult = dataSource.loadWorkTimesByUserId(personId.toString())
}
