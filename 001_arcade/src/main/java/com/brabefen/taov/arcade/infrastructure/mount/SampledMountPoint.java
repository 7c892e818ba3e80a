/*
 * Mount point as sampled. Its position is copied on construction and on every read, so changing a
 * returned vector never alters it. A point is available exactly when it has no occupant.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3dc;

record SampledMountPoint(
		MountPointLease lease,
		Vector3dc worldPosition,
		Optional<UUID> occupantPlayerId
) {
	SampledMountPoint {
		Objects.requireNonNull(lease, "lease");
		worldPosition = new Vector3d(Objects.requireNonNull(worldPosition, "worldPosition"));
		occupantPlayerId = occupantPlayerId == null ? Optional.empty() : occupantPlayerId;
	}

	public Vector3dc worldPosition() {
		return new Vector3d(worldPosition);
	}

	boolean available() {
		return occupantPlayerId.isEmpty();
	}
}
