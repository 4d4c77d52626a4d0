/*
 * Forwards the system clock's current instant and the bound person id to startWork, returning its
 * result as is.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase

import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.datasource.WorktimeRemoteDataSource
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.dto.WorktimeResult
import kotlin.time.Clock

/** Clocks the signed-in person in now. */
class StartWorkUseCase(
    private val dataSource: WorktimeRemoteDataSource,
    private val personId: Long
) {
    /**
     * The start time is read when invoke runs, not when the use case is built.
     */
    suspend operator fun invoke(): WorktimeResult = dataSource.startWork(personId, Clock.System.now())
}
