/*
 * Static entry point for buoyancy queries and settings. Each method rejects null arguments and
 * then delegates to whichever backend is currently installed, which starts as the Sable/Rapier
 * implementation. installAccess swaps the backend at runtime, and every later call goes to the
 * replacement.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.buoyancy.sable.SableRapierBuoyancyAccess;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

public final class TaovBuoyancy {
    /**
     * Volatile so that a backend installed on one thread is seen by calls on other threads; each
     * method reads it once per call.
     */
    private static volatile BodyBuoyancyAccess access = SableRapierBuoyancyAccess.INSTANCE;

    private TaovBuoyancy() {
    }

    public static BuoyancyQueryResult lastBuoyancy(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        return access.lastBuoyancy(level, bodyId);
    }

    public static boolean setMode(ServerLevel level, BuoyancyMode mode) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(mode, "mode");
        return access.setMode(level, mode);
    }

    public static boolean setSimplifiedProfile(ServerLevel level, BodyId bodyId, SimplifiedBuoyancyProfile profile) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(profile, "profile");
        return access.setSimplifiedProfile(level, bodyId, profile);
    }

    public static boolean clearSimplifiedProfile(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        return access.clearSimplifiedProfile(level, bodyId);
    }

    /**
     * Null is rejected, so access always holds a backend; installing
     * BodyBuoyancyAccess.UNAVAILABLE makes queries report BACKEND_UNAVAILABLE and makes the
     * setters return false.
     */
    public static void installAccess(BodyBuoyancyAccess replacement) {
        access = Objects.requireNonNull(replacement, "replacement");
    }
}
