/*
 * Defines the physics description of an air weapon and four record implementations built through
 * static factories. Ballistic carries drag and gravity, Rocket adds thrust time and steady-state
 * velocity, Torpedo adds steady-state velocity, and Unknown carries only the envelope and a source
 * label. Each record's compact constructor replaces a null envelope with one of zero velocity and
 * spread that adds body velocity and angular velocity. It also replaces a null or blank source
 * type with "unknown". Callers narrow a value to a sub-interface through as() instead of casting.
 */
package com.brabefen.taov.core.airweapon.physics;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface AirWeaponPhysics {
    /**
     * Shared fallback for callers that have no physics; its type() reports UNKNOWN.
     */
    @NotNull AirWeaponPhysics UNKNOWN = unknown(new AirLaunchEnvelope(0d, 0d, true, true), "unknown");

    @NotNull AirWeaponPhysicsType type();

    @NotNull AirLaunchEnvelope launchEnvelope();

    @NotNull String sourceType();

    /**
     * Checked downcast: as(AirRocketPhysics.class) on a Rocket yields that Rocket, and on a
     * Ballistic yields empty. A null class throws NullPointerException instead of returning empty.
     */
    @NotNull
    default <T extends AirWeaponPhysics> Optional<T> as(@NotNull Class<T> clazz) {
        Objects.requireNonNull(clazz, "clazz");
        return clazz.isInstance(this) ? Optional.of(clazz.cast(this)) : Optional.empty();
    }

    /**
     * Note the argument order: drag comes before gravity, matching the record components rather
     * than the interface's accessor order.
     */
    static @NotNull AirWeaponPhysics ballistic(@NotNull AirLaunchEnvelope launchEnvelope, double drag, double gravity, @NotNull String sourceType) {
        return new Ballistic(launchEnvelope, drag, gravity, sourceType);
    }

    static @NotNull AirWeaponPhysics rocket(@NotNull AirLaunchEnvelope launchEnvelope, double drag, double gravity, double thrustTime, double steadyStateVelocity, @NotNull String sourceType) {
        // The clamping here is repeated in the Rocket constructor, so building a Rocket directly
        // gives the same non-negative values.
        return new Rocket(launchEnvelope, drag, gravity, Math.max(0d, thrustTime), Math.max(0d, steadyStateVelocity), sourceType);
    }

    static @NotNull AirWeaponPhysics torpedo(@NotNull AirLaunchEnvelope launchEnvelope, double drag, double gravity, double steadyStateVelocity, @NotNull String sourceType) {
        return new Torpedo(launchEnvelope, drag, gravity, Math.max(0d, steadyStateVelocity), sourceType);
    }

    static @NotNull AirWeaponPhysics unknown(@NotNull AirLaunchEnvelope launchEnvelope, @NotNull String sourceType) {
        return new Unknown(launchEnvelope, sourceType);
    }

    record Ballistic(
        AirLaunchEnvelope launchEnvelope,
        double drag,
        double gravity,
        String sourceType
    ) implements AirBallisticPhysics {
        public Ballistic {
            launchEnvelope = launchEnvelope == null ? new AirLaunchEnvelope(0d, 0d, true, true) : launchEnvelope;
            // A label such as "  " becomes "unknown". Drag and gravity are stored as given, with
            // no clamping, so negative values pass through.
            sourceType = sourceType == null || sourceType.isBlank() ? "unknown" : sourceType;
        }

        @Override
        public @NotNull AirWeaponPhysicsType type() {
            return AirWeaponPhysicsType.BALLISTIC;
        }
    }

    record Rocket(
        AirLaunchEnvelope launchEnvelope,
        double drag,
        double gravity,
        double thrustTime,
        double steadyStateVelocity,
        String sourceType
    ) implements AirRocketPhysics {
        public Rocket {
            launchEnvelope = launchEnvelope == null ? new AirLaunchEnvelope(0d, 0d, true, true) : launchEnvelope;
            // Clamped inside the record so that instances built without the factory hold the same
            // range: a thrustTime of -2 becomes 0.
            thrustTime = Math.max(0d, thrustTime);
            steadyStateVelocity = Math.max(0d, steadyStateVelocity);
            sourceType = sourceType == null || sourceType.isBlank() ? "unknown" : sourceType;
        }

        @Override
        public @NotNull AirWeaponPhysicsType type() {
            return AirWeaponPhysicsType.ROCKET;
        }
    }

    record Torpedo(
        AirLaunchEnvelope launchEnvelope,
        double drag,
        double gravity,
        double steadyStateVelocity,
        String sourceType
    ) implements AirTorpedoPhysics {
        public Torpedo {
            launchEnvelope = launchEnvelope == null ? new AirLaunchEnvelope(0d, 0d, true, true) : launchEnvelope;
            // Same clamp as in the torpedo factory, so both construction paths store a
            // steady-state velocity of at least zero.
            steadyStateVelocity = Math.max(0d, steadyStateVelocity);
            sourceType = sourceType == null || sourceType.isBlank() ? "unknown" : sourceType;
        }

        @Override
        public @NotNull AirWeaponPhysicsType type() {
            return AirWeaponPhysicsType.TORPEDO;
        }
    }

    /**
     * Carries no drag or gravity and implements only the base interface, so
     * as(AirBallisticPhysics.class) on it is always empty.
     */
    record Unknown(AirLaunchEnvelope launchEnvelope, String sourceType) implements AirWeaponPhysics {
        public Unknown {
            launchEnvelope = launchEnvelope == null ? new AirLaunchEnvelope(0d, 0d, true, true) : launchEnvelope;
            sourceType = sourceType == null || sourceType.isBlank() ? "unknown" : sourceType;
        }

        @Override
        public @NotNull AirWeaponPhysicsType type() {
            return AirWeaponPhysicsType.UNKNOWN;
        }
    }
}
