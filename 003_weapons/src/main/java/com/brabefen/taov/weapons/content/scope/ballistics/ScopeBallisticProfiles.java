/*
 * Keeps a process-wide registry from ids to scope ballistic solvers, guarded by the class lock.
 * registerDefaults adds the damped-parabola solver, which forwards each query's fields and profile
 * straight to DampedParabolicBallistics.solve. Callers then look solvers up with resolve or list
 * the ids with values.
 */
package com.brabefen.taov.weapons.content.scope.ballistics;

import com.brabefen.taov.core.firecontrol.DampedParabolicBallistics;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class ScopeBallisticProfiles {
    public static final ResourceLocation DAMPED_PARABOLA = TaovWeapons.id("damped_parabola");

    /**
     * LinkedHashMap keeps insertion order, so values() lists ids in the order they were
     * registered.
     */
    private static final Map<ResourceLocation, ScopeBallisticProfileType> TYPES = new LinkedHashMap<>();

    private ScopeBallisticProfiles() {
    }

    public static synchronized void register(@NotNull ResourceLocation id, @NotNull ScopeBallisticProfileType type) {
        // putIfAbsent keeps the first solver, so a second registration under the same id throws
        // instead of replacing it.
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Duplicate scope ballistic profile " + id);
        }
    }

    public static synchronized Optional<ScopeBallisticProfileType> resolve(ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    public static synchronized List<ResourceLocation> values() {
        // Returns an immutable snapshot, so later registrations don't change a list already handed
        // out.
        return List.copyOf(TYPES.keySet());
    }

    public static void registerDefaults() {
        synchronized (ScopeBallisticProfiles.class) {
            // Returns early once the default is present, so a second call on the same thread adds
            // nothing.
            if (TYPES.containsKey(DAMPED_PARABOLA)) {
                return;
            }
        }
        register(
                DAMPED_PARABOLA,
                query -> DampedParabolicBallistics.solve(
                        query.muzzlePosition(),
                        query.platformVelocityPerTick(),
                        query.targetPosition(),
                        query.targetVelocityPerTick(),
                        query.profile()
                )
        );
    }
}
