/*
 * Merges damage hits by kind, recipient and target body into insertion-ordered entries and emits
 * them as DamageFeedback batches. record schedules a flush tick: flushIntervalTicks after a hit
 * lands in an empty buffer, or the current tick once any single entry's total reaches the
 * threshold. flushDue drains nothing until that tick arrives, while flushNow drains at once. Both
 * drains clear every entry and the schedule, so the next hit opens a new window.
 */
package com.brabefen.taov.arcade.runtime.match.feedback;

import com.brabefen.taov.arcade.runtime.fact.BodyHitSourceHint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DamageFeedbackBuffer {

    private static final long DEFAULT_FLUSH_INTERVAL_TICKS = 5L;
    private static final double DEFAULT_FLUSH_DAMAGE_THRESHOLD = 10.0D;

    private final long flushIntervalTicks;
    private final double flushDamageThreshold;
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>();
    /**
     * This is -1 exactly when entries is empty, because only positive-damage hits create entries
     * and both drains reset the two together.
     */
    private long nextFlushTick = -1L;

    public DamageFeedbackBuffer() {
        this(DEFAULT_FLUSH_INTERVAL_TICKS, DEFAULT_FLUSH_DAMAGE_THRESHOLD);
    }

    public DamageFeedbackBuffer(long flushIntervalTicks) {
        this(flushIntervalTicks, DEFAULT_FLUSH_DAMAGE_THRESHOLD);
    }

    public DamageFeedbackBuffer(long flushIntervalTicks, double flushDamageThreshold) {
        // The interval is at least one tick. A non-finite or non-positive threshold becomes
        // infinity, which turns off early flushing: (0, -5) gives interval 1 and no threshold
        // flush.
        this.flushIntervalTicks = Math.max(1L, flushIntervalTicks);
        this.flushDamageThreshold = Double.isFinite(flushDamageThreshold) && flushDamageThreshold > 0.0D
            ? flushDamageThreshold
            : Double.POSITIVE_INFINITY;
    }

    /**
     * Shorthand for a TAKEN hit with no source hint.
     */
    public void record(UUID recipientPlayerId, UUID targetBodyId, double damage, long gameTick) {
        record(DamageFeedbackKind.TAKEN, recipientPlayerId, targetBodyId, damage, gameTick, Optional.empty());
    }

    public void record(
        DamageFeedbackKind kind,
        UUID recipientPlayerId,
        UUID targetBodyId,
        double damage,
        long gameTick,
        Optional<BodyHitSourceHint> sourceHint
    ) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(recipientPlayerId, "recipientPlayerId");
        Objects.requireNonNull(targetBodyId, "targetBodyId");
        // Non-positive damage returns before anything is scheduled, so it never opens a window or
        // adds a hit.
        if (damage <= 0.0D) {
            return;
        }
        // nextFlushTick < 0 表示 buffer 为空：第一次 hit 时定锚 flush 时刻。
        final long tick = Math.max(0L, gameTick);
        if (nextFlushTick < 0L) {
            nextFlushTick = tick + flushIntervalTicks;
        }
        final Key key = new Key(kind, recipientPlayerId, targetBodyId);
        // 合并语义：窗口内同 key 多次命中逐 hit 累加；伤害达到阈值时提前到当前 tick flush。
        final Entry entry = entries.get(key);
        if (entry == null) {
            entries.put(key, new Entry(tick, tick, damage, 1, sourceHint));
            // A single hit can trigger the early flush. With the defaults, a first hit of 12 at
            // tick 100 makes the flush due at 100 instead of 105.
            if (damage >= flushDamageThreshold) {
                nextFlushTick = Math.min(nextFlushTick, tick);
            }
            return;
        }
        entry.add(damage, tick, sourceHint);
        // The threshold applies to each entry's own total, not to the sum of all entries. Hits of
        // 4, 4 and 3 at ticks 100, 101 and 102 reach 11 and make the flush due at 102; Math.min
        // keeps any earlier due tick.
        if (entry.damage >= flushDamageThreshold) {
            nextFlushTick = Math.min(nextFlushTick, tick);
        }
    }

    public boolean hasPending() {
        return !entries.isEmpty();
    }

    /**
     * A hit at tick 100 with interval 5 returns an empty list at 104 and the entry at 105. Once
     * due, every pending entry is drained, including ones recorded just before.
     */
    public List<DamageFeedback> flushDue(long gameTick) {
        final long tick = Math.max(0L, gameTick);
        if (nextFlushTick < 0L || tick < nextFlushTick) {
            return List.of();
        }
        return flushNow(tick);
    }

    /**
     * Output follows the order in which keys were first recorded. windowTicks is the flush tick
     * minus the first hit tick, floored at 0: a first hit at 100 flushed at 105 gives 5.
     */
    public List<DamageFeedback> flushNow(long gameTick) {
        final long tick = Math.max(0L, gameTick);
        final ArrayList<DamageFeedback> feedback = new ArrayList<>();
        entries.forEach((key, entry) -> feedback.add(new DamageFeedback(
            key.kind(),
            key.recipientPlayerId(),
            key.targetBodyId(),
            entry.damage,
            entry.hitCount,
            entry.firstHitTick,
            entry.lastHitTick,
            Math.max(0L, tick - entry.firstHitTick),
            entry.sourceHint
        )));
        // Clearing and resetting the schedule together restores the empty-buffer state that record
        // expects before anchoring a new window.
        entries.clear();
        nextFlushTick = -1L;
        return List.copyOf(feedback);
    }

    /**
     * Record equality over all three fields decides merging, so TAKEN and DEALT hits on the same
     * pair stay separate.
     */
    private record Key(DamageFeedbackKind kind, UUID recipientPlayerId, UUID targetBodyId) {

        private Key {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(recipientPlayerId, "recipientPlayerId");
            Objects.requireNonNull(targetBodyId, "targetBodyId");
        }
    }

    /**
     * Mutable running totals for one key, alive only until the next flush.
     */
    private static final class Entry {

        private final long firstHitTick;
        private long lastHitTick;
        private double damage;
        private int hitCount;
        // 代表命中源 = 伤害最大那一次命中的归因；只保留该次命中的 hint，从不把多次命中的来源合并进同一个 hint。
        private double strongestSourceDamage;
        private Optional<BodyHitSourceHint> sourceHint;

        private Entry(
            long firstHitTick,
            long lastHitTick,
            double damage,
            int hitCount,
            Optional<BodyHitSourceHint> sourceHint
        ) {
            this.firstHitTick = firstHitTick;
            this.lastHitTick = lastHitTick;
            this.damage = Math.max(0.0D, damage);
            this.hitCount = Math.max(0, hitCount);
            this.sourceHint = sourceHint == null ? Optional.empty() : sourceHint.filter(BodyHitSourceHint::hasAny);
            // Strength is tracked only for hinted hits; a first hit without a hint leaves 0, so
            // any later hinted hit fills the empty hint.
            this.strongestSourceDamage = this.sourceHint.isPresent() ? this.damage : 0.0D;
        }

        private void add(double damage, long gameTick, Optional<BodyHitSourceHint> sourceHint) {
            final double safeDamage = Math.max(0.0D, damage);
            this.damage += safeDamage;
            this.hitCount++;
            // firstHitTick stays at the first recorded call even if a later call carries an
            // earlier tick; lastHitTick only moves forward.
            this.lastHitTick = Math.max(this.lastHitTick, gameTick);
            final Optional<BodyHitSourceHint> nextSourceHint = sourceHint == null
                ? Optional.empty()
                : sourceHint.filter(BodyHitSourceHint::hasAny);
            // The >= comparison gives ties to the later hit: hint A with 5, then B with 5, keeps
            // B; a later C with 3 leaves B.
            if (nextSourceHint.isPresent() && safeDamage >= this.strongestSourceDamage) {
                this.sourceHint = nextSourceHint;
                this.strongestSourceDamage = safeDamage;
            }
        }
    }
}
