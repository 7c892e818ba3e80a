/*
 * Calls four static telemetry methods declared on Rapier3D through reflection. Each Method is
 * looked up by name on first use and cached in a volatile field. Every call passes the level's
 * Rapier scene handle first, and status and drain fill arrays supplied by the caller. Lookup
 * failures, missing native symbols and checked failures become IllegalStateException, while
 * RuntimeExceptions from the bridge are rethrown unchanged.
 */
package com.brabefen.taov.core.foundation.runtime.collision.telemetry.sable;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;

public final class SableRapierContactTelemetryNative {
    /**
     * Must match the six indices decoded in TaovContactTelemetry.status.
     */
    private static final int STATUS_VALUE_COUNT = 6;
    /**
     * volatile publishes a resolved Method to other threads; a race on first use only repeats the
     * lookup, which yields the same method.
     */
    private static volatile Method startMethod;
    private static volatile Method stopMethod;
    private static volatile Method statusMethod;
    private static volatile Method drainMethod;

    private SableRapierContactTelemetryNative() { }

    public static boolean start(ServerLevel level, int runtimeId, int maxSteps, int maxRecords) {
        return (Boolean) invoke(resolveStartMethod(), sceneHandle(level), runtimeId, maxSteps, maxRecords);
    }

    public static void stop(ServerLevel level) {
        invoke(resolveStopMethod(), sceneHandle(level));
    }

    public static long[] status(ServerLevel level) {
        long[] values = new long[STATUS_VALUE_COUNT];
        // The bridge fills the array in place; its return value is ignored.
        invoke(resolveStatusMethod(), sceneHandle(level), values);
        return values;
    }

    public static int drain(ServerLevel level, double[] values) {
        // The array is sized by the caller; the returned count is the number of records written
        // into it.
        return (Integer) invoke(resolveDrainMethod(), sceneHandle(level), values);
    }

    private static long sceneHandle(ServerLevel level) {
        long sceneHandle = Rapier3D.getSceneHandle(level);
        // A zero handle is rejected here so it is never passed to native code.
        if (sceneHandle == 0L) {
            throw new IllegalStateException("Rapier scene handle is zero");
        }
        return sceneHandle;
    }

    private static Method resolveStartMethod() {
        Method method = startMethod;
        if (method == null) {
            method = resolve("taovCoreStartContactTelemetry", long.class, int.class, int.class, int.class);
            startMethod = method;
        }
        return method;
    }

    private static Method resolveStopMethod() {
        Method method = stopMethod;
        if (method == null) {
            method = resolve("taovCoreStopContactTelemetry", long.class);
            stopMethod = method;
        }
        return method;
    }

    private static Method resolveStatusMethod() {
        Method method = statusMethod;
        if (method == null) {
            method = resolve("taovCoreGetContactTelemetryStatus", long.class, long[].class);
            statusMethod = method;
        }
        return method;
    }

    private static Method resolveDrainMethod() {
        Method method = drainMethod;
        if (method == null) {
            method = resolve("taovCoreDrainContactTelemetry", long.class, double[].class);
            drainMethod = method;
        }
        return method;
    }

    private static Method resolve(String name, Class<?>... parameterTypes) {
        try {
            // getDeclaredMethod finds non-public methods declared on Rapier3D itself, and
            // setAccessible allows invoking them.
            Method method = Rapier3D.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Rapier contact telemetry bridge is not installed: " + name, exception);
        }
    }

    private static Object invoke(Method method, Object... arguments) {
        try {
            // The null receiver works only because every resolved method is static.
            return method.invoke(null, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access Rapier contact telemetry bridge", exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // A LinkageError such as UnsatisfiedLinkError means the Java method exists but the
            // native library lacks its implementation.
            if (cause instanceof LinkageError error) {
                throw new IllegalStateException("Rapier contact telemetry native entrypoint is not installed", error);
            }
            // Runtime exceptions from the bridge pass through unwrapped, so callers see their
            // original type.
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            // Checked exceptions and errors other than LinkageError are wrapped with their cause
            // kept.
            throw new IllegalStateException("Rapier contact telemetry bridge failed", cause);
        }
    }
}
