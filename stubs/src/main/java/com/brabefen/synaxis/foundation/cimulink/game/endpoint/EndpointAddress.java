// Stand-in for Cimulink's EndpointAddress: where an endpoint lives (dimension, block, and the body it rides).
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record EndpointAddress(ResourceKey<Level> dimension, BlockPos pos, Optional<BodyId> body) {
    public static EndpointAddress of(ResourceKey<Level> dimension, BlockPos pos) {
        return new EndpointAddress(dimension, pos.immutable(), Optional.empty());
    }

    public static EndpointAddress of(Level level, BlockPos pos) {
        return of(level.dimension(), pos);
    }

    public EndpointAddress withBody(Optional<BodyId> body) {
        return new EndpointAddress(dimension, pos, body);
    }
}
