/*
 * Calls buoyancy entry points on Rapier3D through reflection and turns the native results into
 * query results or booleans. Bridge methods are looked up by name on first use and cached in
 * volatile fields. The query path converts every failure into a result carrying a status, while
 * the setters let failures escape as exceptions. A linkage failure is remembered in
 * nativeUnavailableMessage, after which each query returns NATIVE_UNAVAILABLE without calling
 * Rapier again.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.sable;

import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyMode;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyQueryResult;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyQueryStatus;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancySample;
import com.brabefen.taov.core.foundation.runtime.buoyancy.SimplifiedBuoyancyProfile;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

final class SableRapierBuoyancyNative {
    /**
     * The bridge fills this many doubles. Indices 0 to 17 hold six world-space vectors in record
     * order: force, torque, buoyancy force, buoyancy torque, drag force and drag torque. Indices
     * 18 and 19 hold the raw and weighted overlap volumes.
     */
    private static final int VALUE_COUNT = 20;
    private static final String RAPIER_BRIDGE_METHOD = "taovCoreGetLastBuoyancy";
    /**
     * Null while the native side is believed usable; once set, nothing here clears it, and only
     * lastBuoyancy consults it, so the setters still attempt the native call.
     */
    private static volatile String nativeUnavailableMessage;
    /**
     * Cached reflective handles, filled lazily; a concurrent first call may resolve the same
     * method twice, and either result is used.
     */
    private static volatile Method rapierBridgeMethod;
    private static volatile Method setModeMethod;
    private static volatile Method setSimplifiedProfileMethod;
    private static volatile Method clearSimplifiedProfileMethod;

    private SableRapierBuoyancyNative() {
    }

    static BuoyancyQueryResult lastBuoyancy(ServerLevel level, int runtimeId) {
        // Checked before anything else, so after a linkage failure a query returns immediately
        // without asking for a scene handle.
        String unavailable = nativeUnavailableMessage;
        if (unavailable != null) {
            return BuoyancyQueryResult.unavailable(BuoyancyQueryStatus.NATIVE_UNAVAILABLE, unavailable);
        }

        long sceneHandle;
        // Scene handle problems are reported as BACKEND_UNAVAILABLE and are not remembered, so the
        // next query tries again.
        try {
            sceneHandle = Rapier3D.getSceneHandle(level);
        } catch (RuntimeException exception) {
            return BuoyancyQueryResult.unavailable(
                    BuoyancyQueryStatus.BACKEND_UNAVAILABLE,
                    "Rapier scene handle is not available: " + exception.getMessage()
            );
        }
        if (sceneHandle == 0L) {
            return BuoyancyQueryResult.unavailable(
                    BuoyancyQueryStatus.BACKEND_UNAVAILABLE,
                    "Rapier scene handle is zero"
            );
        }

        // Allocated per call, so concurrent queries never share the buffer the native side writes
        // into.
        double[] values = new double[VALUE_COUNT];
        boolean found;
        try {
            found = invokeRapierBridge(sceneHandle, runtimeId, values);
        } catch (LinkageError error) {
            nativeUnavailableMessage = "Rapier buoyancy native entrypoint is not installed: " + error.getMessage();
            return BuoyancyQueryResult.unavailable(BuoyancyQueryStatus.NATIVE_UNAVAILABLE, nativeUnavailableMessage);
        } catch (ReflectiveOperationException exception) {
            nativeUnavailableMessage = "Rapier buoyancy bridge method is not installed: " + exception.getMessage();
            return BuoyancyQueryResult.unavailable(BuoyancyQueryStatus.NATIVE_UNAVAILABLE, nativeUnavailableMessage);
        } catch (RuntimeException exception) {
            return BuoyancyQueryResult.unavailable(
                    BuoyancyQueryStatus.FAILED,
                    "Rapier buoyancy query failed: " + exception.getMessage()
            );
        }

        // False from the bridge means Rapier has no body with this runtime id, which is reported
        // as not loaded rather than as an error.
        if (!found) {
            return BuoyancyQueryResult.unavailable(
                    BuoyancyQueryStatus.BODY_NOT_LOADED,
                    "Rapier body runtime id is not present: " + runtimeId
            );
        }
        // A single NaN or infinite value anywhere rejects the whole sample, instead of being
        // zeroed the way BuoyancySample treats the volumes.
        if (!allFinite(values)) {
            return BuoyancyQueryResult.unavailable(
                    BuoyancyQueryStatus.FAILED,
                    "Rapier buoyancy query returned non-finite values"
            );
        }

        // For example, values 6, 7 and 8 of 0, 12.5 and 0 become a buoyancyForceWorld of (0, 12.5,
        // 0).
        return BuoyancyQueryResult.available(new BuoyancySample(
                new Vector3d(values[0], values[1], values[2]),
                new Vector3d(values[3], values[4], values[5]),
                new Vector3d(values[6], values[7], values[8]),
                new Vector3d(values[9], values[10], values[11]),
                new Vector3d(values[12], values[13], values[14]),
                new Vector3d(values[15], values[16], values[17]),
                values[18],
                values[19]
        ));
    }

    /**
     * Passes the mode's native id, so VANILLA sends 1. A zero scene handle, a missing bridge
     * method or a native failure throws instead of returning false.
     */
    static boolean setMode(ServerLevel level, BuoyancyMode mode) {
        return (Boolean) invokeNative(
                resolveSetModeMethod(),
                sceneHandle(level),
                mode.nativeId()
        );
    }

    /**
     * Arguments follow the bridge signature order: scene handle, runtime id, damping flag, then
     * the buoyancy and damping coefficients. Reflection unboxes each wrapper back to its primitive
     * parameter.
     */
    static boolean setSimplifiedProfile(ServerLevel level, int runtimeId, SimplifiedBuoyancyProfile profile) {
        return (Boolean) invokeNative(
                resolveSetSimplifiedProfileMethod(),
                sceneHandle(level),
                runtimeId,
                profile.dampingEnabled(),
                profile.buoyancyCoefficient(),
                profile.dampingCoefficient()
        );
    }

    static boolean clearSimplifiedProfile(ServerLevel level, int runtimeId) {
        return (Boolean) invokeNative(
                resolveClearSimplifiedProfileMethod(),
                sceneHandle(level),
                runtimeId
        );
    }

    /**
     * Throwing variant of the handle lookup, used by the setters; lastBuoyancy does its own lookup
     * so that it can return a status instead.
     */
    private static long sceneHandle(ServerLevel level) {
        long sceneHandle = Rapier3D.getSceneHandle(level);
        if (sceneHandle == 0L) {
            throw new IllegalStateException("Rapier scene handle is zero");
        }
        return sceneHandle;
    }

    private static boolean allFinite(double[] values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean invokeRapierBridge(
            long sceneHandle,
            int runtimeId,
            double[] values
    ) throws ReflectiveOperationException {
        // Resolved inline rather than through resolveBridge, so a missing method escapes as
        // NoSuchMethodException, which lastBuoyancy turns into a latched NATIVE_UNAVAILABLE
        // result.
        Method method = rapierBridgeMethod;
        if (method == null) {
            method = Rapier3D.class.getDeclaredMethod(
                    RAPIER_BRIDGE_METHOD,
                    long.class,
                    int.class,
                    double[].class
            );
            method.setAccessible(true);
            rapierBridgeMethod = method;
        }
        try {
            return (Boolean) invokeNative(method, sceneHandle, runtimeId, values);
        } catch (IllegalStateException exception) {
            if (exception.getCause() instanceof LinkageError error) {
                throw error;
            }
            throw exception;
        }
    }

    private static Method resolveSetModeMethod() {
        Method method = setModeMethod;
        if (method == null) {
            method = resolveBridge(
                    "taovCoreSetBuoyancyMode",
                    long.class,
                    int.class
            );
            setModeMethod = method;
        }
        return method;
    }

    private static Method resolveSetSimplifiedProfileMethod() {
        Method method = setSimplifiedProfileMethod;
        if (method == null) {
            method = resolveBridge(
                    "taovCoreSetSimplifiedBuoyancyProfile",
                    long.class,
                    int.class,
                    boolean.class,
                    double.class,
                    double.class
            );
            setSimplifiedProfileMethod = method;
        }
        return method;
    }

    private static Method resolveClearSimplifiedProfileMethod() {
        Method method = clearSimplifiedProfileMethod;
        if (method == null) {
            method = resolveBridge(
                    "taovCoreClearSimplifiedBuoyancyProfile",
                    long.class,
                    int.class
            );
            clearSimplifiedProfileMethod = method;
        }
        return method;
    }

    /**
     * Wraps a missing method in IllegalStateException and caches nothing, so a setter looks the
     * method up again on every call until it exists.
     */
    private static Method resolveBridge(String name, Class<?>... parameterTypes) {
        try {
            Method method = Rapier3D.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Rapier buoyancy bridge method is not installed: " + name, exception);
        }
    }

    /**
     * Invokes a static method with a null receiver and unwraps InvocationTargetException. A
     * LinkageError from the native side latches nativeUnavailableMessage and is rethrown inside
     * IllegalStateException. A RuntimeException is rethrown as is, and any other cause or an
     * access failure becomes IllegalStateException.
     */
    private static Object invokeNative(Method method, Object... arguments) {
        try {
            return method.invoke(null, arguments);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof LinkageError error) {
                nativeUnavailableMessage = "Rapier buoyancy native entrypoint is not installed: " + error.getMessage();
                throw new IllegalStateException(nativeUnavailableMessage, error);
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException("Rapier buoyancy bridge failed", cause);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access Rapier buoyancy bridge", exception);
        }
    }
}
