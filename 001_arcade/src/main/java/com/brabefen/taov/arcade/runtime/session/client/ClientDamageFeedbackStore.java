/*
 * Merges damage feedback per kind and body into one running entry, so repeated hits on the same
 * target add up while it is still shown. record sums damage and hits onto a live previous entry,
 * keeps its source hint when the new one is empty, and pushes expiry forward; active prunes
 * expired entries and returns the rest with the latest expiry first.
 */
package com.brabefen.taov.arcade.runtime.session.client;

import com.brabefen.taov.arcade.runtime.fact.BodyHitSourceHint;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ClientDamageFeedbackStore {
    private static final long DEFAULT_TTL_TICKS = 40L;

    private final long ttlTicks;
    /**
     * Keyed by kind and body; re-putting an existing key keeps its original position.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>();

    public ClientDamageFeedbackStore() {
        this(DEFAULT_TTL_TICKS);
    }

    public ClientDamageFeedbackStore(long ttlTicks) {
        this.ttlTicks = Math.max(1L, ttlTicks);
    }

    public void record(DamageFeedbackKind kind,
                       UUID bodyId,
                       double damage,
                       int hitCount,
                       Optional<BodyHitSourceHint> sourceHint,
                       long eventTick,
                       long clientTick) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(bodyId, "bodyId");
        Key key = new Key(kind, bodyId);
        Entry previous = entries.get(key);
        // Negative damage or hit counts are taken as zero.
        double accumulatedDamage = Math.max(0.0D, damage);
        int accumulatedHits = Math.max(0, hitCount);
        // A previous entry still live at this tick, expiry inclusive, is merged; once expired, the
        // new hit starts a fresh total. Example: 4.0 damage expiring at 140 plus 2.5 at client
        // tick 130 gives 6.5 expiring at 170 with the default 40.
        if (previous != null && previous.expiresAtTick() >= clientTick) {
            accumulatedDamage += previous.damage();
            accumulatedHits += previous.hitCount();
            // A hint from an earlier hit survives a later hit that carries none.
            if (sourceHint.isEmpty()) {
                sourceHint = previous.sourceHint();
            }
        }
        // The merged entry takes the latest hit's event tick, not the first one's.
        entries.put(key, new Entry(kind, bodyId, accumulatedDamage, accumulatedHits, sourceHint, Math.max(0L, eventTick), clientTick + ttlTicks));
    }

    public List<Entry> active(long clientTick) {
        // Same inclusive rule as record: an entry whose expiry equals clientTick is kept.
        entries.entrySet().removeIf(entry -> entry.getValue().expiresAtTick() < clientTick);
        var active = new ArrayList<>(entries.values());
        active.sort(Comparator.comparingLong(Entry::expiresAtTick).reversed());
        return List.copyOf(active);
    }

    public void clear() {
        entries.clear();
    }

    public record Entry(DamageFeedbackKind kind,
                        UUID bodyId,
                        double damage,
                        int hitCount,
                        Optional<BodyHitSourceHint> sourceHint,
                        long eventTick,
                        long expiresAtTick) {
        public Entry {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(bodyId, "bodyId");
            damage = Math.max(0.0D, damage);
            hitCount = Math.max(0, hitCount);
            // Null becomes empty, and a hint whose hasAny is false is treated as no hint.
            sourceHint = sourceHint == null ? Optional.empty() : sourceHint.filter(BodyHitSourceHint::hasAny);
            eventTick = Math.max(0L, eventTick);
            expiresAtTick = Math.max(0L, expiresAtTick);
        }
    }

    /**
     * Record equality makes each kind and body pair a distinct map key.
     */
    private record Key(DamageFeedbackKind kind, UUID bodyId) {
        private Key {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(bodyId, "bodyId");
        }
    }
}
