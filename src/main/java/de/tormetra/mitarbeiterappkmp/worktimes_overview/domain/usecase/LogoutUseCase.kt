package de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase

/** Ends the session; what that means on a platform is handed in by the program's start. */
class LogoutUseCase(private val endSession: () -> Unit) {
    /**
     * This contacts no backend. It only runs the function handed in.
     */
    operator fun invoke() = endSession()
}
