/*
 * Switches the native collision channel on or off, sets its closing-speed threshold, and copies
 * pending contact samples out of a level's Rapier scene. Each operation looks up a static Rapier3D
 * method by name on first use, caches it in a volatile field and invokes it reflectively. Lookup
 * and call failures become IllegalStateException, except runtime exceptions thrown by the target.
 * Enabling and the threshold take no scene handle, so they are not tied to one level; counting and
 * draining are per level.
 */
package com.brabefen.taov.core.foundation.runtime.collision.body;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Reflective view of Sable's optional body collision channel.
 *
 * The channel is reached through static methods on Rapier3D looked up by name.
 * This class decodes the fixed-width result arrays.
 */
final class SableRapierBodyCollisionNative {
    /**
     * These strides must agree with the offsets NativeBodyCollisionEvent.decode reads.
     */
    static final int METADATA_WIDTH = 6;
    static final int VALUE_WIDTH = 11;

    /**
     * Volatile caches filled on first use; a race on the first call only repeats the lookup.
     */
    private static volatile Method setEnabledMethod;
    private static volatile Method setMinimumClosingSpeedMethod;
    private static volatile Method eventCountMethod;
    private static volatile Method drainMethod;

    private SableRapierBodyCollisionNative() {
    }

    static void setEnabled(boolean enabled) {
        invoke(resolveSetEnabledMethod(), enabled);
    }

    static void setMinimumClosingSpeed(double minimumClosingSpeed) {
        invoke(resolveSetMinimumClosingSpeedMethod(), minimumClosingSpeed);
    }

    /**
     * Asks for the pending count, allocates arrays for exactly that many records, drains into
     * them, and decodes only the number the drain call returns. A count of 3 allocates 18 ints and
     * 33 doubles. A count of zero or less returns an empty list without calling the drain entry
     * point.
     */
    static List<NativeBodyCollisionEvent> drain(ServerLevel level) {
        long sceneHandle = sceneHandle(level);
        int expectedCount = (Integer) invoke(
                resolveEventCountMethod(),
                sceneHandle
        );
        if (expectedCount <= 0) return List.of();

        // multiplyExact throws ArithmeticException on int overflow rather than allocating a
        // wrapped, too-small array.
        int[] metadata = new int[Math.multiplyExact(expectedCount, METADATA_WIDTH)];
        double[] values = new double[Math.multiplyExact(expectedCount, VALUE_WIDTH)];
        int count = (Integer) invoke(
                resolveDrainMethod(),
                sceneHandle,
                metadata,
                values
        );
        List<NativeBodyCollisionEvent> events = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            events.add(NativeBodyCollisionEvent.decode(metadata, values, index));
        }
        return events;
    }

    /**
     * A zero handle is rejected before counting or draining is attempted.
     */
    private static long sceneHandle(ServerLevel level) {
        long sceneHandle = Rapier3D.getSceneHandle(level);
        if (sceneHandle == 0L) {
            throw new IllegalStateException("Rapier scene handle is zero");
        }
        return sceneHandle;
    }

    private static Method resolveSetEnabledMethod() {
        Method method = setEnabledMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreSetBodyCollisionEventsEnabled",
                    boolean.class
            );
            setEnabledMethod = method;
        }
        return method;
    }

    private static Method resolveSetMinimumClosingSpeedMethod() {
        Method method = setMinimumClosingSpeedMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreSetBodyCollisionMinimumClosingSpeed",
                    double.class
            );
            setMinimumClosingSpeedMethod = method;
        }
        return method;
    }

    private static Method resolveEventCountMethod() {
        Method method = eventCountMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreGetBodyCollisionEventCount",
                    long.class
            );
            eventCountMethod = method;
        }
        return method;
    }

    private static Method resolveDrainMethod() {
        Method method = drainMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreDrainBodyCollisionEvents",
                    long.class,
                    int[].class,
                    double[].class
            );
            drainMethod = method;
        }
        return method;
    }

    /**
     * Needs a declared Rapier3D method with exactly these parameter types, made accessible; if
     * absent, the error names the method sought.
     */
    private static Method resolve(String name, Class<?>... parameterTypes) {
        try {
            Method method = Rapier3D.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Rapier body collision bridge is not installed: " + name,
                    exception
            );
        }
    }

    /**
     * Invokes with a null receiver, and primitive results come back boxed, which is why drain
     * casts to Integer. A LinkageError from the target is reported as a missing native entry
     * point. A RuntimeException is rethrown unchanged, and any other cause is wrapped.
     */
    private static Object invoke(Method method, Object... arguments) {
        try {
            return method.invoke(null, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Cannot access Rapier body collision bridge",
                    exception
            );
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof LinkageError error) {
                throw new IllegalStateException(
                        "Rapier body collision native entrypoint is not installed",
                        error
                );
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException(
                    "Rapier body collision bridge failed",
                    cause
            );
        }
    }
}
