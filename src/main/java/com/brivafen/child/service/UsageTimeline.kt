package com.brivafen.child.service

/**
 * Pure, deterministic fold of foreground [ForegroundEvent]s into per-package
 * milliseconds of usage. No Android dependencies, which keeps the tricky bits
 * (double resume, app switches without a pause, window clamping) unit-testable.
 *
 * Accounting model:
 *  - A package accrues time between a RESUMED and the next PAUSED/RESUMED.
 *  - A second RESUMED while one is already open closes the open app's slice
 *    first (the user switched apps without a pause event).
 *  - Time before [windowStart] is dropped.
 *  - Time inside any of the exclusion ranges is not credited.
 */
object UsageTimeline {

    val EMPTY = ForegroundTimelineState()

    fun apply(
        state: ForegroundTimelineState,
        event: ForegroundEvent,
        windowStart: Long,
        exclusions: List<LongRange> = emptyList(),
    ): ForegroundTimelineState = when (event.type) {
        ForegroundEventType.RESUMED -> {
            // Close any open slice (switch w/o pause), then open the new one.
            val closed = if (state.currentPkg != null) {
                credit(state, state.currentPkg, state.currentSince, event.ts, windowStart, exclusions)
            } else state
            // Never let a stale timestamp rewind an already-credited region.
            val since = maxOf(event.ts, state.currentSince)
            closed.copy(currentPkg = event.pkg, currentSince = since)
        }
        ForegroundEventType.PAUSED -> {
            // Only a pause for the open package closes it. currentSince resets to 0, so the next
            // RESUMED's maxOf takes the event time.
            if (state.currentPkg == event.pkg) {
                credit(state, event.pkg, state.currentSince, event.ts, windowStart, exclusions)
                    .copy(currentPkg = null, currentSince = 0L)
            } else {
                // Pause for an app we weren't tracking (or a duplicate) — ignore;
                // crediting an unknown span would fabricate usage.
                state
            }
        }
    }

    fun applyAll(
        state: ForegroundTimelineState,
        events: Iterable<ForegroundEvent>,
        windowStart: Long,
        exclusions: List<LongRange> = emptyList(),
    ): ForegroundTimelineState {
        var s = state
        for (e in events) s = apply(s, e, windowStart, exclusions)
        return s
    }

    /**
     * Closed slices plus the still-open slice credited up to [now], keeping
     * only positive totals. Non-destructive — the state is unchanged.
     */
    fun snapshot(
        state: ForegroundTimelineState,
        now: Long,
        windowStart: Long,
        exclusions: List<LongRange> = emptyList(),
    ): Map<String, Long> {
        val full = if (state.currentPkg == null) state
        else credit(state, state.currentPkg, state.currentSince, now, windowStart, exclusions)
            .copy(currentPkg = null, currentSince = 0L)
        return full.closedMs.filterValues { it > 0L }
    }

    private fun credit(
        state: ForegroundTimelineState,
        pkg: String,
        from: Long,
        to: Long,
        windowStart: Long,
        exclusions: List<LongRange>,
    ): ForegroundTimelineState {
        val start = maxOf(from, windowStart)
        // A `to` earlier than the clamped start collapses the span to zero, so a slice ending
        // before windowStart credits nothing.
        val end = maxOf(start, to)
        if (end <= start) return state
        var creditedMs = end - start
        // Remove the portion overlapping the excluded intervals.
        for (range in exclusions) {
            val lo = maxOf(start, range.first)
            // LongRange.last is inclusive, so adding 1 makes the overlap half-open like [start,
            // end). For example, start 0, end 100 and range 10..19 give lo 10 and hi 20, removing
            // 10 ms.
            val hi = minOf(end, range.last + 1)
            if (hi > lo) creditedMs -= hi - lo
        }
        // Exclusions can cover the whole span, and a non-positive remainder credits nothing.
        if (creditedMs <= 0) return state
        // toMutableMap copies, so the incoming state's map is never changed; snapshot relies on
        // this.
        val map = state.closedMs.toMutableMap()
        map[pkg] = (map[pkg] ?: 0L) + creditedMs
        return state.copy(closedMs = map)
    }
}
