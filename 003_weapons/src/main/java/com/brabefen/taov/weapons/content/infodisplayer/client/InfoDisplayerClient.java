/*
 * Feeds an info displayer block with flight samples on the client. Each tick hook reads the render
 * view of the physics body that the block sits on and maps the block centre into world space. It
 * then reads the terrain surface height in that world column and passes it on with the altitude,
 * speed and vertical velocity. When the level, the view, the dimension or the chunk is not usable,
 * it clears the block's flight data instead. register must run first, so that the hook is
 * installed.
 */
package com.brabefen.taov.weapons.content.infodisplayer.client;

import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.weapons.content.infodisplayer.InfoDisplayerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Vector3d;

public final class InfoDisplayerClient {

    private InfoDisplayerClient() {
    }

    public static void register() {
        InfoDisplayerBlockEntity.installClientTickHook(InfoDisplayerClient::tick);
    }

    private static void tick(InfoDisplayerBlockEntity source) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel mainLevel = minecraft.level;
        if (mainLevel == null
                || source.getLevel() == null) {
            source.resetClientFlightData();
            return;
        }

        PhysicsRenderView view = SynaxisClientPhysics.readSelfRender(
                source.getLevel(),
                source.getBlockPos(),
                1f
        );
        // The heightmap is read from the client's own level, so a body in another dimension would
        // be sampled against the wrong terrain.
        if (!view.available() || !view.bodyId().dimension().equals(mainLevel.dimension())) {
            source.resetClientFlightData();
            return;
        }

        BlockPos pos = source.getBlockPos();
        // The block centre is the block position plus 0.5 on each axis in the body's model space,
        // carried into world coordinates.
        Vector3d world = view.modelToWorldPosition(new Vector3d(
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5
        ));
        int x = Mth.floor(world.x());
        int z = Mth.floor(world.z());
        BlockPos terrainColumn = new BlockPos(x, mainLevel.getMinBuildHeight(), z);
        // An unloaded column has no usable heightmap, so the stale sample is cleared instead.
        if (!mainLevel.hasChunkAt(terrainColumn)) {
            source.resetClientFlightData();
            return;
        }
        int surfaceY = mainLevel.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        source.acceptClientFlightSample(
                mainLevel.getGameTime(),
                surfaceY,
                world.y(),
                view.velocity().length(),
                view.velocity().y()
        );
    }
}
