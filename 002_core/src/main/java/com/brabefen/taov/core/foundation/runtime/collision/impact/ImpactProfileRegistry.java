package com.brabefen.taov.core.foundation.runtime.collision.impact;

import com.brabefen.taov.core.config.TaovCoreConfigs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Synchronizes configured and tag-derived impact-resistance profiles with native voxel colliders.
 */
public final class ImpactProfileRegistry {
    /**
     * Maps a collider handle to its kind so a config reload can reapply thresholds. Only breakable
     * kinds are stored, and a refresh drops entries whose collider is missing.
     */
    private static final Map<Integer, ImpactKind> CONFIGURED_HANDLES = new ConcurrentHashMap<>();
    private static volatile Boolean runtimeEnabledOverride;
    private static volatile Boolean nativeEnabled;

    private ImpactProfileRegistry() {}

    /**
     * Registers and applies the impact profile of a breakable collider created from {@code state}.
     */
    public static void install(BlockState state, int colliderHandle) {
        // Negative handles are ignored and are not registered.
        if (colliderHandle < 0) {
            return;
        }
        ImpactKind kind = kindFor(state);
        if (!kind.breakable()) {
            return;
        }
        // Stored before applyProfile, so if the native call throws, the handle stays and a later
        // refresh retries it.
        CONFIGURED_HANDLES.put(colliderHandle, kind);
        if (!applyProfile(colliderHandle, kind)) {
            throw new IllegalStateException("Rapier voxel collider is unavailable: " + colliderHandle);
        }
        synchronizeNativeEnabled();
    }

    /**
     * Resolves one configured class for {@code state}.
     */
    public static ImpactKind kindFor(BlockState state) {
        // Precedence is HARD, then MEDIUM, then FRAGILE. Untagged blocks are FRAGILE unless
        // requireFragileTag is set, in which case they are HARD.
        if (state.is(ImpactBlockTags.HARD)) {
            return ImpactKind.HARD;
        }
        if (state.is(ImpactBlockTags.MEDIUM)) {
            return ImpactKind.MEDIUM;
        }
        if (state.is(ImpactBlockTags.FRAGILE)) {
            return ImpactKind.FRAGILE;
        }
        return TaovCoreConfigs.SERVER.impactDestruction.requireFragileTag() ? ImpactKind.HARD : ImpactKind.FRAGILE;
    }

    /**
     * Returns whether impact destruction is enabled, preferring the runtime override.
     */
    public static boolean enabled() {
        Boolean override = runtimeEnabledOverride;
        return override != null ? override : TaovCoreConfigs.SERVER.impactDestruction.enabled();
    }

    /**
     * Sets a runtime override without changing the configuration.
     */
    public static void setRuntimeEnabled(boolean enabled) {
        // Pushes to native unconditionally and records the value, so the next
        // synchronizeNativeEnabled call sees no change.
        runtimeEnabledOverride = enabled;
        SableRapierImpactNative.setEnabled(enabled);
        nativeEnabled = enabled;
    }

    /**
     * Reapplies every retained collider profile and the enabled flag.
     */
    public static void refreshConfiguredProfiles() {
        for (var entry : CONFIGURED_HANDLES.entrySet()) {
            if (!applyProfile(entry.getKey(), entry.getValue())) {
                CONFIGURED_HANDLES.remove(entry.getKey(), entry.getValue());
            }
        }
        synchronizeNativeEnabled();
    }

    private static boolean applyProfile(int colliderHandle, ImpactKind kind) {
        var config = TaovCoreConfigs.SERVER.impactDestruction;
        double minimumSpeed = switch (kind) {
            case FRAGILE -> config.fragileMinimumNormalSpeed();
            case MEDIUM -> config.mediumMinimumNormalSpeed();
            case HARD -> 0.0;
        };
        // Only MEDIUM uses an impulse coefficient; FRAGILE depends on speed alone.
        double impulseCoefficient = kind == ImpactKind.MEDIUM ? config.mediumImpulseCoefficient() : 0.0;
        // A false return is treated as a missing collider. During a refresh the handle is dropped
        // and the remaining handles are still applied.
        return SableRapierImpactNative.setProfile(colliderHandle, kind, minimumSpeed, impulseCoefficient);
    }

    private static synchronized void synchronizeNativeEnabled() {
        boolean enabled = enabled();
        // A null value means native was never set, so the first call always pushes the flag.
        if (nativeEnabled != null && nativeEnabled == enabled) {
            return;
        }
        SableRapierImpactNative.setEnabled(enabled);
        nativeEnabled = enabled;
    }
}
