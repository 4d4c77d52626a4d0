/*
 * Talks to the GraphQL server through Apollo to load a person's time records since the start of
 * the current year and to record when work starts and ends. Each method sends one request, maps
 * the returned data with WorktimeMapper into a Success list, and turns GraphQL errors, missing
 * data and thrown exceptions into an Error with a German message. The methods share only the
 * injected client, and this class needs no particular order of calls.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.data.datasource

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Optional
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.exception.ApolloHttpException
import com.apollographql.apollo.exception.ApolloNetworkException
import de.tormetra.mitarbeiterappkmp.EndWorkMutation
import de.tormetra.mitarbeiterappkmp.GetTimerecordsByPersonIdQuery
import de.tormetra.mitarbeiterappkmp.StartWorkMutation
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.dto.WorktimeResult
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model.WorktimeMapper
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

class WorktimeRemoteDataSource(private val apolloClient: ApolloClient) {

    /**
     * The opt-in is needed for Clock.System. The year start comes from the current system time, so
     * the range covered moves forward at each new year.
     */
    @OptIn(ExperimentalTime::class)
    suspend fun loadWorkTimesByUserId(id: String): WorktimeResult {

        try {
            val response = apolloClient.query(
                GetTimerecordsByPersonIdQuery(
                    id,
                    since = Optional.present(DateAndTimeUtils.startOfCurrentYear(Clock.System))
                )
            ).execute()

            // Errors win even when partial data came back. The messages are joined with "; ", so
            // errors "a" and "b" give "GraphQL Error: a; b".
            if (response.hasErrors()) {
                val errorMessages = response.errors?.joinToString("; ") { it.message }
                    ?: "Unbekannter GraphQL error"
                return WorktimeResult.Error("GraphQL Error: $errorMessages")
            }

            val data = response.data
                ?: return WorktimeResult.Error("Keine Daten empfangen. Verbindung pr\u00fcfen.")

            // Records that cannot be mapped are skipped
            val worktimes = data.getTimerecordsByPersonIdSince?.mapNotNull { timeRecordDTO ->
                try {
                    WorktimeMapper.mapToWorktime(timeRecordDTO)
                } catch (e: Exception) {
                    null
                }
            } ?: emptyList()

            // If the server returns a null list, this is still Success, with an empty list rather
            // than an Error.
            return WorktimeResult.Success(worktimes)
        } catch (e: ApolloNetworkException) {
            return WorktimeResult.Error("Keine Netzwerkverbindung", e)
        } catch (e: ApolloHttpException) {
            return WorktimeResult.Error("Server error: ${e.statusCode} - ${e.message}", e)
        } catch (e: Exception) {
            return WorktimeResult.Error("Unerwarteter error: ${e.message}", e)
        }
    }

    /**
     * The instant is sent as its ISO-8601 text from Instant.toString, and the id is sent as a
     * string. On success the result is a one-element list.
     */
    suspend fun startWork(personId: Long, time: Instant) : WorktimeResult {
        return try {
            val response = apolloClient.mutation(
                StartWorkMutation(startTime = time.toString(), personId = personId.toString())
            ).execute()

            // Returns an Error early when the data or its startWork field is null.
            response.data?.startWork
                ?: return WorktimeResult.Error("StartworkTime : StartworkTime Konnte nicht geladen werden")

            if (response.data != null) {
                // Maps the whole response data, not only the startWork field.
                val worktimeNew = WorktimeMapper.mapToWorktime(response.data)
                WorktimeResult.Success(listOf(worktimeNew))
            } else {
                WorktimeResult.Error("Keine Daten vom Server empfangen.")
            }
        } catch (e: ApolloException) {
            WorktimeResult.Error("Serveranfrage fehlgeschlagen", e)
        }
    }

    /**
     * Works like startWork but with the end time, and it catches every Exception, mapping failures
     * included.
     */
    suspend fun endWork(personId: Long, time: Instant): WorktimeResult {
        return try {

            val response = apolloClient.mutation(
                EndWorkMutation(endTime = time.toString(), personId = personId.toString())
            ).execute()

            response.data?.endWork
                ?: return WorktimeResult.Error("EndworkTime : EndworkTime Konnte nicht geladen werden")

            if (response.data != null) {
                val worktimeNew = WorktimeMapper.mapToWorktime(response.data)
                WorktimeResult.Success(listOf(worktimeNew))
            } else {
                WorktimeResult.Error("Keine Daten vom Server empfangen.")
            }
        } catch (e: Exception) {
            WorktimeResult.Error("Serveranfrage fehlgeschlagen", e)
        }
    }
}
