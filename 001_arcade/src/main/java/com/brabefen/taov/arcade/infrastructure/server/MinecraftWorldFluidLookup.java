/*
 * Reports whether a world pose lies in water. It resolves the pose's level id to a loaded server
 * level and checks the fluid state of the block containing the pose against the water fluid tag. A
 * null pose, an unparsable level id or an unloaded level all answer false instead of throwing.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.taov.arcade.runtime.match.port.WorldFluidLookup;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;

final class MinecraftWorldFluidLookup implements WorldFluidLookup {
    private final MinecraftServer server;

    MinecraftWorldFluidLookup(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public boolean isWater(WorldPose pose) {
        if (pose == null) {
            return false;
        }
        ResourceLocation levelId = ResourceLocation.tryParse(pose.levelId());
        if (levelId == null) {
            return false;
        }
        ServerLevel level = server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, levelId));
        // BlockPos.containing floors each coordinate, so (1.7, 64.2, -0.3) tests block (1, 64,
        // -1); any fluid in the water tag counts.
        return level != null
                && level.getFluidState(BlockPos.containing(pose.x(), pose.y(), pose.z())).is(FluidTags.WATER);
    }
}
