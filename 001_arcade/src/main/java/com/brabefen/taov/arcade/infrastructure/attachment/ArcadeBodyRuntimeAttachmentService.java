/*
 * Static front door that stores short-lived leases on physics bodies and reads them back, using
 * one attachment per body from SynaxisPhysics. Publishing creates the body's attachment if it is
 * absent. Queries only look up an existing attachment, so reading never allocates one. Every entry
 * point first drops ground bodies and bodies whose dimension differs from the given level. Entries
 * then live only while the publisher keeps refreshing them within the TTL of their kind. Reads
 * prune expired entries before returning, and cleanup sweeps every live body of a level.
 */
package com.brabefen.taov.arcade.infrastructure.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableAttachmentBindings;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.mount.MountPointLease;
import com.brabefen.taov.arcade.infrastructure.sable.mass.ArcadeInertiaOverrideLease;
import com.brabefen.taov.arcade.infrastructure.snapshot.BodyClusterSnapshotLease;
import com.brabefen.taov.arcade.runtime.arcade.DeployAreaLease;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ArcadeBodyRuntimeAttachmentService {
    
    /**
     * A lease counts as active while gameTime - lastSeenTick <= TTL. For example, lastSeenTick 100
     * with TTL 60 stays visible through tick 160 and is dropped at tick 161.
     */
    public static final long MOUNT_POINT_TTL_TICKS = 60L;
    public static final long DEPLOY_AREA_TTL_TICKS = 60L;
    /**
     * Ten ticks, much shorter than the other kinds, so an inertia override stops applying soon
     * after its publisher stops refreshing it.
     */
    public static final long INERTIA_OVERRIDE_TTL_TICKS = 10L;
    
    public static final long BODY_CLUSTER_SNAPSHOT_TTL_TICKS = 60L;
    public static final long BODY_RESISTANCE_MODIFIER_TTL_TICKS = 60L;
    
    /**
     * Built with a transient lifetime, and its factory supplies the empty store that getOrCreate
     * uses the first time a lease is published on a body.
     */
    private static final BodyAttachmentType<ArcadeBodyRuntimeAttachments> TYPE =
            BodyAttachmentType.builder(
                            TaovArcade.id("body_runtime_attachments"), ArcadeBodyRuntimeAttachments.class
                    )
                    .transientLifetime()
                    .factory(ArcadeBodyRuntimeAttachments::new)
                    .build();
    
    /**
     * Guarded by the class lock held in register, so repeated or concurrent calls bind the type
     * only once.
     */
    private static boolean registered;
    
    private ArcadeBodyRuntimeAttachmentService() {
    }
    
    public static synchronized void register() {
        if (registered) return;
        SableAttachmentBindings.transientType(TYPE);
        registered = true;
    }
    
    public static void publish(ServerLevel level, MountPointLease lease) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(lease, "lease");
        // Ground bodies and bodies from another dimension are ignored without any error. The same
        // lease republished under its key replaces the earlier entry.
        if (!sameDimension(level, lease.bodyId()) || lease.bodyId().isGround()) return;
        attachment(lease.bodyId(), true).ifPresent(attachments -> attachments.publish(lease));
    }
    
    public static List<MountPointLease> activeMountPoints(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // Passing false means a body that never received a lease yields an empty list instead of
        // getting an attachment created for it.
        if (!sameDimension(level, bodyId) || bodyId.isGround()) return List.of();
        return attachment(bodyId, false)
                .map(attachments -> attachments.activeMountPoints(level.getGameTime(), MOUNT_POINT_TTL_TICKS))
                .orElseGet(List::of);
    }
    
    public static Optional<MountPointLease> activeMountPoint(ServerLevel level, BodyId bodyId, MountId mountId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(mountId, "mountId");
        if (!sameDimension(level, bodyId) || bodyId.isGround()) return Optional.empty();
        return attachment(bodyId, false)
                .flatMap(attachments -> attachments.activeMountPoint(mountId, level.getGameTime(),
                        MOUNT_POINT_TTL_TICKS
                ));
    }
    
    public static void publish(ServerLevel level, DeployAreaLease lease) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(lease, "lease");
        if (!sameDimension(level, lease.bodyId()) || lease.bodyId().isGround()) return;
        attachment(lease.bodyId(), true).ifPresent(attachments -> attachments.publish(lease));
    }
    
    public static List<DeployAreaLease> activeDeployAreas(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        if (!sameDimension(level, bodyId) || bodyId.isGround()) return List.of();
        return attachment(bodyId, false)
                .map(attachments -> attachments.activeDeployAreas(level.getGameTime(), DEPLOY_AREA_TTL_TICKS))
                .orElseGet(List::of);
    }
    
    public static Optional<DeployAreaLease> activeDeployArea(ServerLevel level, BodyId bodyId, ArenaAreaId areaId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(areaId, "areaId");
        if (!sameDimension(level, bodyId) || bodyId.isGround()) return Optional.empty();
        return attachment(bodyId, false)
                .flatMap(attachments -> attachments.activeDeployArea(areaId, level.getGameTime(),
                        DEPLOY_AREA_TTL_TICKS
                ));
    }
    
    public static void publish(ServerLevel level, ArcadeInertiaOverrideLease lease) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(lease, "lease");
        if (!sameDimension(level, lease.bodyId()) || lease.bodyId().isGround()) return;
        attachment(lease.bodyId(), true).ifPresent(attachments -> attachments.publish(lease));
    }
    
    public static Optional<ArcadeInertiaOverrideLease> activeInertiaOverride(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // Only one override is returned even when several source positions have published. The
        // attachment picks the lowest one in x, y, z order.
        if (!sameDimension(level, bodyId) || bodyId.isGround()) return Optional.empty();
        return attachment(bodyId, false)
                .flatMap(attachments -> attachments.activeInertiaOverride(level.getGameTime(), INERTIA_OVERRIDE_TTL_TICKS));
    }
    
    public static void publish(ServerLevel level, BodyClusterSnapshotLease lease) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(lease, "lease");
        if (!sameDimension(level, lease.bodyId()) || lease.bodyId().isGround()) return;
        attachment(lease.bodyId(), true).ifPresent(attachments -> attachments.publish(lease));
    }
    
    public static List<BodyClusterSnapshotLease> activeBodyClusterSnapshots(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        if (!sameDimension(level, bodyId) || bodyId.isGround()) return List.of();
        return attachment(bodyId, false)
                .map(attachments -> attachments.activeBodyClusterSnapshots(level.getGameTime(),
                        BODY_CLUSTER_SNAPSHOT_TTL_TICKS
                ))
                .orElseGet(List::of);
    }

    public static void publish(ServerLevel level, BodyResistanceModifierLease lease) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(lease, "lease");
        // Leases whose multipliers are both effectively 1.0 are not stored. Such a lease therefore
        // does not refresh an earlier modifier at the same marker, and that modifier expires after
        // its TTL.
        if (!sameDimension(level, lease.bodyId()) || lease.bodyId().isGround() || !lease.hasEffect()) return;
        attachment(lease.bodyId(), true).ifPresent(attachments -> attachments.publish(lease));
    }

    public static List<BodyResistanceModifierLease> activeBodyResistanceModifiers(ServerLevel level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        if (!sameDimension(level, bodyId) || bodyId.isGround()) return List.of();
        return attachment(bodyId, false)
                .map(attachments -> attachments.activeBodyResistanceModifiers(level.getGameTime(),
                        BODY_RESISTANCE_MODIFIER_TTL_TICKS
                ))
                .orElseGet(List::of);
    }
    
    public static void cleanup(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // Only bodies that SynaxisPhysics reports as live are swept. The current game time is
        // passed once, so all five kinds are pruned against the same tick.
        for (BodyId bodyId : SynaxisPhysics.liveBodies(level)) {
            attachment(bodyId, false).ifPresent(attachments -> attachments.cleanup(
                    level.getGameTime(),
                    MOUNT_POINT_TTL_TICKS,
                    DEPLOY_AREA_TTL_TICKS,
                    INERTIA_OVERRIDE_TTL_TICKS,
                    BODY_CLUSTER_SNAPSHOT_TTL_TICKS,
                    BODY_RESISTANCE_MODIFIER_TTL_TICKS
            ));
        }
    }
    
    public static void clearServer(MinecraftServer server) {
        // Only checks the argument. This class keeps no per-server state of its own, because the
        // lease data sits in the per-body attachments.
        Objects.requireNonNull(server, "server");
    }
    
    private static Optional<ArcadeBodyRuntimeAttachments> attachment(BodyId bodyId, boolean create) {
        BodyAttachmentAccess access = SynaxisPhysics.attachments();
        // When the attachment backend does not support the type, publish calls do nothing and
        // reads return empty. This happens for example before register has bound it.
        if (!access.supports(TYPE)) return Optional.empty();
        return create ? access.getOrCreate(bodyId, TYPE) : access.get(bodyId, TYPE);
    }
    
    private static boolean sameDimension(ServerLevel level, BodyId bodyId) {
        // Compares the level's dimension key with the key carried inside the body id.
        return level.dimension().equals(bodyId.dimension());
    }
}
