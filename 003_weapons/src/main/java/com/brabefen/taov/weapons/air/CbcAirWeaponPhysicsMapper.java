/*
 * Converts a projectile property object into the AirWeaponPhysics model used by air weapon mounts.
 * map tests the property against a fixed list of known property types and sends each match to a
 * rocket, torpedo or plain ballistic factory. When no listed type matches, it searches the object
 * reflectively for a nested ballistics component. Every result takes the mount's launch envelope,
 * the property's simple class name, and a gravity value that the mount can force to zero.
 */
package com.brabefen.taov.weapons.air;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.config.DualCannonProperties;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config.RackedProjectileProperties;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config.RackedRocketProjectileProperties;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config.RackedTorpedoProjectileProperties;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountConfig;
import com.brabefen.taov.core.airweapon.physics.AirLaunchEnvelope;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.munitions.autocannon.config.InertAutocannonProjectileProperties;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakAutocannonProjectileProperties;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonCommonShellProperties;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.InertBigCannonProjectileProperties;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public final class CbcAirWeaponPhysicsMapper {

    private CbcAirWeaponPhysicsMapper() {
    }

    /**
     * The type checks run in order and the first match wins, so for a value of more than one
     * listed type, the order picks the factory. A null property fails every instanceof test and
     * the reflective search, so it falls through to the unknown physics.
     */
    public static @NotNull AirWeaponPhysics map(
            @NotNull AirWeaponMountConfig config,
            @Nullable Object property
    ) {
        AirLaunchEnvelope launch = config.launchEnvelope();
        // The class name is only a label carried into the result; a null property is recorded as
        // the text "null" rather than failing.
        String sourceType = property == null ? "null" : property.getClass().getSimpleName();

        // Rockets keep thrust time and steady state velocity on top of drag and gravity, and
        // torpedoes keep steady state velocity, so both are handled before the plain ballistic
        // types.
        if (property instanceof RackedRocketProjectileProperties rocket) {
            return AirWeaponPhysics.rocket(
                    launch,
                    rocket.ballistics().drag(),
                    effectiveGravity(config, rocket.ballistics().gravity()),
                    rocket.thrustTime(),
                    rocket.steadyStateVel(),
                    sourceType
            );
        }

        if (property instanceof RackedTorpedoProjectileProperties torpedo) {
            return AirWeaponPhysics.torpedo(
                    launch,
                    torpedo.ballistics().drag(),
                    effectiveGravity(config, torpedo.ballistics().gravity()),
                    torpedo.steadyStateVel(),
                    sourceType
            );
        }

        if (property instanceof RackedProjectileProperties ballistic) {
            return ballistic(launch, config, ballistic.ballistics(), sourceType);
        }

        if (property instanceof DualCannonProperties dual) {
            return ballistic(launch, config, dual.ballistics(), sourceType);
        }

        if (property instanceof BigCannonCommonShellProperties shell) {
            return ballistic(launch, config, shell.ballistics(), sourceType);
        }

        if (property instanceof InertBigCannonProjectileProperties inert) {
            return ballistic(launch, config, inert.ballistics(), sourceType);
        }

        if (property instanceof InertAutocannonProjectileProperties autocannon) {
            return ballistic(launch, config, autocannon.ballistics(), sourceType);
        }

        if (property instanceof FlakAutocannonProjectileProperties flak) {
            return ballistic(launch, config, flak.ballistics(), sourceType);
        }

        // This fallback covers property types not listed above, as long as a ballistics component
        // sits within the search depth.
        Optional<BallisticPropertiesComponent> reflected = findBallistics(property);
        if (reflected.isPresent()) {
            return ballistic(launch, config, reflected.get(), sourceType);
        }

        return AirWeaponPhysics.unknown(launch, sourceType);
    }

    private static @NotNull AirWeaponPhysics ballistic(
            @NotNull AirLaunchEnvelope launch,
            @NotNull AirWeaponMountConfig config,
            @NotNull BallisticPropertiesComponent ballistics,
            @NotNull String sourceType
    ) {
        return AirWeaponPhysics.ballistic(
                launch,
                ballistics.drag(),
                effectiveGravity(config, ballistics.gravity()),
                sourceType
        );
    }

    /**
     * The source gravity is discarded entirely for no-gravity mounts; for example, a source
     * gravity of 0.05 becomes 0.0, while drag is kept unchanged.
     */
    private static double effectiveGravity(@NotNull AirWeaponMountConfig config, double gravity) {
        return config.noGravity() ? 0.0D : gravity;
    }

    private static Optional<BallisticPropertiesComponent> findBallistics(@Nullable Object value) {
        if (value == null) {
            return Optional.empty();
        }
        // The set compares by identity, not equals, so two equal but distinct objects are both
        // walked. The budget of 6 lets the search look at the top value and five levels of nesting
        // below it.
        return findBallistics(value, Collections.newSetFromMap(new IdentityHashMap<>()), 6);
    }

    // Depth-limited search through records, arrays, iterables and map values for a ballistics component.
    private static Optional<BallisticPropertiesComponent> findBallistics(
            Object value,
            Set<Object> visited,
            int depth
    ) {
        // Depth drops by one per level. The top call starts at 6, so a child reached at depth 1 is
        // still examined, but its own children arrive at 0 and return empty.
        if (value == null || depth <= 0) {
            return Optional.empty();
        }
        // A match is returned before the visited check, so a component reachable from two places
        // is still found on its second path.
        if (value instanceof BallisticPropertiesComponent ballistics) {
            return Optional.of(ballistics);
        }
        // Strings and boxed values cannot hold a component and may be shared cached instances, so
        // they skip the visited set. Any other object seen twice is skipped, which stops cycles.
        if (!isPrimitiveOrWrapper(value.getClass()) && !visited.add(value)) {
            return Optional.empty();
        }

        Class<?> type = value.getClass();
        // Every record component is read through its accessor in declaration order. A reflective
        // failure ends the whole search with empty instead of moving on to the next component.
        if (type.isRecord()) {
            try {
                for (RecordComponent component : type.getRecordComponents()) {
                    Method accessor = component.getAccessor();
                    Object child = accessor.invoke(value);
                    Optional<BallisticPropertiesComponent> found = findBallistics(child, visited, depth - 1);
                    if (found.isPresent()) {
                        return found;
                    }
                }
            } catch (ReflectiveOperationException ignored) {
                return Optional.empty();
            }
        }

        if (type.isArray()) {
            // java.lang.reflect.Array handles primitive arrays as well, boxing each element, and
            // those elements then fail the visited check.
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Optional<BallisticPropertiesComponent> found = findBallistics(
                        Array.get(value, i),
                        visited,
                        depth - 1
                );
                if (found.isPresent()) {
                    return found;
                }
            }
        }

        // These branches are not exclusive, so a value that is both a record and an Iterable is
        // searched both ways.
        if (value instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                Optional<BallisticPropertiesComponent> found = findBallistics(child, visited, depth - 1);
                if (found.isPresent()) {
                    return found;
                }
            }
        }

        if (value instanceof Map<?, ?> map) {
            // Only map values are searched; keys are never examined.
            for (Object child : map.values()) {
                Optional<BallisticPropertiesComponent> found = findBallistics(child, visited, depth - 1);
                if (found.isPresent()) {
                    return found;
                }
            }
        }

        return Optional.empty();
    }

    private static boolean isPrimitiveOrWrapper(Class<?> type) {
        return type.isPrimitive()
                || type == String.class
                || type == Boolean.class
                || type == Byte.class
                || type == Character.class
                || type == Short.class
                || type == Integer.class
                || type == Long.class
                || type == Float.class
                || type == Double.class
                || type == Void.class;
    }
}
