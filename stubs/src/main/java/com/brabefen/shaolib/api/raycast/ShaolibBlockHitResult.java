// Stand-in for Shaolib's ShaolibBlockHitResult: a block hit (or miss) with the body hit, its local frame and cache provenance.
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQuerySource;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ShaolibBlockHitResult extends BlockHitResult {
    private final ShaolibHitResultType shaolibType;
    private final Optional<UUID> bodyId;
    private final Vec3 localLocation;
    private final BlockPos localBlockPos;
    private final CacheFreshness freshness;
    private final CacheQuerySource querySource;
    private final List<RaycastTraceChunk> missingTraceChunks;
    private final List<RaycastTraceChunk> dirtyTraceChunks;

    /** location/blockPos are in world space; localLocation/localBlockPos in the hit body's block storage (world for ground). */
    public ShaolibBlockHitResult(ShaolibHitResultType shaolibType, Vec3 location, Direction direction, BlockPos blockPos,
                                 Optional<UUID> bodyId, Vec3 localLocation, BlockPos localBlockPos, CacheFreshness freshness,
                                 CacheQuerySource querySource, List<RaycastTraceChunk> missingTraceChunks,
                                 List<RaycastTraceChunk> dirtyTraceChunks) {
        super(location, direction, blockPos, false);
        this.shaolibType = shaolibType;
        this.bodyId = bodyId;
        this.localLocation = localLocation;
        this.localBlockPos = localBlockPos;
        this.freshness = freshness;
        this.querySource = querySource;
        this.missingTraceChunks = List.copyOf(missingTraceChunks);
        this.dirtyTraceChunks = List.copyOf(dirtyTraceChunks);
    }

    public ShaolibHitResultType shaolibType() {
        return shaolibType;
    }

    @Override
    public Type getType() {
        return shaolibType == ShaolibHitResultType.HIT ? Type.BLOCK : Type.MISS;
    }

    public Vec3 worldLocation() {
        return getLocation();
    }

    public Optional<UUID> bodyId() {
        return bodyId;
    }

    public Vec3 localLocation() {
        return localLocation;
    }

    public BlockPos localBlockPos() {
        return localBlockPos;
    }

    public CacheFreshness freshness() {
        return freshness;
    }

    public CacheQuerySource querySource() {
        return querySource;
    }

    /** Chunks the trace crossed for which no block data was available. */
    public List<RaycastTraceChunk> missingTraceChunks() {
        return missingTraceChunks;
    }

    /** Chunks whose cached data was known to be out of date. */
    public List<RaycastTraceChunk> dirtyTraceChunks() {
        return dirtyTraceChunks;
    }
}
