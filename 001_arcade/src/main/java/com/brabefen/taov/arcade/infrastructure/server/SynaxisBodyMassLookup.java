/*
 * Reports the mass of a physics body. The level id is resolved to a dimension key, combined with
 * the body UUID into a body id, and the physics body lookup is asked for a view of that body. A
 * mass is returned only when the view exists, is not empty, and holds a finite positive number.
 * The lookup is fetched from the supplier on each call, so the default constructor follows the
 * current global lookup.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyLookup;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.runtime.match.port.BodyMassLookup;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class SynaxisBodyMassLookup implements BodyMassLookup {
    private final Supplier<PhysicsBodyLookup> lookup;

    public SynaxisBodyMassLookup() {
        this(SynaxisPhysics::bodyLookup);
    }

    public SynaxisBodyMassLookup(PhysicsBodyLookup lookup) {
        this(fixed(lookup));
    }

    private SynaxisBodyMassLookup(Supplier<PhysicsBodyLookup> lookup) {
        this.lookup = Objects.requireNonNull(lookup, "lookup");
    }

    @Override
    public OptionalDouble mass(String levelId, UUID bodyId) {
        // A null body id throws, while a bad level id only gives an empty result.
        Objects.requireNonNull(bodyId, "bodyId");
        ResourceKey<Level> dimension = dimension(levelId);
        if (dimension == null) {
            return OptionalDouble.empty();
        }
        Optional<PhysicsBodyView> view = lookup.get().view(new BodyId(dimension, bodyId));
        // Two layers of absence: the lookup may return no view, or a view that itself reports
        // being empty.
        if (view.isEmpty() || view.get().isEmpty()) {
            return OptionalDouble.empty();
        }
        double mass = view.get().mass();
        // A mass of 12.5 is returned as is; 0.0, a negative value, NaN or infinity all become
        // empty.
        return Double.isFinite(mass) && mass > 0.0d ? OptionalDouble.of(mass) : OptionalDouble.empty();
    }

    /**
     * Null is passed to tryParse as an empty string; an id that does not parse yields null.
     */
    private static ResourceKey<Level> dimension(String levelId) {
        ResourceLocation levelKey = ResourceLocation.tryParse(levelId == null ? "" : levelId);
        return levelKey == null ? null : ResourceKey.create(Registries.DIMENSION, levelKey);
    }

    /**
     * Pins one lookup instance; null is rejected here instead of on the first query.
     */
    private static Supplier<PhysicsBodyLookup> fixed(PhysicsBodyLookup lookup) {
        Objects.requireNonNull(lookup, "lookup");
        return () -> lookup;
    }
}
