// Stand-in for Shaolib's explosion service: removes the blocks a blast breaks (world and bodies) and posts the explosion events.
package com.brabefen.shaolib.api.explosion;

import com.brabefen.shaolib.api.block.BlockBodyResolver;
import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.shaolib.api.block.BlockMassSnapshot;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;

/**
 * World blocks go as Minecraft's blast through Level.explode takes them (its Detonate listeners
 * may spare some). A body block within the radius breaks when the blast left at its distance
 * (radius - distance) exceeds 0.3 x its explosion resistance, scaled by the installed modifier;
 * body blocks are looked up around the centre mapped into each body's block storage.
 */
public final class ShaolibExplosions {
    private ShaolibExplosions() {
    }

    public static List<ModifiedExplosionBlockSnapshot> explode(ServerLevel level, Vec3 center, float radius, boolean breakBlocks,
                                                               Optional<ProjectileTraceSnapshot> trace) {
        List<ModifiedExplosionBlockSnapshot> broken = new ArrayList<>();
        if (breakBlocks && radius > 0.0F) {
            BlockBodyResolver resolver = BlockBodyResolverServices.get();
            for (Map.Entry<UUID, Matrix4dc> frame : resolver.bodyFrames(level).entrySet()) {
                Vector3d local = new Matrix4d(frame.getValue()).invert().transformPosition(new Vector3d(center.x, center.y, center.z));
                collect(level, new Vec3(local.x, local.y, local.z), radius, Optional.of(frame.getKey()), resolver, broken);
            }
            broken.forEach(block -> level.setBlock(block.blockPos(), Blocks.AIR.defaultBlockState(), 3));
        }
        // The blast removes what it takes, so the world blocks it may reach are noted first.
        Map<BlockPos, BlockMassSnapshot> reachable = breakBlocks ? worldBlocksAround(level, center, radius) : Map.of();
        Explosion blast = level.explode(null, center.x, center.y, center.z, radius,
                breakBlocks ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
        for (BlockPos pos : blast.getToBlow()) {
            BlockMassSnapshot snapshot = reachable.get(pos);
            if (snapshot != null) {
                broken.add(new ModifiedExplosionBlockSnapshot(pos, snapshot.blockState(), Optional.empty(), snapshot.mass()));
            }
        }
        Map<UUID, ExplosionBodyDamage> damages = new LinkedHashMap<>();
        for (ModifiedExplosionBlockSnapshot block : broken) {
            block.bodyId().ifPresent(body -> damages.merge(body, new ExplosionBodyDamage(body, 1, block.mass().orElse(0.0D)),
                    (a, b) -> new ExplosionBodyDamage(body, a.destroyedBlocks() + 1, a.destroyedBlockMass() + b.destroyedBlockMass())));
        }
        if (!broken.isEmpty()) {
            NeoForge.EVENT_BUS.post(new ModifiedExplosionEvent(level, center, radius, broken));
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent(level, center, radius, trace, List.copyOf(damages.values())));
        return broken;
    }

    /** Minecraft's blast rays run at most about 1.75 radii (strength up to 1.3 radii, 0.225 lost per 0.3 blocks). */
    private static Map<BlockPos, BlockMassSnapshot> worldBlocksAround(ServerLevel level, Vec3 center, float radius) {
        Map<BlockPos, BlockMassSnapshot> found = new HashMap<>();
        int reach = (int) Math.ceil(radius * 1.75F);
        BlockPos origin = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-reach, -reach, -reach), origin.offset(reach, reach, reach))) {
            if (!level.getBlockState(pos).isAir()) {
                found.put(pos.immutable(), BlockMassSnapshot.of(level, pos.immutable()));
            }
        }
        return found;
    }

    private static void collect(ServerLevel level, Vec3 center, float radius, Optional<UUID> body, BlockBodyResolver resolver,
                                List<ModifiedExplosionBlockSnapshot> broken) {
        int reach = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    double left = radius - Math.sqrt(pos.getCenter().distanceToSqr(center));
                    BlockState state = level.getBlockState(pos);
                    if (left <= 0.0D || state.isAir() || state.getDestroySpeed(level, pos) < 0.0F
                            || !resolver.bodyId(level, pos).equals(body)) {
                        continue;
                    }
                    double resistance = state.getExplosionResistance() * body
                            .map(id -> BodyExplosionResistanceModifierServices.multiplier(new BodyExplosionResistanceModifierContext(level, id, pos)))
                            .orElse(1.0D);
                    if (left > 0.3D * resistance) {
                        BlockMassSnapshot mass = BlockMassSnapshot.of(level, pos);
                        broken.add(new ModifiedExplosionBlockSnapshot(pos, state, body, mass.mass()));
                    }
                }
            }
        }
    }
}
