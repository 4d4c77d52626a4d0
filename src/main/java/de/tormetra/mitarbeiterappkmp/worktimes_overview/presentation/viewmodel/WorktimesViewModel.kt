/*
 * Loads worktimes through a use case, keeps them in a newest-first cache, and turns that cache
 * into groups by day, week or year for the screen. Each group is keyed by a German date string and
 * gets display data with a title and a summed duration. Start and end requests go through their
 * use cases. On success, the cache is edited locally and regrouped, and a TimerState is kept in
 * step with the UI state by a one-second polling loop and a tick callback. The timer must exist
 * before grouping or starting, so loadWorktimes and startTimer create it first.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.formatSecondsToHHMMSS
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.getDurationFormatted
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.getWeekInfo
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.getYear
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.parseDurationToSeconds
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.parseGermanDateToInstant
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.toGermanDateString
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.toHHMMSS
import de.tormetra.mitarbeiterappkmp.core.domain.util.DateAndTimeUtils.toInstantToday
import de.tormetra.mitarbeiterappkmp.worktimes_overview.data.dto.WorktimeResult
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model.CategoryDisplayData
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model.Worktime
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model.toUiData
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.EndWorkUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.LoadWorktimesUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.LogoutUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.usecase.StartWorkUseCase
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.WorktimeUiData
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.ScreenCategory
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.TimerState
import de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state.WorktimesUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

class WorktimesViewModel(
    private val logoutUseCase: LogoutUseCase,
    private val loadWorktimesUseCase: LoadWorktimesUseCase,
    private val startWorkUseCase: StartWorkUseCase,
    private val endWorkUseCase: EndWorkUseCase
) : ViewModel() {

    /**
     * This is the only mutable screen state, and every change goes through update with copy so no
     * field is lost between concurrent coroutines.
     */
    private val _uiState = MutableStateFlow(WorktimesUiState())
    val uiState: StateFlow<WorktimesUiState> = _uiState.asStateFlow()

    /**
     * Null until the first successful load or the first start, then rebuilt from the cache on
     * every successful load.
     */
    private var timerState: TimerState? = null
    /**
     * Source for every grouping: newest date first after a load, a started entry is prepended, and
     * stopping replaces the open entry.
     */
    private var cachedWorktimes = listOf<Worktime>()
    /**
     * Holds the most recent grouping coroutine so updateWorktimesMap can cancel it.
     */
    private var worktimesMapJob: Job? = null

    init {
        // The list is fetched as soon as the view model is created, so the screen starts in the
        // loading state.
        loadWorktimes()
    }

    private fun loadWorktimes() {
        // Verwende viewModelScope für UI-relevante Coroutinen
        viewModelScope.launch {
            // The old error is cleared, so a refresh after a failure does not keep showing it.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            // On Error the cache and timer stay as they were, so the last grouping remains visible
            // beside the message.
            when (val result = loadWorktimesUseCase()) {
                is WorktimeResult.Success -> {
                    // Ausführen von schweren Berechnungen im Default-Dispatcher
                    val sortedList = withContext(Dispatchers.Default) {
                        // With sortedByDescending, entries with a null date count as smallest and
                        // end up last.
                        result.worktimes.sortedByDescending { it.date }
                    }
                    cachedWorktimes = sortedList

                    // The timer is rebuilt from the fresh list before grouping, so its state
                    // matches the loaded entries.
                    initializeTimer(cachedWorktimes)
                    // Regroups with whatever category is selected at this moment, not the one from
                    // when the load started.
                    updateWorktimesMap(uiState.value.selectedCategory)
                    _uiState.update { it.copy(isLoading = false) }
                }

                is WorktimeResult.Error -> {
                    _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    fun onAction(action: WorktimesScreenAction) {
        when (action) {
            is WorktimesScreenAction.ChangeCategory -> {
                // The category is stored at once; isLoading is only cleared when the grouping job
                // finishes.
                _uiState.update { it.copy(selectedCategory = action.newCat, isLoading = true) }
                updateWorktimesMap(action.newCat)
            }

            is WorktimesScreenAction.Logout -> logoutUseCase()
            is WorktimesScreenAction.Refresh -> loadWorktimes()

            is WorktimesScreenAction.TimerButtonClicked -> {
                viewModelScope.launch {
                    // While the timer runs, a click only opens the confirmation dialog; ending
                    // work is handled by EndWorkTime.
                    if (uiState.value.isTimerActive) {
                        _uiState.update { it.copy(showTimerDialog = true) }
                    } else {
                        // isTimerLoading is cleared by startTimer on success or by the Error
                        // branch below.
                        _uiState.update { it.copy(isTimerLoading = true) }
                        val result = startWorkUseCase()
                        when (result) {
                            is WorktimeResult.Success -> startTimer()
                            is WorktimeResult.Error -> _uiState.update { it.copy(errorMessage = result.message, isTimerLoading = false) }
                        }

                    }
                }
            }

            is WorktimesScreenAction.DismissTimerDialog -> {
                _uiState.update { it.copy(showTimerDialog = false) }
            }

            is WorktimesScreenAction.EndWorkTime -> {
                viewModelScope.launch {
                    // The dialog closes before the request, so a second confirmation cannot be
                    // sent from it while this one runs.
                    _uiState.update { it.copy(showTimerDialog = false, isTimerLoading = true) }
                    // The same LocalTime is later placed on today's date as the end of the open
                    // entry.
                    val result = endWorkUseCase(action.time)
                    when (result) {
                        is WorktimeResult.Success -> stopTimer(endTime = action.time)
                        is WorktimeResult.Error -> _uiState.update { it.copy(errorMessage = result.message, isTimerLoading = false) }
                    }
                    // Runs after either branch; on success stopTimer also clears the flag at the
                    // end of its own coroutine.
                    _uiState.update { it.copy(isTimerLoading = false) }

                }
            }
        }
    }

    private fun updateWorktimesMap(category: ScreenCategory) {
        // A newer grouping replaces an older one that is still running, so the last choice wins.
        worktimesMapJob?.cancel()
        worktimesMapJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            // Wechsle in den Default-Dispatcher und verarbeite die gecachten Arbeitszeiten
            val newWorktimesMap = withContext(Dispatchers.Default) {
                // The when covers all three categories, and each grouping runs on the Default
                // dispatcher.
                when (category) {
                    ScreenCategory.DAY -> categorizeByDay(cachedWorktimes)
                    ScreenCategory.WEEK -> categorizeByWeek(cachedWorktimes)
                    ScreenCategory.YEAR -> categorizeByYear(cachedWorktimes)
                }
            }
            // The map must be in uiState first, because setCategoryDisplayData reads it from
            // there.
            _uiState.update { it.copy(worktimesMap = newWorktimesMap) }
            // This starts its own coroutine and returns at once, so display data can arrive after
            // isLoading has been reset.
            setCategoryDisplayData()
            // UI-Update ausführen. Da dies innerhalb von viewModelScope erfolgt,
            // wird es automatisch im Main-Thread ausgeführt.

            _uiState.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Entries with a null date all share the key "". The descending sort keeps the newest day
     * first, because groupBy keeps the order in which keys first appear.
     */
    private fun categorizeByDay(worktimes: List<Worktime>): Map<String, List<WorktimeUiData>> {
        return worktimes
            .sortedByDescending { it.date }
            .groupBy { it.date?.toGermanDateString() ?: "" }
            .mapValues { (_, entries) ->
                entries.map { it.toUiData() }
            }
    }

    /**
     * Each week group is re-keyed to that week's Monday, sorted descending by that instant with a
     * null key last, and then formatted. The resulting map is ordered newest week first.
     */
    private fun categorizeByWeek(worktimes: List<Worktime>): Map<String, List<WorktimeUiData>> {
        return worktimes
            .groupBy { it.date?.getWeekInfo() }
            .mapKeys { (weekInfo, _) ->
                weekInfo?.let { getFirstDateOfWeek(it.year, it.week) }
            }
            .toList()
            .sortedByDescending { (instant, _) -> instant }
            .associate { (instant, worktimeList) ->
                val formattedDate = instant?.toGermanDateString() ?: ""
                formattedDate to worktimeList.map { it.toUiData() }
            }
    }

    private fun getFirstDateOfWeek(year: Int, week: Int): Instant {
        // The counting treats the week containing January 4 as week 1.
        val jan4 = LocalDate(year = year, month = 1, day = 4)
        // DayOfWeek ordinals start at Monday = 0. For 2025, January 4 is a Saturday (ordinal 5),
        // so firstMonday is December 30, 2024.
        val firstMonday = jan4.minus(DatePeriod(days = jan4.dayOfWeek.ordinal))
        // Continuing the example, week 3 gives December 30 + 14 days = January 13, 2025.
        val targetDate = firstMonday.plus(DatePeriod(days = (week - 1) * 7))
        // Midnight in the device's current time zone, so the result depends on that zone.
        return LocalDateTime(targetDate, LocalTime(0, 0)).toInstant(TimeZone.currentSystemDefault())
    }

    /**
     * Each year is keyed by January 1 of that year, so the visible key is a full date string and
     * not just the year.
     */
    private fun categorizeByYear(worktimes: List<Worktime>): Map<String, List<WorktimeUiData>> {
        return worktimes
            .groupBy { worktime ->
                worktime.date?.run { getYear() }
            }
            .mapKeys { (year, _) ->
                year?.let {
                    LocalDateTime(LocalDate(it, 1, 1), LocalTime(0, 0))
                        .toInstant(TimeZone.currentSystemDefault())
                }
            }
            .toList()
            .sortedByDescending { (instant, _) -> instant } // Sortieren nach year
            .associate { (instant, worktimeList) ->
                val formattedDate = instant?.toGermanDateString() ?: ""
                formattedDate to worktimeList.map { it.toUiData() }
            }
    }


    private fun setCategoryDisplayData() {
        viewModelScope.launch(Dispatchers.Default) {
            // Runs on the Default dispatcher and reads the map and category from uiState.value, so
            // it uses whatever is stored when this coroutine runs.
            val categoryDisplayData = uiState.value.worktimesMap.map { (key, worktimes) ->
                    CategoryDisplayData(
                        key = key,
                        title = when (uiState.value.selectedCategory) {
                            ScreenCategory.DAY -> {
                                // The day title is the first entry's weekday plus the key, or just
                                // the key with a leading space if the group is empty.
                                val weekdayShort = worktimes.firstOrNull()?.weekday ?: ""
                                "$weekdayShort $key" // z. B. "Mo 03.06.2025"
                            }
                            ScreenCategory.WEEK -> {
                                worktimes.firstOrNull()?.let {
                                    // The week title comes from parsing the first entry's date
                                    // string back into an instant. If the group is empty or the
                                    // parse yields null, the fallback text is used.
                                    worktimes.first().date.let { date -> parseGermanDateToInstant(date) }?.getWeekInfo()?.let { weekInfo ->
                                        "KW ${weekInfo.week}/${weekInfo.year}"
                                    }
                                } ?: "Unbekannte Woche"
                            }
                            ScreenCategory.YEAR -> {
                                // The year title is read from the first entry the same way, with
                                // its own fallback text.
                                worktimes.firstOrNull()?.let {parseGermanDateToInstant(it.date)?.getYear()?.toString() } ?: "Unbekanntes Jahr"
                            }
                        },
                        totalHours = calculateWorkTimeSum(worktimes) + " Std.",
                        worktimes = worktimes
                    )
                }

            // Aktualisieren Sie den UI-Status mit den neuen Daten
            _uiState.update { it.copy(categoryDisplayData = categoryDisplayData.associateBy { data -> data.key }) }
        }
    }

    /**
     * Berechnet die Summe der Arbeitszeiten.
     * @param worktimes Liste der WorktimeUiData
     * @return Gesamtdauer formatiert als HH:MM:SS
     */
    private fun calculateWorkTimeSum(worktimes: List<WorktimeUiData>): String {
        // Adds up whole seconds; entries with an empty duration are skipped. For example, 5400 and
        // 2700 seconds give 8100 before formatting.
        var totalSeconds = 0
        for (worktime in worktimes) {
            if(worktime.duration.isNotEmpty())
                totalSeconds += worktime.duration.parseDurationToSeconds()
        }
        return totalSeconds.formatSecondsToHHMMSS()
    }

    private fun startTimer() {
        // After a failed load no timer exists yet; without one, a clock-in would not show.
        if (timerState == null) initializeTimer(cachedWorktimes)
        // The new entry has no end, which is how stopTimer later finds it as the running one.
        val newWorktime = createNewWorktime()
        // Prepending keeps it first among entries that share the current date.
        cachedWorktimes = listOf(newWorktime) + cachedWorktimes
        updateWorktimesMap(uiState.value.selectedCategory)

        // The timer is started after the regroup has been scheduled.
        timerState?.start()

        // Launch a coroutine to update UI state when timer changes
        viewModelScope.launch {
            // Pushes timer values into uiState every second until the timer reports itself
            // inactive. Each successful start launches its own loop.
            while (timerState?.isTimerActive?.value == true) {
                updateTimerInUiState()
                delay(1000)
            }
        }

        _uiState.update { it.copy(isTimerLoading = false) }
    }

    private fun stopTimer(endTime: LocalTime) {
        viewModelScope.launch {
            // The open entry with the latest start is picked, and then matched by equality when
            // the list is rebuilt.
            val lastWorktime = cachedWorktimes.sortedByDescending { it.start }.firstOrNull { it.end == null }
            cachedWorktimes = if(lastWorktime!=null) {

                // The duration is measured from the entry's start to endTime on today's date.
                val duration = getDurationFormatted(lastWorktime.start, endTime.toInstantToday())
                cachedWorktimes.map {
                    if (it == lastWorktime)
                        lastWorktime.copy(
                            end = endTime.toInstantToday(),
                            duration = duration
                        )
                    else it
                }
            }
            else cachedWorktimes

            // The timer is stopped even when no open entry was found, so the UI leaves the running
            // state in both cases.
            timerState?.stop()

            updateWorktimesMap(uiState.value.selectedCategory)
            // Copies the stopped timer's values into uiState right away instead of waiting for the
            // polling loop.
            updateTimerInUiState()
            _uiState.update { it.copy(isTimerLoading = false) }
        }
    }

    private fun updateTimerInUiState() {
        // When no timer exists this does nothing, so uiState keeps its last values.
        timerState?.let { timer ->
            _uiState.update {
                it.copy(
                    isTimerActive = timer.isTimerActive.value,
                    timerSeconds = timer.timeInSeconds.intValue,
                    startTime = timer.startTime.value
                )
            }
        }
    }

    private fun initializeTimer(worktimes: List<Worktime>) {
        // The timer is built from the given list and tied to viewModelScope, so it shares the view
        // model's lifetime.
        timerState = TimerState(worktimes, viewModelScope)

        // Each tick copies the timer values into uiState, in addition to the polling loop in
        // startTimer.
        timerState?.onTimerTick = {
            updateTimerInUiState()
        }

// Initialer UI-Status
        if (timerState?.isTimerActive != null && timerState?.timeInSeconds != null && timerState?.startTime != null) {
            // Seeds uiState right after creation, so the screen shows the timer state before the
            // first tick.
            _uiState.update {
                it.copy(
                    isTimerActive = timerState!!.isTimerActive.value,
                    timerSeconds = timerState!!.timeInSeconds.intValue,
                    startTime = timerState!!.startTime.value
                )
            }
        }
    }

    /**
     * Builds a local, still-open entry at the current instant so the cache shows the started work
     * at once.
     */
    private fun createNewWorktime(): Worktime {
        val now: Instant = Clock.System.now()
        val currentDate = now.toLocalDateTime(TimeZone.currentSystemDefault()).date

        // Maps the weekday enum name to a German short name; an unknown name falls back to "??".
        val weekdayMap = mapOf(
            "MONDAY" to "Mo",
            "TUESDAY" to "Di",
            "WEDNESDAY" to "Mi",
            "THURSDAY" to "Do",
            "FRIDAY" to "Fr",
            "SATURDAY" to "Sa",
            "SUNDAY" to "So"
        )
        // Date and start are the same instant, and the duration starts at zero seconds.
        return Worktime(
            date = now,
            weekday = weekdayMap[currentDate.dayOfWeek.name] ?: "??",
            start = now,
            end = null,
            duration = 0L.toHHMMSS(),
            type = "Arbeitszeit"
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Lets the timer release what it holds when the view model is cleared.
        timerState?.cleanup()
    }
}
