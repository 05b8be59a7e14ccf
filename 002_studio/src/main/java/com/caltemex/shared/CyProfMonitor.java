package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timers that add up the time spent in a piece of work. Starts and pauses may nest; the
 * timer runs from the outermost start to the matching pause, which logs the time at DEBUG level.
 */
public final class CyProfMonitor {

    private static final Map<String, long[]> TIMERS = new HashMap<>();

    private static final int DEPTH = 0;
    private static final int STARTED = 1;
    private static final int TOTAL = 2;

    private CyProfMonitor() {
        throw new CyUtilityCtorException();
    }

    /**
     * Starts (or resumes) a timer.
     *
     * @param name the timer
     */
    public static synchronized void startTimer(String name) {
        final long[] timer = TIMERS.computeIfAbsent(name, k -> new long[3]);
        if (timer[DEPTH]++ == 0) {
            timer[STARTED] = System.nanoTime();
        }
    }

    /**
     * Pauses a timer and logs the time it has run so far.
     *
     * @param name the timer
     */
    public static synchronized void pauseTimer(String name) {
        final long[] timer = TIMERS.get(name);
        if (timer != null && timer[DEPTH] > 0 && --timer[DEPTH] == 0) {
            final long elapsed = System.nanoTime() - timer[STARTED];
            timer[TOTAL] += elapsed;
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("Timer %1$s: %2$d ms, total %3$d ms"), name,
                elapsed / 1_000_000L, timer[TOTAL] / 1_000_000L);
        }
    }
}
