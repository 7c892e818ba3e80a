/*
 * Counts destroy events in a streak: a record within the previous entry's TTL adds one and extends
 * expiry, otherwise the count restarts at 1. With the default 40, records at ticks 0 and 30 give
 * count 2 expiring at 70, and a third at 71 resets to 1.
 */
package com.brabefen.taov.arcade.runtime.session.client;

import java.util.Optional;

public final class ClientDestroyFeedbackStore {
    private static final long DEFAULT_TTL_TICKS = 40L;

    private final long ttlTicks;
    private Entry entry;

    public ClientDestroyFeedbackStore() {
        this(DEFAULT_TTL_TICKS);
    }

    public ClientDestroyFeedbackStore(long ttlTicks) {
        this.ttlTicks = Math.max(1L, ttlTicks);
    }

    public void record(long clientTick) {
        int count = entry != null && entry.expiresAtTick() >= clientTick
                ? entry.count() + 1
                : 1;
        entry = new Entry(count, clientTick + ttlTicks);
    }

    public Optional<Entry> active(long clientTick) {
        if (entry != null && entry.expiresAtTick() >= clientTick) {
            return Optional.of(entry);
        }
        // Drops an expired entry; record would start a new streak from 1 either way.
        entry = null;
        return Optional.empty();
    }

    public void clear() {
        entry = null;
    }

    public record Entry(int count, long expiresAtTick) {
        public Entry {
            // A count below 1 is raised to 1.
            count = Math.max(1, count);
            expiresAtTick = Math.max(0L, expiresAtTick);
        }
    }
}
