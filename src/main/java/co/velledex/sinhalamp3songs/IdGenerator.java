/*
 * Keeps one process-wide atomic counter, starting at 1000, that each call advances.
 */
package co.velledex.sinhalamp3songs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call, so that PendingIntents made for different
 * tracks are never merged by the system.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        // Atomic, so two threads never get the same value; past Integer.MAX_VALUE it wraps to
        // negative numbers.
        return nextId.getAndIncrement();
    }
}
