/*
 * Decides whether an automatic secondary cannon should drop its current target for a challenger,
 * and returns a state the caller must pass back on the next call. A challenger with clearly higher
 * priority wins at once. A lower-priority challenger, or one that is too far away, keeps the
 * current target and resets the state. An equal-priority challenger that is near enough must stay
 * the same track for a confirmation period before a switch is reported.
 */
package com.brabefen.taov.weapons.content.autocannon;

import com.brabefen.taov.core.firecontrol.TargetTrackKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AutomaticSecondaryTargetSwitchPolicy {
    /**
     * Priorities within this tolerance count as equal, so tiny floating-point differences fall
     * through to the distance and confirmation checks.
     */
    private static final double EPSILON = 1.0e-9;

    private AutomaticSecondaryTargetSwitchPolicy() {
    }

    static @NotNull Decision evaluate(
            @NotNull Candidate current,
            @Nullable Candidate challenger,
            @NotNull State state,
            long gameTick,
            double switchDistanceRatio,
            int confirmationTicks
    ) {
        if (challenger == null) {
            return Decision.keep(State.none());
        }
        if (challenger.priority() > current.priority() + EPSILON) {
            return Decision.switchNow();
        }
        if (challenger.priority() < current.priority() - EPSILON) {
            return Decision.keep(State.none());
        }
        // Example: with a ratio of 0.75 and the current target at 100, a challenger at 80 keeps
        // the current target and clears the state, while one at 75 goes on to confirmation.
        if (challenger.distance() > current.distance() * clampRatio(switchDistanceRatio)) {
            return Decision.keep(State.none());
        }

        // Same priority and close enough: switch only once the same challenger has persisted long enough.
        long sinceTick = challenger.key().equals(state.challengerKey()) ? state.sinceTick() : gameTick;
        State next = new State(challenger.key(), sinceTick);
        // Example: with confirmationTicks 5 and first sighting at tick 100, ticks 100 to 104 keep
        // the target and tick 105 switches. Values below 1 count as 1, so at least one tick always
        // passes before a switch.
        return gameTick - sinceTick >= Math.max(1, confirmationTicks)
                ? Decision.switchNow()
                : Decision.keep(next);
    }

    /**
     * Non-finite ratios fall back to 0.75 and others are clamped to 0..1, so a ratio of 0 admits
     * only a challenger at distance 0.
     */
    private static double clampRatio(double ratio) {
        if (!Double.isFinite(ratio)) {
            return 0.75;
        }
        return Math.max(0.0, Math.min(1.0, ratio));
    }

    record Candidate(@NotNull TargetTrackKey key, double priority, double distance) {
        /**
         * A non-finite priority becomes 0, and a negative or non-finite distance becomes infinity,
         * which fails the distance check against any finite current distance.
         */
        Candidate {
            priority = Double.isFinite(priority) ? priority : 0.0;
            distance = Double.isFinite(distance) && distance >= 0.0 ? distance : Double.POSITIVE_INFINITY;
        }
    }

    /**
     * challengerKey is the equal-priority track being confirmed and sinceTick is the tick it was
     * first seen; none() means no confirmation is pending.
     */
    record State(@Nullable TargetTrackKey challengerKey, long sinceTick) {
        static @NotNull State none() {
            return new State(null, 0L);
        }
    }

    record Decision(boolean switchTarget, @NotNull State nextState) {
        private static @NotNull Decision keep(@NotNull State state) {
            return new Decision(false, state);
        }

        private static @NotNull Decision switchNow() {
            return new Decision(true, State.none());
        }
    }
}
