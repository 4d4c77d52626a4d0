/*
 * Reads the server address and person id from JVM system properties, builds one view model from
 * them and shows the worktimes screen in a desktop window. createViewModel gives one Apollo client
 * to a single data source. The load, start and end use cases share that data source, each bound to
 * the same person id, while logout gets only the end-of-session callback.
 */
package de.tormetra.mitarbeiterappkmp

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.apollographql.apollo.ApolloClient
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.datasource.WorktimeRemoteDataSource
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.EndWorkUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.LoadWorktimesUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.LogoutUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.StartWorkUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.ui.WorktimesOverviewScreen
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel.WorktimesViewModel
import kotlin.system.exitProcess

/** Joins the app's parts for one person against the GraphQL server at serverUrl. */
fun createViewModel(serverUrl: String, personId: Long, endSession: () -> Unit): WorktimesViewModel {
    val dataSource = WorktimeRemoteDataSource(ApolloClient.Builder().serverUrl(serverUrl).build())
    return WorktimesViewModel(
        LogoutUseCase(endSession),
        LoadWorktimesUseCase(dataSource, personId),
        StartWorkUseCase(dataSource, personId),
        EndWorkUseCase(dataSource, personId)
    )
}

/** Settings: -Dserver.url (default http://localhost:8080/graphql) and -Dperson.id (required). */
fun main() {
    val serverUrl = System.getProperty("server.url", "http://localhost:8080/graphql")
    // toLongOrNull also turns a non-numeric value such as "abc" into null, so that value exits
    // with status 1 just as a missing one does. Because exitProcess returns Nothing, the elvis
    // branch still types as Long.
    val personId = System.getProperty("person.id")?.toLongOrNull() ?: run {
        System.err.println("Keine Personen-ID: bitte mit -Dperson.id=<Zahl> starten.")
        exitProcess(1)
    }
    // remember keeps a single view model across recompositions of the application content.
    application {
        // Logging out ends the session: on desktop it closes the window and ends the program.
        val viewModel = remember { createViewModel(serverUrl, personId, ::exitApplication) }
        Window(onCloseRequest = ::exitApplication, title = "Arbeitszeiten") {
            MaterialTheme { WorktimesOverviewScreen(viewModel) }
        }
    }
}
