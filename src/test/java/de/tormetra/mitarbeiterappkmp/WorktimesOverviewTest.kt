/*
 * Drives the app end to end: each test builds the view model with createViewModel against a
 * MockWebServer, queues GraphQL JSON answers in the order the app will request them, and then
 * checks either the view model's state flow or the Compose UI. The server hands out queued
 * responses first in, first out, so the first answer serves the initial load and later ones serve
 * the clock-in or clock-out mutation. Helpers build records in the backend's JSON shape and wait
 * up to ten seconds for a state or a node. stop restores the default time zone that the midnight
 * test changes.
 */
package de.tormetra.mitarbeiterappkmp

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.WorktimeUiData
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.WorktimesUiState
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.ui.WorktimesOverviewScreen
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel.WorktimesScreenAction
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel.WorktimesViewModel
import java.time.ZoneOffset
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.todayIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What a user does on the worktimes overview, through the parts as main() joins them, against a mock backend. */
@OptIn(ExperimentalTestApi::class)
class WorktimesOverviewTest {
    /**
     * JUnit 5 creates a new test instance per test method, so each test gets a fresh server and
     * queue.
     */
    private val server = MockWebServer()
    /**
     * Set by the logout callback handed to createViewModel and read by the logout test.
     */
    private var loggedOut = false

    /**
     * Saved at construction so stop can undo the zone change made by the midnight test.
     */
    private val zone = java.util.TimeZone.getDefault()

    @AfterEach
    fun stop() {
        server.shutdown()
        java.util.TimeZone.setDefault(zone)
    }

    /**
     * Person id 7 is what the request assertions look for, sent as the string "7". The callback
     * records the logout instead of exiting the process.
     */
    private fun viewModel() = createViewModel(server.url("/graphql").toString(), 7) { loggedOut = true }

    /**
     * MockResponse defaults to status 200, so the body arrives as a successful GraphQL reply.
     */
    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    /**
     * Instant.toString gives ISO-8601 text that the app parses back. A null end is written as JSON
     * null, which makes the record open, e.g. {"start":"…","end":null,…}.
     */
    private fun record(start: Instant, end: Instant?) =
        """{"start":"$start","end":${end?.let { "\"$it\"" }},"timerecordtype":{"description":"Arbeitszeit"}}"""

    /**
     * Wraps the records as the answer to getTimerecordsByPersonIdSince; with no arguments the
     * answer is an empty list.
     */
    private fun answerRecords(vararg records: String) =
        answer("""{"data":{"getTimerecordsByPersonIdSince":[${records.joinToString(",")}]}}""")

    /**
     * Local wall-clock times in June 2025 in the current zone, so dates, weeks and totals come out
     * the same in any zone the app reads them in.
     */
    private fun local(day: Int, hour: Int, minute: Int = 0) =
        LocalDateTime(2025, 6, day, hour, minute).toInstant(TimeZone.currentSystemDefault())

    /** Three entries over two weeks of June 2025: 8.5 h on Mon 2nd, 4 h on Tue 3rd, 1 h on Tue 10th. */
    private fun answerTwoWeeks() = answerRecords(
        record(local(3, 8), local(3, 12)), record(local(2, 8), local(2, 16, 30)), record(local(10, 9), local(10, 10))
    )

    /**
     * first suspends until a state matching the condition is emitted; withTimeout turns a hang
     * into a failure after ten seconds.
     */
    private fun WorktimesViewModel.await(condition: (WorktimesUiState) -> Boolean): WorktimesUiState =
        runBlocking { withTimeout(10_000) { uiState.first(condition) } }

    private fun ComposeUiTest.show(viewModel: WorktimesViewModel) =
        setContent { MaterialTheme { WorktimesOverviewScreen(viewModel) } }

