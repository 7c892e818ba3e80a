/*
 * Calls the impact bridge methods on Rapier3D through reflection. Each method is resolved by name
 * and parameter types on first use and cached in a volatile field. drain asks for the pending
 * event count, sizes flat arrays to it, lets the native side fill them and decodes each record.
 * Failures surface as IllegalStateException for a missing method, an access failure, a
 * LinkageError from the native entrypoint or a checked cause. RuntimeExceptions thrown by the
 * bridge are rethrown unchanged.
 */
package com.brabefen.taov.core.foundation.runtime.collision.impact;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Reflection boundary for the Rapier3D impact bridge methods.
 */
final class SableRapierImpactNative {
    /**
     * Ints per event, read by ImpactEvent.decode: body id, block x, y, z, then the kind id.
     */
    static final int METADATA_WIDTH = 5;
    /**
     * Doubles per event: closing speed, requested and applied impulse, then world point, world
     * normal, body-local point and body-local normal as three doubles each. Event 2 therefore
     * starts at int 10 and double 30.
     */
    static final int VALUE_WIDTH = 15;

    /**
     * Filled lazily; two threads racing here only resolve the same method twice and store
     * equivalent results.
     */
    private static volatile Method setEnabledMethod;
    private static volatile Method setContactBypassEnabledMethod;
    private static volatile Method setProfileMethod;
    private static volatile Method eventCountMethod;
    private static volatile Method drainMethod;

    private SableRapierImpactNative() {}

    static void setEnabled(boolean enabled) {
        invoke(resolveSetEnabledMethod(), enabled);
    }

    static void setContactBypassEnabled(boolean enabled) {
        invoke(resolveSetContactBypassEnabledMethod(), enabled);
    }

    static boolean setProfile(int colliderHandle, ImpactKind kind, double minimumNormalSpeed, double impulseCoefficient) {
        return (boolean) invoke(
                resolveSetProfileMethod(),
                colliderHandle,
                kind.nativeId(),
                minimumNormalSpeed,
                impulseCoefficient
        );
    }

    static List<ImpactEvent> drain(ServerLevel level) {
        long sceneHandle = sceneHandle(level);
        int expectedCount = (int) invoke(resolveEventCountMethod(), sceneHandle);
        // A count of zero or less returns an immutable empty list, and the drain method is never
        // invoked.
        if (expectedCount <= 0) {
            return List.of();
        }

        // multiplyExact throws ArithmeticException instead of allocating a wrapped-around array
        // size for a huge count.
        int[] metadata = new int[Math.multiplyExact(expectedCount, METADATA_WIDTH)];
        double[] values = new double[Math.multiplyExact(expectedCount, VALUE_WIDTH)];
        // The drain returns how many records it wrote, and only that many are decoded from the
        // front of the arrays.
        int count = (int) invoke(resolveDrainMethod(), sceneHandle, metadata, values);
        var events = new ArrayList<ImpactEvent>(count);
        for (int index = 0; index < count; index++) {
            events.add(ImpactEvent.decode(metadata, values, index));
        }
        return events;
    }

    private static long sceneHandle(ServerLevel level) {
        long sceneHandle = Rapier3D.getSceneHandle(level);
        // A zero handle means the level has no Rapier scene, so draining it is treated as an
        // error.
        if (sceneHandle == 0L) {
            throw new IllegalStateException("Rapier scene handle is zero");
        }
        return sceneHandle;
    }

    private static Method resolveSetEnabledMethod() {
        Method method = setEnabledMethod;
        if (method == null) {
            method = resolve("taovCoreSetImpactEnabled", boolean.class);
            setEnabledMethod = method;
        }
        return method;
    }

    private static Method resolveSetProfileMethod() {
        Method method = setProfileMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreSetVoxelImpactProfile",
                    int.class,
                    int.class,
                    double.class,
                    double.class
            );
            setProfileMethod = method;
        }
        return method;
    }

    private static Method resolveSetContactBypassEnabledMethod() {
        Method method = setContactBypassEnabledMethod;
        if (method == null) {
            method = resolve("taovCoreSetImpactContactBypassEnabled", boolean.class);
            setContactBypassEnabledMethod = method;
        }
        return method;
    }

    private static Method resolveEventCountMethod() {
        Method method = eventCountMethod;
        if (method == null) {
            method = resolve("taovCoreGetImpactEventCount", long.class);
            eventCountMethod = method;
        }
        return method;
    }

    private static Method resolveDrainMethod() {
        Method method = drainMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreDrainImpactEvents",
                    long.class,
                    int[].class,
                    double[].class
            );
            drainMethod = method;
        }
        return method;
    }

    private static Method resolve(String name, Class<?>... parameterTypes) {
        try {
            var method = Rapier3D.class.getDeclaredMethod(name, parameterTypes);
            // getDeclaredMethod also finds non-public methods, and setAccessible permits invoking
            // them.
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Rapier impact bridge is not installed: " + name, exception);
        }
    }

    private static Object invoke(Method method, Object... arguments) {
        try {
            // The receiver is null because every bridge method is invoked as static.
            return method.invoke(null, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access Rapier impact bridge", exception);
        } catch (InvocationTargetException exception) {
            var cause = exception.getCause();
            // A LinkageError such as UnsatisfiedLinkError means the Java method exists but its
            // native symbol is not bound.
            if (cause instanceof LinkageError error) {
                throw new IllegalStateException("Rapier impact native entrypoint is not installed", error);
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException("Rapier impact bridge failed", cause);
        }
    }
}
