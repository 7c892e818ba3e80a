/*
 * Per-body store for five kinds of lease, each kept in its own map. Mount points and deploy areas
 * are keyed by their ids; inertia overrides, cluster snapshots and resistance modifiers are keyed
 * by block position. Publishing under an existing key replaces the entry, which is also how a
 * lease's lastSeenTick gets refreshed. Every read first removes entries older than the TTL it is
 * given and then returns results in a fixed order, so callers see the same ordering across ticks.
 * All public methods synchronize on the instance. The private cleanup helpers rely on that lock
 * already being held.
 */
package com.brabefen.taov.arcade.infrastructure.attachment;

import com.brabefen.taov.arcade.infrastructure.mount.MountPointLease;
import com.brabefen.taov.arcade.infrastructure.sable.mass.ArcadeInertiaOverrideLease;
import com.brabefen.taov.arcade.infrastructure.snapshot.BodyClusterSnapshotLease;
import com.brabefen.taov.arcade.runtime.arcade.DeployAreaLease;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;

public final class ArcadeBodyRuntimeAttachments {
    
    /**
     * Orders positions by x, then y, then z. For example, (0,5,0) sorts before (1,0,0), and
     * (0,0,5) sorts before (0,1,0).
     */
    private static final Comparator<BlockPos> BLOCK_POS_ORDER = Comparator
            .comparingInt(BlockPos::getX)
            .thenComparingInt(BlockPos::getY)
            .thenComparingInt(BlockPos::getZ);
    /**
     * LinkedHashMap keeps insertion order, but results never depend on it because every read sorts
     * explicitly.
     */
    private final Map<MountId, MountPointLease> mountPoints = new LinkedHashMap<>();
    private final Map<ArenaAreaId, DeployAreaLease> deployAreas = new LinkedHashMap<>();
    private final Map<BlockPos, ArcadeInertiaOverrideLease> inertiaOverrides = new LinkedHashMap<>();
    
    private final Map<BlockPos, BodyClusterSnapshotLease> bodyClusterSnapshots = new LinkedHashMap<>();
    private final Map<BlockPos, BodyResistanceModifierLease> bodyResistanceModifiers = new LinkedHashMap<>();
    
    public synchronized void publish(MountPointLease lease) {
        mountPoints.put(lease.mountId(), lease);
    }
    
    public synchronized List<MountPointLease> activeMountPoints(long gameTick, long ttlTicks) {
        cleanupMountPoints(gameTick, ttlTicks);
        // Ascending priority, so a smaller priority number comes first. Ties are broken by the
        // mount id's value, which keeps the order deterministic. Stream.toList returns an
        // unmodifiable snapshot.
        return mountPoints.values().stream()
                .sorted(Comparator
                        .comparingInt(MountPointLease::priority)
                        .thenComparing(lease -> lease.mountId().value()))
                .toList();
    }
    
    public synchronized Optional<MountPointLease> activeMountPoint(MountId mountId, long gameTick, long ttlTicks) {
        cleanupMountPoints(gameTick, ttlTicks);
        // Pruning runs first, so an expired lease that is still in the map is never returned.
        return Optional.ofNullable(mountPoints.get(mountId));
    }
    
    public synchronized void publish(DeployAreaLease lease) {
        deployAreas.put(lease.areaId(), lease);
    }
    
    public synchronized List<DeployAreaLease> activeDeployAreas(long gameTick, long ttlTicks) {
        cleanupDeployAreas(gameTick, ttlTicks);
        return deployAreas.values().stream()
                .sorted(Comparator.comparing(lease -> lease.areaId().value()))
                .toList();
    }
    
    public synchronized Optional<DeployAreaLease> activeDeployArea(ArenaAreaId areaId, long gameTick, long ttlTicks) {
        cleanupDeployAreas(gameTick, ttlTicks);
        return Optional.ofNullable(deployAreas.get(areaId));
    }
    
