/*
 * Handles the quick-mount action for a player. A player on foot casts a 10-block ray along their
 * view to find a physics body. The bodies connected to it are collected, any the player's team may
 * not use are removed, and the mounter is asked for the first driver-tagged mount among them. A
 * player who is already riding instead cycles through every mount slot on the bodies connected to
 * their current one, ranked by seat type, to the next available slot. Each outcome is returned as
 * a PortResult, and blank messages are replaced with default text.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyHit;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.content.mount.SeatTagRegistry;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorTeamAccessRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagRequest;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagResult;
import com.brabefen.taov.arcade.runtime.match.port.MountRequest;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.state.MountSlotSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.MountSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class ArcadeQuickMountService {

    /**
     * The look angle is scaled by this value, so it is the length of the ray from the eyes.
     */
    private static final double MAX_RANGE = 10.0D;

    private final ArcadeGameServices services;

    public ArcadeQuickMountService(ArcadeGameServices services) {
        this.services = Objects.requireNonNull(services, "services");
    }

    public PortResult tryQuickMount(ServerPlayer player, ArcadeRuntime runtime) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(runtime, "runtime");
        if (!(player.level() instanceof ServerLevel level)) {
            return PortResult.failure("quick mount requires a server level");
        }
        // Riding players switch seats instead of casting a new ray.
        if (player.isPassenger()) {
            return trySwitchMount(level, player, runtime);
        }
        Optional<PhysicsBodyHit> hit = scan(level, player);
        if (hit.isEmpty()) {
            return PortResult.failure("no physics body in sight");
        }

        BodyId hitBody = hit.orElseThrow().bodyId();
        if (hitBody.isGround()) {
            return PortResult.failure("cannot quick mount the ground body");
        }

        // The list starts with the body that was hit, followed by the other connected bodies
        // sorted by UUID string.
        List<UUID> candidateBodyIds = allowedCandidateBodyIds(level, hitBody, player.getUUID(), runtime);
        if (candidateBodyIds.isEmpty()) {
            return PortResult.failure("no accessible driver mount in connected body");
        }

        MountByTagResult result = services.mounter().mountFirstMatching(
            new MountByTagRequest(player.getUUID(), candidateBodyIds, Set.of(SeatTagRegistry.DRIVER))
        );
        if (!result.successful()) {
            String message = result.message().isBlank() ? "no available driver mount in connected body" : result.message();
            return PortResult.failure(message);
        }
        String message = result.message().isBlank() ? "mounted driver seat" : result.message();
        return PortResult.success(message);
    }

    private PortResult trySwitchMount(ServerLevel level, ServerPlayer player, ArcadeRuntime runtime) {
        // If the vehicle's position does not resolve to a usable body, the mount snapshots are
        // searched for a slot this player occupies.
        Optional<BodyId> currentBody = currentMountedBody(level, player)
            .or(() -> currentMountedBodyFromSnapshots(level, player.getUUID()));
        if (currentBody.isEmpty()) {
            return PortResult.failure("current mounted body is unavailable");
        }

        List<OrderedMountSlot> slots = orderedMountSlots(level, allowedCandidateBodyIds(level, currentBody.get(), player.getUUID(), runtime));
        if (slots.isEmpty()) {
            return PortResult.failure("no mount slots in connected body");
        }

        // The result is -1 when no snapshot on the connected bodies lists the player as an
        // occupant.
        int currentIndex = currentMountIndex(slots, player.getUUID());
        if (currentIndex < 0) {
            return PortResult.failure("current mount slot is unavailable");
        }

        // Walk the ordered slots cyclically, starting after the current one
        for (int offset = 1; offset <= slots.size(); offset++) {
            OrderedMountSlot candidate = slots.get((currentIndex + offset) % slots.size());
            if (!candidate.slot().isAvailable()) {
                continue;
            }
            PortResult result = services.mounter().mount(new MountRequest(
                player.getUUID(),
                candidate.bodyId(),
                candidate.slot().mountId()
            ));
            if (result.successful()) {
                String message = result.message().isBlank()
                    ? "switched to mount " + candidate.slot().mountId().value()
                    : result.message();
                return PortResult.success(message);
            }
            return result;
        }
        return PortResult.failure("no next available mount in connected body");
    }

    private static Optional<PhysicsBodyHit> scan(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(MAX_RANGE));
        return SynaxisPhysics.spatialQueries().clipBody(
            level,
            new Vector3d(eye.x(), eye.y(), eye.z()),
            new Vector3d(end.x(), end.y(), end.z()),
            null
        );
    }

    /**
     * The lookup first uses the vehicle's exact position and then falls back to its block
     * position. Ground bodies and bodies in other dimensions are rejected both times.
     */
    private static Optional<BodyId> currentMountedBody(ServerLevel level, ServerPlayer player) {
        Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            return Optional.empty();
        }

        Vec3 position = vehicle.position();
        Optional<BodyId> byPosition = SynaxisPhysics.bodyAt(
                level,
                new Vector3d(position.x(), position.y(), position.z())
            )
            .filter(bodyId -> usableBody(level, bodyId));
        if (byPosition.isPresent()) {
            return byPosition;
        }
        return SynaxisPhysics.bodyAt(level, vehicle.blockPosition())
            .filter(bodyId -> usableBody(level, bodyId));
    }

    private Optional<BodyId> currentMountedBodyFromSnapshots(ServerLevel level, UUID playerId) {
        String levelId = level.dimension().location().toString();
        // Sorting by UUID string means that when several bodies list the player, the same one is
        // chosen every time. Bodies with a null snapshot are skipped.
        return liveBodyIds(level).stream()
            .sorted(Comparator.comparing(UUID::toString))
            .filter(bodyId -> {
                MountSnapshot snapshot = services.mountSnapshotProvider()
                    .snapshot(new MountSnapshotRequest(levelId, bodyId));
                return snapshot != null && snapshot.slots().stream()
                    .anyMatch(slot -> slot.occupantPlayerId()
                        .filter(value -> value.equals(playerId))
                        .isPresent());
            })
            .findFirst()
            .map(bodyId -> new BodyId(level.dimension(), bodyId));
    }

    /**
     * Slots are ordered by seat rank, then mount id, then body id string. A driver seat on any
     * connected body therefore comes before every gunner seat. Bodies with no snapshot add no
     * slots.
     */
    private List<OrderedMountSlot> orderedMountSlots(ServerLevel level, List<UUID> bodyIds) {
        String levelId = level.dimension().location().toString();
        ArrayList<OrderedMountSlot> slots = new ArrayList<>();
        for (UUID bodyId : bodyIds) {
            MountSnapshot snapshot = services.mountSnapshotProvider().snapshot(new MountSnapshotRequest(levelId, bodyId));
            if (snapshot == null) {
                continue;
            }
            for (MountSlotSnapshot slot : snapshot.slots()) {
                slots.add(new OrderedMountSlot(bodyId, slot));
            }
        }
        slots.sort(Comparator
            .comparingInt((OrderedMountSlot slot) -> seatTypeRank(slot.slot().tags()))
            .thenComparing(slot -> slot.slot().mountId().value())
            .thenComparing(slot -> slot.bodyId().toString()));
        return List.copyOf(slots);
    }

    private static int currentMountIndex(List<OrderedMountSlot> slots, UUID playerId) {
        for (int index = 0; index < slots.size(); index++) {
            if (slots.get(index).slot().occupantPlayerId().filter(value -> value.equals(playerId)).isPresent()) {
                return index;
            }
        }
        return -1;
    }

    private static int seatTypeRank(Set<ArcadeTag> tags) {
        // Null tags are treated as an empty set. The checks run in order, so a slot tagged both
        // DRIVER and GUNNER gets rank 0, and an untagged slot gets rank 3.
        Set<ArcadeTag> safeTags = tags == null ? Set.of() : tags;
        if (safeTags.contains(SeatTagRegistry.DRIVER)) {
            return 0;
        }
        if (safeTags.contains(SeatTagRegistry.GUNNER)) {
            return 1;
        }
        if (safeTags.contains(SeatTagRegistry.PASSENGER)) {
            return 2;
        }
        return 3;
    }

    private List<UUID> candidateBodyIds(ServerLevel level, BodyId hitBody) {
        String levelId = level.dimension().location().toString();
        LinkedHashSet<UUID> liveBodyIds = liveBodyIds(level);
        // The hit body is added even if the live list left it out, so a component containing it
        // can still be found.
        liveBodyIds.add(hitBody.id());
        Set<UUID> component = services.bodyConnectivity().connectedComponents(levelId, liveBodyIds).stream()
            .filter(value -> value.contains(hitBody.id()))
            .findFirst()
            .orElse(Set.of(hitBody.id()));
        ArrayList<UUID> ordered = new ArrayList<>();
        ordered.add(hitBody.id());
        component.stream()
            .filter(bodyId -> !bodyId.equals(hitBody.id()))
            .sorted(Comparator.comparing(UUID::toString))
            .forEach(ordered::add);
        return List.copyOf(ordered);
    }

    private List<UUID> allowedCandidateBodyIds(
        ServerLevel level,
        BodyId hitBody,
        UUID playerId,
        ArcadeRuntime runtime
    ) {
        List<UUID> candidates = candidateBodyIds(level, hitBody);
        MatchRuntime<?> match = runtime.matchForPlayer(playerId).orElse(null);
        // Team filtering applies only in a shared battle mode to a player who has a team.
        // Otherwise every connected body is allowed.
        if (match == null || !(match.state().mode() instanceof SharedBattleModeState mode)) {
            return candidates;
        }
        TeamId teamId = match.state().players().player(playerId)
            .flatMap(PlayerState::teamId)
            .orElse(null);
        if (teamId == null) {
            return candidates;
        }
        return candidates.stream()
            .filter(bodyId -> match.state().actors().actorByBodyId(bodyId)
                .map(actor -> ActorTeamAccessRules.allows(
                    mode,
                    actor,
                    teamId,
                    match.state().teams().teams().keySet()
                ))
                .orElse(true))
            .toList();
    }

    private static LinkedHashSet<UUID> liveBodyIds(ServerLevel level) {
        // A LinkedHashSet keeps the order of liveBodies and drops duplicate ids. A new set is
        // built on each call because candidateBodyIds adds to it.
        LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        for (BodyId bodyId : SynaxisPhysics.liveBodies(level)) {
            if (!usableBody(level, bodyId)) {
                continue;
            }
            bodyIds.add(bodyId.id());
        }
        return bodyIds;
    }

    private static boolean usableBody(ServerLevel level, BodyId bodyId) {
        // A body is usable only if it is non-null, not the ground body, and in the same dimension
        // as the level.
        return bodyId != null
            && !bodyId.isGround()
            && level.dimension().equals(bodyId.dimension());
    }

    /**
     * Pairs a slot with the UUID of the body that owns it, so a switch can mount across connected
     * bodies. Both parts must be non-null.
     */
    private record OrderedMountSlot(
        UUID bodyId,
        MountSlotSnapshot slot
    ) {
        private OrderedMountSlot {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(slot, "slot");
        }
    }
}