    /**
     * Polls until at least one node matches; fetchSemanticsNodes gives an empty list rather than
     * failing while none do.
     */
    private fun ComposeUiTest.await(matcher: SemanticsMatcher) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With substring set, text need only contain the given part, used where the last digit of a
     * duration can vary.
     */
    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring))

    /** Shows a person clocked in two hours ago and opens the clock-out dialog. */
    private fun ComposeUiTest.openClockOutDialog() {
        // Both answers are queued before show, since the view model starts loading as soon as it
        // is built. The load gets the open record, and the endWork reply closes it at now, two
        // hours after its start.
        val start = Clock.System.now().minus(120.minutes)
        answerRecords(record(start, null))
        answer("""{"data":{"endWork":${record(start, Clock.System.now())}}}""")
        show(viewModel())
        // Matching is exact, so "Nicht eingestempelt" does not satisfy this wait; only a resumed
        // timer does.
        awaitText("Eingestempelt")
        onNodeWithContentDescription("Ausstempeln").performClick()
    }

    @Test
    fun `overview loads the year's worktimes grouped by day, newest first, with totals`() {
        answerTwoWeeks()
        // Three distinct days give three groups in the default DAY category.
        val state = viewModel().await { it.categoryDisplayData.size == 3 }
        val groups = state.categoryDisplayData.values.toList()
        // Newest first (10th, 3rd, 2nd), although the backend answered in another order.
        assertEquals(listOf("Di 10.06.2025", "Di 03.06.2025", "Mo 02.06.2025"), groups.map { it.title })
        // 08:00 to 16:30 on the 2nd is 8.5 h; the 3rd has 4 h and the 10th 1 h.
        assertEquals(listOf("01:00:00 Std.", "04:00:00 Std.", "08:30:00 Std."), groups.map { it.totalHours })
        assertEquals(WorktimeUiData("10.06.2025", "Di", "09:00", "10:00", "01:00:00", "Arbeitszeit"), groups[0].worktimes.single())
        // The load is the first request. Its variables carry the person id as a string and since
        // as the start of the current year, e.g. "2025-01-01T00:00:00Z" for a run in 2025 in UTC.
        val sent = server.takeRequest().body.readUtf8()
        assertTrue(sent.contains("\"id\":\"7\"") && sent.contains("\"since\":\"${DateAndTimeUtils.startOfCurrentYear(Clock.System)}\""), sent)
    }

    @Test
    fun `switching to Woche and Jahr regroups with titles and totals`() = runComposeUiTest {
        answerTwoWeeks()
        show(viewModel())
        awaitText("Di 10.06.2025")
        onNodeWithText("Woche").performClick()
        // KW 24 holds only the 10th, while KW 23 holds the 2nd and 3rd: 8:30 + 4:00 = 12:30.
        awaitText("KW 24/2025")
        awaitText("KW 23/2025")
        awaitText("12:30:00 Std.")
        onNodeWithText("Jahr").performClick()
        // The year view sums all three entries, 8:30 + 4:00 + 1:00 = 13:30, under the title
        // "2025".
        awaitText("13:30:00 Std.")
        onNodeWithText("2025").assertExists()
    }

    @Test
    fun `clocking in starts the timer and adds an open entry`() = runComposeUiTest {
        // An empty load first, then the startWork reply with an open record starting now.
        answerRecords()
        answer("""{"data":{"startWork":${record(Clock.System.now(), null)}}}""")
        show(viewModel())
        // The toggle is described as "Einstempeln" while clocked out and switches to "Ausstempeln"
        // once the start succeeds.
        await(hasContentDescription("Einstempeln"))
        onNodeWithContentDescription("Einstempeln").performClick()
        await(hasContentDescription("Ausstempeln"))
        // The timer counts from the returned start, so one second later the line reads "Seit:
        // 00:00:01".
        awaitText("Seit: 00:00:01")
        onNodeWithText("Eingestempelt").assertExists()
        // "Arbeitszeit" is the type of the new open entry, shown in the list.
        onNodeWithText("Arbeitszeit").assertExists()
        // Discards the load request so that the next one taken is the start mutation.
        server.takeRequest()
        val sent = server.takeRequest().body.readUtf8()
        // The request must name the StartWork operation and carry the person id as the string "7".
        assertTrue(sent.contains("StartWork") && sent.contains("\"personId\":\"7\""), sent)
    }

    @Test
    fun `clocking out through the dialog closes the entry, dismissing keeps the timer`() = runComposeUiTest {
        openClockOutDialog()
        // Waits for the dialog's title before dismissing it.
        awaitText("Zeit wählen")
        // A click beside the dialog dismisses it.
        onAllNodes(isRoot())[0].performMouseInput { click(Offset(5f, 400f)) }
        // Passes once no dialog node is left in the tree.
        waitUntil { onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        // Dismissing sent no endWork, so the person is still clocked in.
        onNodeWithText("Eingestempelt").assertExists()

        onNodeWithContentDescription("Ausstempeln").performClick()
        // Restricted to nodes inside the dialog, so the dialog's own button is clicked and not the
        // floating one.
        onNode(hasText("Ausstempeln") and hasAnyAncestor(isDialog())).performClick()
        awaitText("Nicht eingestempelt")
        // Only the prefix is fixed, so the closed entry's two hours may carry a few seconds more.
        awaitText("02:00:0", substring = true)
        // The first request was the load; the second must be the EndWork mutation for person "7".
        server.takeRequest()
        val sent = server.takeRequest().body.readUtf8()
        assertTrue(sent.contains("EndWork") && sent.contains("\"personId\":\"7\""), sent)
    }

    @Test
    fun `a shift begun before midnight is clocked out after it`() = runComposeUiTest {
        // A zone in which it is now between 00:01:30 and 00:02:30, two hours after the clock-in.
        val offsetSeconds = (150 - Clock.System.now().epochSeconds + 43_200).mod(86_400) - 43_200
        // Whole minutes only: the offset is floored to a multiple of 60. Example: at 10:00:00 UTC
        // (36000 s into the day), (150 − 36000 + 43200) mod 86400 − 43200 = −35850, floored to
        // −35880, which makes local time 00:02:00. Flooring lowers the local time by under a
        // minute, and the ±12 h range stays within what ZoneOffset accepts.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(Math.floorDiv(offsetSeconds, 60) * 60)))
        openClockOutDialog()
        // Clicks the "01" entry inside the dialog; the assertion below expects the end at 00:01 of
        // the new local day.
        onNode(hasText("01") and hasAnyAncestor(isDialog())).performClick()
        onNode(hasText("Ausstempeln") and hasAnyAncestor(isDialog())).performClick()
        awaitText("Nicht eingestempelt")
        server.takeRequest()
        // The expected end lies on today's local date, not on the date of the clock-in two hours
        // earlier.
        val end = LocalDateTime(Clock.System.todayIn(TimeZone.currentSystemDefault()), LocalTime(0, 1))
        assertTrue(server.takeRequest().body.readUtf8().contains("\"endTime\":\"${end.toInstant(TimeZone.currentSystemDefault())}\""))
    }

    @Test
    fun `an open record on the backend resumes the timer from its start`() {
        // The open record started 90 minutes ago, so the timer must resume from that start.
        answerRecords(record(Clock.System.now().minus(90.minutes), null))
        val viewModel = viewModel()
        // Right after the load the timer shows at least 90 minutes, and the next assertion
        // requires it to be under ten seconds more.
        val resumed = viewModel.await { it.isTimerActive && it.timerSeconds >= 90 * 60 }
        assertTrue(resumed.timerSeconds < 90 * 60 + 10)
        // A later, larger value shows that the timer keeps ticking.
        viewModel.await { it.timerSeconds > resumed.timerSeconds }
    }

    @Test
    fun `refresh clears a load error and shows records added meanwhile`() {
        // The first load fails with HTTP 500; the refresh receives the queued record.
        server.enqueue(MockResponse().setResponseCode(500))
        answerRecords(record(local(3, 8), local(3, 12)))
        val viewModel = viewModel()
        viewModel.await { it.errorMessage != null && !it.isLoading }
        viewModel.onAction(WorktimesScreenAction.Refresh)
        // Day-view keys are German dates, so only the 3 June record is left once the error is
        // cleared.
        viewModel.await { it.errorMessage == null && it.categoryDisplayData.keys == setOf("03.06.2025") }
    }

    @Test
    fun `the logout icon ends the session`() = runComposeUiTest {
        answerRecords()
        show(viewModel())
        onNodeWithContentDescription("Abmelden").performClick()
        // Asserted right after the click, so the logout callback must run during the click itself.
        assertTrue(loggedOut)
    }

    @Test
    fun `with the backend stopped the message shows on screen`() = runComposeUiTest {
        // Starting and then stopping the server leaves a URL that nothing listens on, so the load
        // cannot connect.
        server.start()
        server.shutdown()
        show(viewModel())
        // The failed connection reaches the screen as the data source's no-data message.
        awaitText("Keine Daten empfangen. Verbindung prüfen.")
        // The clock-in button stays available after a failed load.
        onNodeWithContentDescription("Einstempeln").assertExists()
    }

    @Test
    fun `a failed clock-in leaves the timer stopped, a later one starts it even after a failed load`() {
        // Queued in order: a failed load, a startWork reply carrying a GraphQL error, and then a
        // good startWork reply.
        server.enqueue(MockResponse().setResponseCode(500))
        answer("""{"data":{"startWork":null},"errors":[{"message":"Person unbekannt"}]}""")
        answer("""{"data":{"startWork":${record(Clock.System.now(), null)}}}""")
        val viewModel = viewModel()
        viewModel.await { it.errorMessage != null && !it.isLoading }
        viewModel.onAction(WorktimesScreenAction.TimerButtonClicked)
        // The start failure's message begins with "StartworkTime"; the wait also needs the timer's
        // loading flag cleared.
        val failed = viewModel.await { it.errorMessage!!.startsWith("StartworkTime") && !it.isTimerLoading }
        assertEquals(false, failed.isTimerActive)
        viewModel.onAction(WorktimesScreenAction.TimerButtonClicked)
        // The second click uses the good reply, and the timer starts even though errorMessage was
        // set earlier.
        viewModel.await { it.isTimerActive && !it.isTimerLoading }
    }
}