    public synchronized void publish(ArcadeInertiaOverrideLease lease) {
        inertiaOverrides.put(lease.sourcePos(), lease);
    }
    
    public synchronized Optional<ArcadeInertiaOverrideLease> activeInertiaOverride(long gameTick, long ttlTicks) {
        cleanupInertiaOverrides(gameTick, ttlTicks);
        // Chooses the override with the lowest source position under BLOCK_POS_ORDER. For example,
        // a lease at (0,0,5) wins over one at (0,1,0), and the result is empty only when no
        // override survives pruning.
        return inertiaOverrides.values().stream()
                .min(Comparator.comparing(ArcadeInertiaOverrideLease::sourcePos, BLOCK_POS_ORDER));
    }
    
    public synchronized void publish(BodyClusterSnapshotLease lease) {
        bodyClusterSnapshots.put(lease.markerPos(), lease);
    }
    
    public synchronized List<BodyClusterSnapshotLease> activeBodyClusterSnapshots(long gameTick, long ttlTicks) {
        cleanupBodyClusterSnapshots(gameTick, ttlTicks);
        return bodyClusterSnapshots.values().stream()
                .sorted(Comparator.comparing(BodyClusterSnapshotLease::markerPos, BLOCK_POS_ORDER))
                .toList();
    }
    
    public synchronized void publish(BodyResistanceModifierLease lease) {
        bodyResistanceModifiers.put(lease.markerPos(), lease);
    }

    public synchronized List<BodyResistanceModifierLease> activeBodyResistanceModifiers(long gameTick, long ttlTicks) {
        cleanupBodyResistanceModifiers(gameTick, ttlTicks);
        return bodyResistanceModifiers.values().stream()
                .sorted(Comparator.comparing(BodyResistanceModifierLease::markerPos, BLOCK_POS_ORDER))
                .toList();
    }

    /**
     * Each kind takes its own TTL, so one sweep can expire inertia overrides after 10 ticks while
     * keeping other kinds for 60.
     */
    public synchronized void cleanup(
            long gameTick,
            long mountTtlTicks,
            long deployAreaTtlTicks,
            long inertiaOverrideTtlTicks,
            long bodyClusterSnapshotTtlTicks,
            long bodyResistanceModifierTtlTicks
    ) {
        cleanupMountPoints(gameTick, mountTtlTicks);
        cleanupDeployAreas(gameTick, deployAreaTtlTicks);
        cleanupInertiaOverrides(gameTick, inertiaOverrideTtlTicks);
        cleanupBodyClusterSnapshots(gameTick, bodyClusterSnapshotTtlTicks);
        cleanupBodyResistanceModifiers(gameTick, bodyResistanceModifierTtlTicks);
    }
    
    private void cleanupMountPoints(long gameTick, long ttlTicks) {
        // The comparison is strict. With ttl 60 and lastSeenTick 100, gameTick 160 gives 60 and
        // the lease is kept, while 161 gives 61 and it is removed.
        mountPoints.values().removeIf(lease -> gameTick - lease.lastSeenTick() > ttlTicks);
    }
    
    private void cleanupDeployAreas(long gameTick, long ttlTicks) {
        deployAreas.values().removeIf(lease -> gameTick - lease.lastSeenTick() > ttlTicks);
    }
    
    private void cleanupInertiaOverrides(long gameTick, long ttlTicks) {
        inertiaOverrides.values().removeIf(lease -> gameTick - lease.lastSeenTick() > ttlTicks);
    }
    
    private void cleanupBodyClusterSnapshots(long gameTick, long ttlTicks) {
        bodyClusterSnapshots.values().removeIf(lease -> gameTick - lease.lastSeenTick() > ttlTicks);
    }
    
    private void cleanupBodyResistanceModifiers(long gameTick, long ttlTicks) {
        bodyResistanceModifiers.values().removeIf(lease -> gameTick - lease.lastSeenTick() > ttlTicks);
    }

}
