/*
 * Captures a physics body's current placement as a snapshot of world position and model-to-world
 * transform. The level id is resolved to a dimension key, joined with the body UUID, and the
 * physics body lookup, fetched from the supplier on each call, is asked for a view. Absent or
 * empty views and unparsable level ids give an empty result; a null body id throws.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyLookup;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class SynaxisBodyPoseLookup implements BodyPoseLookup {
    private final Supplier<PhysicsBodyLookup> lookup;

    public SynaxisBodyPoseLookup() {
        this(SynaxisPhysics::bodyLookup);
    }

    public SynaxisBodyPoseLookup(PhysicsBodyLookup lookup) {
        this(fixed(lookup));
    }

    private SynaxisBodyPoseLookup(Supplier<PhysicsBodyLookup> lookup) {
        this.lookup = Objects.requireNonNull(lookup, "lookup");
    }

    @Override
    public Optional<BodyTransformSnapshot> transform(String levelId, UUID bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        ResourceKey<Level> dimension = dimension(levelId);
        if (dimension == null) {
            return Optional.empty();
        }
        Optional<PhysicsBodyView> view = lookup.get().view(new BodyId(dimension, bodyId));
        // The lookup may return no view at all, or a view that reports itself empty; both mean no
        // snapshot.
        if (view.isEmpty() || view.get().isEmpty()) {
            return Optional.empty();
        }
        // The snapshot stores the caller's level id string as given, not the parsed form, and both
        // values are read from the same view.
        return Optional.of(new BodyTransformSnapshot(
                levelId,
                view.get().positionWorld(),
                view.get().modelToWorld()
        ));
    }

    /**
     * Null is passed to tryParse as an empty string; any id that does not parse yields null.
     */
    private static ResourceKey<Level> dimension(String levelId) {
        ResourceLocation levelKey = ResourceLocation.tryParse(levelId == null ? "" : levelId);
        return levelKey == null ? null : ResourceKey.create(Registries.DIMENSION, levelKey);
    }

    /**
     * Pins one lookup instance; null is rejected at construction rather than on first use.
     */
    private static Supplier<PhysicsBodyLookup> fixed(PhysicsBodyLookup lookup) {
        Objects.requireNonNull(lookup, "lookup");
        return () -> lookup;
    }
}
