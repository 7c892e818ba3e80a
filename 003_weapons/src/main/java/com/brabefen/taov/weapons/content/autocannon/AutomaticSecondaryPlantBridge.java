/*
 * Passes signals between physics-substep writers and the game-tick reader without locks. Each
 * input write folds into an immutable InputSnapshot through AtomicReference.updateAndGet. Once per
 * tick, observe reads the latest snapshot, consumes any pending clear edge and judges whether the
 * target is still fresh. It returns copies of the vectors. The tick side publishes an immutable
 * Output, and read answers each port from it. The observed and cleared sequences, the receive tick
 * and the last TTL are plain unsynchronised fields that only observe touches.
 */
package com.brabefen.taov.weapons.content.autocannon;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * 物理端口输入与输出信号的原子交接点。
 * 观测结果中的向量均为防御性复制。
 */
final class AutomaticSecondaryPlantBridge {
    private final AtomicReference<InputSnapshot> input = new AtomicReference<>(InputSnapshot.empty());
    private final AtomicReference<Output> output = new AtomicReference<>(Output.invalid());
    private final AtomicBoolean pendingClear = new AtomicBoolean();

    private long observedKinematicsSequence = Long.MIN_VALUE;
    private long clearedKinematicsSequence = Long.MIN_VALUE;
    private long receiveGameTick = Long.MIN_VALUE;
    private int observedTtlTicks;

    void write(@NotNull String port, @NotNull SignalValue value, long sequence) {
        // updateAndGet may run the function again under contention. The only side effect inside is
        // setting pendingClear to true, which is harmless to repeat.
        input.updateAndGet(previous -> previous.with(port, value, sequence, pendingClear));
    }

    @Nullable SignalValue read(@NotNull String port) {
        // Builds the signal from the latest published output; unknown ports give null.
        return output.get().signal(port);
    }

    @NotNull Observation observe(long gameTick) {
        InputSnapshot snapshot = input.get();
        // A clear is consumed once. It records the current kinematics sequence, so the target
        // stays invalid until a newer position or velocity write arrives.
        boolean clearConsumed = pendingClear.getAndSet(false);
        if (clearConsumed) clearedKinematicsSequence = snapshot.kinematicsSequence;

        boolean ttlChanged = snapshot.ttlTicks != observedTtlTicks;
        if (ttlChanged) observedTtlTicks = snapshot.ttlTicks;

        // Only a new kinematics sequence resets the freshness clock; a TTL or clear write does
        // not.
        if (snapshot.kinematicsSequence != observedKinematicsSequence) {
            observedKinematicsSequence = snapshot.kinematicsSequence;
            receiveGameTick = gameTick;
        }

        // A target received at tick 100 with TTL 20 is valid through tick 120 and invalid from
        // tick 121. A TTL of 0 is never valid, and the empty snapshot is invalid because it is
        // uninitialized.
        boolean valid = snapshot.initialized
                && snapshot.kinematicsSequence > clearedKinematicsSequence
                && snapshot.ttlTicks > 0
                && gameTick - receiveGameTick <= snapshot.ttlTicks;
        return new Observation(
                valid,
                new Vector3d(snapshot.position),
                new Vector3d(snapshot.velocity),
                clearConsumed,
                ttlChanged
        );
    }

    void publish(@NotNull Output next) {
        output.set(next);
    }

    record Observation(boolean valid, @NotNull Vector3d position, @NotNull Vector3d velocity, boolean clearConsumed, boolean ttlChanged) {}

    record Output(
            boolean targetValid,
            boolean solutionValid,
            double rawYaw,
            double rawPitch,
            double driveYaw,
            double drivePitch,
            double predictionConfidence
    ) {
        /**
         * Used as the starting output, so reads before the first publish report both flags false.
         */
        static @NotNull Output invalid() {
            return new Output(false, false, 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        private @Nullable SignalValue signal(@NotNull String port) {
            return switch (port) {
                // Each read creates a new signal value from the stored field.
                case AutomaticSecondaryCannonControllerPlantPort.TARGET_VALID -> new SignalValue.Bool(targetValid);
                case AutomaticSecondaryCannonControllerPlantPort.SOLUTION_VALID -> new SignalValue.Bool(solutionValid);
                case AutomaticSecondaryCannonControllerPlantPort.RAW_YAW -> new SignalValue.Real(rawYaw);
                case AutomaticSecondaryCannonControllerPlantPort.RAW_PITCH -> new SignalValue.Real(rawPitch);
                case AutomaticSecondaryCannonControllerPlantPort.DRIVE_YAW -> new SignalValue.Real(driveYaw);
                case AutomaticSecondaryCannonControllerPlantPort.DRIVE_PITCH -> new SignalValue.Real(drivePitch);
                case AutomaticSecondaryCannonControllerPlantPort.PREDICTION_CONFIDENCE -> new SignalValue.Real(predictionConfidence);
                default -> null;
            };
        }
    }

    private record InputSnapshot(
            long acceptedSequence,
            long kinematicsSequence,
            boolean initialized,
            @NotNull Vector3d position,
            @NotNull Vector3d velocity,
            int ttlTicks,
            boolean clearSignal
    ) {
        private static @NotNull InputSnapshot empty() {
            // Both sequences start at Long.MIN_VALUE, so any first write is accepted. TTL starts
            // at 20 ticks.
            return new InputSnapshot(Long.MIN_VALUE, Long.MIN_VALUE, false, new Vector3d(), new Vector3d(), 20, false);
        }

        private @NotNull InputSnapshot with(@NotNull String port, @NotNull SignalValue value, long sequence, @NotNull AtomicBoolean pendingClear) {
            // A write with the same sequence is still accepted, so several ports written under one
            // sequence all apply; only older sequences are dropped.
            if (sequence < acceptedSequence) return this;

            Vector3d nextPosition = new Vector3d(position);
            Vector3d nextVelocity = new Vector3d(velocity);
            long nextKinematicsSequence = kinematicsSequence;
            boolean nextInitialized = initialized;
            int nextTtl = ttlTicks;
            boolean nextClear = clearSignal;

            // A value of the wrong signal type for its port changes nothing, but still advances
            // acceptedSequence through the returned snapshot.
            if (AutomaticSecondaryCannonControllerPlantPort.TARGET_POSITION.equals(port) && value instanceof SignalValue.Vec3 vec) {
                nextPosition.set(vec.x(), vec.y(), vec.z());
                nextKinematicsSequence = sequence;
                nextInitialized = true;
            } else if (AutomaticSecondaryCannonControllerPlantPort.TARGET_VELOCITY.equals(port) && value instanceof SignalValue.Vec3 vec) {
                nextVelocity.set(vec.x(), vec.y(), vec.z());
                nextKinematicsSequence = sequence;
                nextInitialized = true;
            } else if (AutomaticSecondaryCannonControllerPlantPort.TARGET_TTL_TICKS.equals(port) && value instanceof SignalValue.Real real) {
                // Rounds to the nearest tick and floors at 0, so 19.6 becomes 20 and -3 becomes 0.
                nextTtl = Math.max(0, (int) Math.round(real.value()));
            } else if (AutomaticSecondaryCannonControllerPlantPort.CLEAR_TARGET.equals(port) && value instanceof SignalValue.Bool bool) {
                nextClear = bool.value();
                // Only a false-to-true edge queues a clear; holding the signal true does not
                // trigger it again.
                if (!clearSignal && nextClear) pendingClear.set(true);
            }
            return new InputSnapshot(sequence, nextKinematicsSequence, nextInitialized, nextPosition, nextVelocity, nextTtl, nextClear);
        }
    }
}
