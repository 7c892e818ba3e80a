// Stand-in for Synaxis' BodyId: a physics body named by its dimension and its Sable sub-level id; the nil id is the dimension's ground.
package com.brabefen.synaxis.foundation.physics;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record BodyId(ResourceKey<Level> dimension, UUID id) {
    public static final UUID GROUND_UUID = new UUID(0L, 0L);
    private static final UUID GROUND = GROUND_UUID;

    public static BodyId ground(ResourceKey<Level> dimension) {
        return new BodyId(dimension, GROUND);
    }

    public boolean isGround() {
        return GROUND.equals(id);
    }
}
