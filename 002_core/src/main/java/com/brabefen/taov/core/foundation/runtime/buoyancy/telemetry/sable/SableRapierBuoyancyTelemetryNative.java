/*
 * Starts, stops, polls and drains a buoyancy telemetry session in the Rapier scene of one server
 * level. It does this by calling static Rapier3D methods that it finds by name through reflection.
 * Each public call turns the level into its scene handle, then looks up and caches the matching
 * Method, then invokes it. Lookup and call failures surface as IllegalStateException, except
 * runtime exceptions from the target itself, which pass through unchanged.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry.sable;

import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyWorkload;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;

public final class SableRapierBuoyancyTelemetryNative {
    /**
     * Length of the array handed to the status entry point; status returns a fresh array of this
     * length each call, and slots the native side leaves untouched read as zero.
     */
    private static final int STATUS_WIDTH = 6;

    /**
     * Cached handles filled on first use; two threads racing on a first call may both resolve,
     * which only repeats the lookup.
     */
    private static volatile Method startMethod;
    private static volatile Method stopMethod;
    private static volatile Method statusMethod;
    private static volatile Method drainMethod;

    private SableRapierBuoyancyTelemetryNative() {
    }

    /**
     * The arguments go in the order scene handle, target runtime ID, step limit, workload native
     * ID, matching the long, int, int, int signature looked up in resolveStartMethod.
     */
    public static boolean start(ServerLevel level, int targetRuntimeId, int maxSteps, BuoyancyWorkload workload) {
        return (Boolean) invoke(
                resolveStartMethod(),
                sceneHandle(level),
                targetRuntimeId,
                maxSteps,
                workload.nativeId()
        );
    }

    public static void stop(ServerLevel level) {
        invoke(resolveStopMethod(), sceneHandle(level));
    }

    public static long[] status(ServerLevel level) {
        long[] values = new long[STATUS_WIDTH];
        invoke(resolveStatusMethod(), sceneHandle(level), values);
        return values;
    }

    /**
     * The caller owns and sizes both arrays; the returned count is whatever the native drain
     * reports, passed on unchecked.
     */
    public static int drain(ServerLevel level, long[] metadata, double[] values) {
        return (Integer) invoke(resolveDrainMethod(), sceneHandle(level), metadata, values);
    }

    /**
     * A zero handle is rejected here, so no entry point is ever invoked with it.
     */
    private static long sceneHandle(ServerLevel level) {
        long sceneHandle = Rapier3D.getSceneHandle(level);
        if (sceneHandle == 0L) {
            throw new IllegalStateException("Rapier scene handle is zero");
        }
        return sceneHandle;
    }

    private static Method resolveStartMethod() {
        Method method = startMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreStartBuoyancyTelemetry",
                    long.class,
                    int.class,
                    int.class,
                    int.class
            );
            startMethod = method;
        }
        return method;
    }

    private static Method resolveStopMethod() {
        Method method = stopMethod;
        if (method == null) {
            method = resolve("taovCoreStopBuoyancyTelemetry", long.class);
            stopMethod = method;
        }
        return method;
    }

    private static Method resolveStatusMethod() {
        Method method = statusMethod;
        if (method == null) {
            method = resolve("taovCoreGetBuoyancyTelemetryStatus", long.class, long[].class);
            statusMethod = method;
        }
        return method;
    }

    private static Method resolveDrainMethod() {
        Method method = drainMethod;
        if (method == null) {
            method = resolve(
                    "taovCoreDrainBuoyancyTelemetry",
                    long.class,
                    long[].class,
                    double[].class
            );
            drainMethod = method;
        }
        return method;
    }

    /**
     * Needs a declared Rapier3D method with exactly these parameter types; if none exists, the
     * error names the method that was sought.
     */
    private static Method resolve(String name, Class<?>... parameterTypes) {
        try {
            Method method = Rapier3D.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Rapier buoyancy telemetry bridge is not installed: " + name, exception);
        }
    }

    /**
     * Invokes with a null receiver, so only static targets work. A LinkageError from the target is
     * reported as a missing native entry point, and any other non-runtime cause is wrapped.
     */
    private static Object invoke(Method method, Object... arguments) {
        try {
            return method.invoke(null, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access Rapier buoyancy telemetry bridge", exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof LinkageError error) {
                throw new IllegalStateException("Rapier buoyancy telemetry native entrypoint is not installed", error);
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException("Rapier buoyancy telemetry bridge failed", cause);
        }
    }
}
