/*
 * Tracks a worktime clock as Compose state, seeded from a list whose first entry counts as the
 * most recent. Construction checks whether that entry is still open, sets the elapsed seconds
 * since its start, and launches a one-second ticker in the caller's scope. start() and stop()
 * switch the active flag, record timestamps as ISO strings from Clock.System, and control the
 * ticker, which runs until the flag turns false. cleanup() cancels the ticker without changing
 * state.
 */
package de.tormetra.mitarbeiterappkmp.worktimes_overview.presentation.state

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.tormetra.mitarbeiterappkmp.worktimes_overview.domain.model.Worktime

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TimerState(
    worktimes: List<Worktime>,
    private val scope: CoroutineScope
) {
    private var timerJob: Job? = null
    /**
     * Called after each one-second increment; while null, ticks only update timeInSeconds.
     */
    var onTimerTick: (() -> Unit)? = null

    var isTimerActive: MutableState<Boolean> = mutableStateOf(false)
    var timeInSeconds: MutableIntState = mutableIntStateOf(0)
    var startTime: MutableState<String?> = mutableStateOf<String?>(null)
    var endTime by mutableStateOf<String?>(null)

    init {
        initIsTimerActive(worktimes)
        startTime.value = worktimes.firstOrNull()?.start?.toString()
        timeInSeconds.intValue = getInitialTimeInSeconds(worktimes)
    }

    private fun startTimer() {
        // start() sets the flag first, so this guard only stops calls made while the clock is
        // inactive.
        if (!isTimerActive.value) return

        // Cancelling the old job keeps one ticker, so repeated start() calls don't double-count
        // seconds.
        timerJob?.cancel()
        timerJob = scope.launch {
            // Clearing the flag through setIsTimerActive(false) lets one pending tick through
            // before the loop exits; stop() cancels it at once.
            while (isTimerActive.value) {
                delay(1000L)
                timeInSeconds.intValue += 1
                onTimerTick?.invoke()
            }
        }
    }

    /**
     * The counter and start time reset, so the next start() counts from zero.
     */
    fun stop() {
        isTimerActive.value = false
        timerJob?.cancel()
        startTime.value = null
        timeInSeconds.intValue = 0
        endTime = Clock.System.now().toString()
    }

    fun start() {
        setIsTimerActive(true)
        startTime.value = Clock.System.now().toString()
        startTimer()
    }

    private fun initIsTimerActive(worktimes: List<Worktime>) {
        if (worktimes.isEmpty()) {
            isTimerActive.value = false
        } else {
            // The first entry is the most recent worktime; without an end it is still running.
            val lastWorktime = worktimes.first()
            isTimerActive.value = lastWorktime.end == null
            if (isTimerActive.value) {
                timerJob?.cancel()
                // Launched here instead of via start(), so startTime keeps the entry's start
                // rather than now.
                timerJob = scope.launch {
                    while (isTimerActive.value) {
                        delay(1000L)
                        timeInSeconds.intValue += 1
                        onTimerTick?.invoke()
                    }
                }
            }
        }
    }

    private fun getInitialTimeInSeconds(worktimes: List<Worktime>): Int {
        val lastWorktime = worktimes.firstOrNull() ?: return 0
        val startTime = lastWorktime.start

        return if (lastWorktime.end == null && startTime != null) {
            try {
                val now = Clock.System.now()
                // Subtracting two Instants yields a Duration, so a start 90 minutes ago gives 5400
                // seconds.
                val diff = now - startTime
                diff.inWholeSeconds.toInt()
            } catch (e: Exception) {
                0
            }
        } else {
            0
        }
    }

    fun setIsTimerActive(active: Boolean) {
        isTimerActive.value = active
    }

    fun cleanup() {
        timerJob?.cancel()
        timerJob = null
    }
}
