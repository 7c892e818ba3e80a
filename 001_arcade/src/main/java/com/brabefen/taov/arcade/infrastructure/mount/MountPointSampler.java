/*
 * Samples the live mount points of one physics body and decides who occupies each. Leases come
 * from the body's runtime attachment and get world positions from the adapter for their kind.
 * Occupants are filled first from what adapters report directly, then from the nearest riding
 * players within 1.5 blocks. The result feeds both match-state snapshots and mount requests.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.match.state.MountLocalPosition;
import com.brabefen.taov.arcade.runtime.match.state.MountSlotSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.MountSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MountPointSampler {
	/**
	 * A limit of 1.5 blocks, kept squared so it compares with squared distances without taking a
	 * square root.
	 */
	private static final double MAX_OCCUPANT_DISTANCE_SQUARED = 1.5 * 1.5;

	public MountSnapshot snapshot(ServerLevel level, BodyId bodyId) {
		return toSnapshot(sample(level, bodyId));
	}

	public Optional<BodyId> occupiedBody(ServerPlayer player) {
		var position = passengerPosition(player);
		// A position that resolves to the ground body counts as occupying no body.
		return SynaxisPhysics.bodyAt(player.serverLevel(), new Vector3d(position.x(), position.y(), position.z()))
				.filter(bodyId -> !bodyId.isGround());
	}

	List<SampledMountPoint> sample(ServerLevel level, BodyId bodyId) {
		// Leases whose adapter gives no world position are dropped here, so they appear neither in
		// snapshots nor as mount candidates.
		List<PointPosition> points = ArcadeBodyRuntimeAttachmentService.activeMountPoints(level, bodyId).stream()
				.map(lease -> MountPointAdapters.adapter(lease.kind())
						.worldPosition(level, lease)
						.map(position -> new PointPosition(lease, position)))
				.flatMap(Optional::stream)
				.toList();
		if (points.isEmpty()) {
			return List.of();
		}
		// Reported occupants come first, so proximity only fills mounts the adapters left empty;
		// assignOccupants seeds its used-player set from this map, so no player holds two mounts.
		Map<MountId, UUID> occupants = exactOccupants(level, points);
		assignOccupants(bodyId, points, level.players(), occupants);
		return points.stream()
				.map(point -> new SampledMountPoint(point.lease(), point.worldPosition(), Optional.ofNullable(occupants.get(point.lease().mountId()))))
				.toList();
	}

	private static Map<MountId, UUID> exactOccupants(ServerLevel level, List<PointPosition> points) {
		Map<MountId, UUID> occupants = new HashMap<>();
		Set<UUID> assignedPlayers = new HashSet<>(occupants.values());
		for (PointPosition point : points) {
			// A player reported for several points keeps only the first in lease order, because
			// the set add fails on repeats.
			MountPointAdapters.adapter(point.lease().kind())
					.occupantPlayerId(level, point.lease())
					.filter(assignedPlayers::add)
					.ifPresent(playerId -> occupants.put(point.lease().mountId(), playerId));
		}
		return occupants;
	}

	private static void assignOccupants(
			BodyId bodyId,
			List<PointPosition> points,
			List<ServerPlayer> players,
			Map<MountId, UUID> occupants
	) {
		List<OccupancyCandidate> candidates = new ArrayList<>();
		for (ServerPlayer player : players) {
			// Only riding players count, so a player standing beside a seat does not occupy it.
			if (!player.isPassenger()) {
				continue;
			}
			Vec3 passengerPosition = passengerPosition(player);
			var passengerBody = SynaxisPhysics.bodyAt(player.serverLevel(), new Vector3d(passengerPosition.x(), passengerPosition.y(), passengerPosition.z()));
			// Players on another body are skipped, but players whose position resolves to no body
			// are still checked by distance.
			if (passengerBody.isPresent() && !passengerBody.get().equals(bodyId)) {
				continue;
			}
			for (PointPosition point : points) {
				double distanceSquared = distanceSquared(passengerPosition, point.worldPosition());
				if (distanceSquared <= MAX_OCCUPANT_DISTANCE_SQUARED) {
					candidates.add(new OccupancyCandidate(point, player.getUUID(), distanceSquared));
				}
			}
		}
		// Greedy order: nearest first, then lower priority, then mount id, then player id, so ties
		// resolve the same way every time. For example, with players 0.4 and 1.2 blocks from one
		// free mount, the 0.4 player gets it and the other can only take a different mount.
		candidates.sort(Comparator.comparingDouble(OccupancyCandidate::distanceSquared)
				.thenComparing(candidate -> candidate.point().lease().priority())
				.thenComparing(candidate -> candidate.point().lease().mountId().value())
				.thenComparing(OccupancyCandidate::playerId));

		Set<UUID> assignedPlayers = new HashSet<>(occupants.values());
		for (OccupancyCandidate candidate : candidates) {
			if (occupants.containsKey(candidate.point().lease().mountId())) {
				continue;
			}
			if (assignedPlayers.add(candidate.playerId())) {
				occupants.put(candidate.point().lease().mountId(), candidate.playerId());
			}
		}
	}

	private static MountSnapshot toSnapshot(List<SampledMountPoint> points) {
		return new MountSnapshot(points.stream()
				.map(point -> point.occupantPlayerId()
						.map(playerId -> MountSlotSnapshot.occupied(
								point.lease().mountId(),
								point.lease().tags(),
								playerId,
								localPosition(point.lease())
						))
						.orElseGet(() -> MountSlotSnapshot.empty(point.lease().mountId(), point.lease().tags(), localPosition(point.lease()))))
				.toList());
	}

	/**
	 * Block center of targetPos, e.g. (3, 64, -2) becomes (3.5, 64.5, -1.5).
	 */
	private static MountLocalPosition localPosition(MountPointLease lease) {
		return new MountLocalPosition(
				lease.targetPos().getX() + 0.5,
				lease.targetPos().getY() + 0.5,
				lease.targetPos().getZ() + 0.5
		);
	}

	/**
	 * A riding player is measured from their vehicle, not from their own position.
	 */
	private static Vec3 passengerPosition(ServerPlayer player) {
		Entity vehicle = player.getVehicle();
		return vehicle == null ? player.position() : vehicle.position();
	}

	private static double distanceSquared(Vec3 first, Vector3dc second) {
		double dx = first.x() - second.x();
		double dy = first.y() - second.y();
		double dz = first.z() - second.z();
		return dx * dx + dy * dy + dz * dz;
	}

	private record PointPosition(MountPointLease lease, Vector3d worldPosition) {
	}

	private record OccupancyCandidate(PointPosition point, UUID playerId, double distanceSquared) {
	}
}
