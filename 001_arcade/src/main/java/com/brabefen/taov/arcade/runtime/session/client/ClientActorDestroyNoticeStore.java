/*
 * Keeps the latest actor-destroy notices for display, at most five, each for 100 ticks after the
 * tick it was recorded at.
 */
package com.brabefen.taov.arcade.runtime.session.client;

import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmActorDestroyNotice;

import java.util.ArrayList;
import java.util.List;

public final class ClientActorDestroyNoticeStore {
    private static final long TTL_TICKS = 100L;

    private final ArrayList<Entry> entries = new ArrayList<>();

    public void record(TdmActorDestroyNotice notice, long tick) {
        entries.add(new Entry(notice, tick));
        // Recording a sixth notice drops the oldest one.
        while (entries.size() > 5) {
            entries.removeFirst();
        }
    }

    public List<Entry> active(long tick) {
        // A notice received at tick 10 is dropped once the tick reaches 110.
        entries.removeIf(entry -> tick - entry.receivedTick() >= TTL_TICKS);
        return List.copyOf(entries);
    }

    public void clear() {
        entries.clear();
    }

    public record Entry(TdmActorDestroyNotice notice, long receivedTick) {
    }
}
