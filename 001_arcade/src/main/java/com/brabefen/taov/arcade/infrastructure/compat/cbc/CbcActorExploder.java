/*
 * Carries out an actor explosion request as a Create Big Cannons shell explosion. It resolves the
 * pose's level id to a loaded server level, checks the power, takes block interaction from the CBC
 * server munitions config and hands the explosion to CBC. Problems are reported as a PortResult
 * failure rather than thrown.
 */
package com.brabefen.taov.arcade.infrastructure.compat.cbc;

import com.brabefen.taov.arcade.infrastructure.server.ArcadeActorExploders;
import com.brabefen.taov.arcade.runtime.match.port.ActorExplosionRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;

final class CbcActorExploder implements ArcadeActorExploders.Backend {
    @Override
    public PortResult explode(MinecraftServer server, ActorExplosionRequest request) {
        WorldPose pose = request.pose();
        ServerLevel level = level(server, pose);
        if (level == null) {
            return PortResult.failure("unknown level " + pose.levelId());
        }
        // Bounding power by Float.MAX_VALUE keeps the float cast below from becoming infinity;
        // zero or negative power is refused.
        if (request.power() <= 0.0D || request.power() > Float.MAX_VALUE) {
            return PortResult.failure("invalid explosion power " + request.power());
        }

        float power = (float) request.power();
        // Block damage follows CBC's configured damage restriction, not any value from the
        // request.
        Explosion.BlockInteraction interaction = CBCConfigs.server().munitions.damageRestriction
                .get()
                .explosiveInteraction();
        ShellExplosion explosion = new ShellExplosion(
                level,
                null,
                null,
                pose.x(),
                pose.y(),
                pose.z(),
                power,
                power,
                false,
                interaction
        );
        CreateBigCannons.handleCustomExplosion(level, explosion);
        return PortResult.success();
    }

    private static ServerLevel level(MinecraftServer server, WorldPose pose) {
        // tryParse returns null for a malformed id instead of throwing, and getLevel returns null
        // when no level with that key is loaded; both cases end as the unknown-level failure.
        ResourceLocation id = ResourceLocation.tryParse(pose.levelId());
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }
}
