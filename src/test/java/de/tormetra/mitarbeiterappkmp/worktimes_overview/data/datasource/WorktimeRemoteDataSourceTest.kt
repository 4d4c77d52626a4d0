/*
 * Runs WorktimeRemoteDataSource against a MockWebServer with one canned GraphQL body per call, in
 * order. It checks how records, GraphQL errors, HTTP failures and null mutation results come back
 * as WorktimeResult. Messages are compared exactly, so changing their wording in the data source
 * breaks these tests.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.data.datasource

import com.apollographql.apollo.ApolloClient
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.dto.WorktimeResult
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WorktimeRemoteDataSourceTest {
    private val server = MockWebServer()
    private val dataSource = WorktimeRemoteDataSource(
        ApolloClient.Builder().serverUrl(server.url("/graphql").toString()).build()
    )
    private val now = Instant.parse("2025-06-03T10:00:00Z")

    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    @AfterEach
    fun stop() = server.shutdown()

    @Test
    fun `records are mapped and one with a broken or missing timestamp is kept`() = runBlocking {
        answer(
            """{"data":{"getTimerecordsByPersonIdSince":[
            {"start":"2025-06-03T08:00:00Z","end":"2025-06-03T16:30:00Z","timerecordtype":{"description":"Arbeitszeit"}},
            {"start":"kaputt","end":null,"timerecordtype":{"description":"Urlaub"}}]}}"""
        )
        // If an Error came back instead, the cast throws and fails the test.
        val result = dataSource.loadWorkTimesByUserId("7") as WorktimeResult.Success
        assertEquals(2, result.worktimes.size)
        // 08:00 to 16:30 is 8 h 30 min.
        assertEquals("08:30:00", result.worktimes[0].duration)
        assertEquals(Instant.parse("2025-06-03T16:30:00Z"), result.worktimes[0].end)
        // "kaputt" does not parse, so start is null, yet the record stays in the list with its
        // type.
        assertNull(result.worktimes[1].start)
        // With start unparsed and end null, the duration is empty.
        assertEquals("", result.worktimes[1].duration)
        assertEquals("Urlaub", result.worktimes[1].type)
        val sent = server.takeRequest().body.readUtf8()
        // since depends on the current year, so only its presence is checked.
        assertEquals(true, sent.contains("\"id\":\"7\"") && sent.contains("\"since\":"), sent)
    }

    @Test
    fun `GraphQL errors and missing data become error messages`() = runBlocking {
        answer("""{"data":null,"errors":[{"message":"Person unbekannt"}]}""")
        // The server's error message comes back prefixed with "GraphQL Error: ".
        assertEquals("GraphQL Error: Person unbekannt", (dataSource.loadWorkTimesByUserId("7") as WorktimeResult.Error).message)
        // HTTP 500 with an empty body ends in the same no-data message the app test sees when
        // nothing listens.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(
            "Keine Daten empfangen. Verbindung pr\u00fcfen.",
            (dataSource.loadWorkTimesByUserId("7") as WorktimeResult.Error).message
        )
    }

    @Test
    fun `start and end return the record, or their own error when the backend answers null`() = runBlocking {
        answer("""{"data":{"startWork":{"start":"2025-06-03T10:00:00Z","end":null,"timerecordtype":{"description":"Arbeitszeit"}}}}""")
        // The canned start equals now, and it parses back to the same instant.
        val started = dataSource.startWork(7, now) as WorktimeResult.Success
        assertEquals(now, started.worktimes.single().start)
        // A null startWork without an errors list gives the start-specific message.
        answer("""{"data":{"startWork":null}}""")
        assertEquals(
            "StartworkTime : StartworkTime Konnte nicht geladen werden",
            (dataSource.startWork(7, now) as WorktimeResult.Error).message
        )
        // The same for endWork, with its own message.
        answer("""{"data":{"endWork":null}}""")
        assertEquals(
            "EndworkTime : EndworkTime Konnte nicht geladen werden",
            (dataSource.endWork(7, now) as WorktimeResult.Error).message
        )
    }
}
