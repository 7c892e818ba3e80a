/*
 * Holds award notices for a fixed number of client ticks after they arrive; active prunes expired
 * entries and returns the rest newest first, by expiry and then by arrival sequence.
 */
package com.brabefen.taov.arcade.runtime.session.client;

import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmAwardNotice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class ClientAwardFeedbackStore {
    private static final long DEFAULT_TTL_TICKS = 60L;

    private final long ttlTicks;
    private final ArrayList<Entry> entries = new ArrayList<>();
    private long nextSequence;

    public ClientAwardFeedbackStore() {
        this(DEFAULT_TTL_TICKS);
    }

    public ClientAwardFeedbackStore(long ttlTicks) {
        // A TTL of zero or less becomes 1.
        this.ttlTicks = Math.max(1L, ttlTicks);
    }

    public void record(TdmAwardNotice notice, long eventTick, long clientTick) {
        Objects.requireNonNull(notice, "notice");
        // Expiry counts from the client tick, not the event tick: with the default 60, a notice
        // recorded at client tick 100 expires at 160.
        entries.add(new Entry(notice, Math.max(0L, eventTick), clientTick + ttlTicks, nextSequence++));
    }

    public List<Entry> active(long clientTick) {
        // An entry expiring at 160 is still returned on tick 160 and dropped on 161.
        entries.removeIf(entry -> entry.expiresAtTick() < clientTick);
        var active = new ArrayList<>(entries);
        // Entries recorded on the same tick share an expiry, so the higher sequence, the later
        // arrival, comes first.
        active.sort(Comparator.comparingLong(Entry::expiresAtTick).reversed()
                .thenComparing(Comparator.comparingLong(Entry::sequence).reversed()));
        return List.copyOf(active);
    }

    public void clear() {
        entries.clear();
        // The sequence restarts at 0 together with the emptied list.
        nextSequence = 0L;
    }

    public record Entry(TdmAwardNotice notice, long eventTick, long expiresAtTick, long sequence) {
        public Entry {
            Objects.requireNonNull(notice, "notice");
            eventTick = Math.max(0L, eventTick);
            expiresAtTick = Math.max(0L, expiresAtTick);
            sequence = Math.max(0L, sequence);
        }
    }
}
