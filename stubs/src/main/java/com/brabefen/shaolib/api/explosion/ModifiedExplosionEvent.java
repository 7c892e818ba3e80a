// Stand-in for Shaolib's ModifiedExplosionEvent: posted after a Shaolib explosion removed blocks, with snapshots of them.
package com.brabefen.shaolib.api.explosion;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public final class ModifiedExplosionEvent extends Event {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;
    private final List<ModifiedExplosionBlockSnapshot> blockSnapshots;

    public ModifiedExplosionEvent(ServerLevel level, Vec3 center, float radius, List<ModifiedExplosionBlockSnapshot> blockSnapshots) {
        this.level = level;
        this.center = center;
        this.radius = radius;
        this.blockSnapshots = List.copyOf(blockSnapshots);
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    public List<BlockPos> affectedPositions() {
        return blockSnapshots.stream().map(ModifiedExplosionBlockSnapshot::blockPos).toList();
    }

    public List<ModifiedExplosionBlockSnapshot> blockSnapshots() {
        return blockSnapshots;
    }
}
