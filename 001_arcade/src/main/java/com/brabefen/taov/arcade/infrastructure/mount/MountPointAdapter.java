/*
 * Per-kind strategy for locating, inspecting and mounting a point; an empty position makes the
 * point unusable for now.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

interface MountPointAdapter {
	Optional<Vector3d> worldPosition(ServerLevel level, MountPointLease mountPoint);

	/**
	 * By default no occupant is reported, which leaves the sampler to assign one from nearby
	 * riders.
	 */
	default Optional<UUID> occupantPlayerId(ServerLevel level, MountPointLease mountPoint) {
		return Optional.empty();
	}

	MountExecutionResult mount(ServerLevel level, ServerPlayer player, MountPointLease mountPoint);
}
