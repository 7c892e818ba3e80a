/*
 * Serves mount snapshots for a level named by a string and a body UUID. The level id is parsed and
 * looked up on the server, and the sampler then builds the snapshot for that body in that
 * dimension.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotProvider;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotRequest;
import com.brabefen.taov.arcade.runtime.match.state.MountSnapshot;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class MinecraftMountSnapshotProvider implements MountSnapshotProvider {
	private final MinecraftServer server;
	private final MountPointSampler sampler;

	public MinecraftMountSnapshotProvider(MinecraftServer server, MountPointSampler sampler) {
		this.server = Objects.requireNonNull(server, "server");
		this.sampler = Objects.requireNonNull(sampler, "sampler");
	}

	@Override
	public MountSnapshot snapshot(MountSnapshotRequest request) {
		Objects.requireNonNull(request, "request");
		ServerLevel level = level(request.levelId());
		// An unparsable id or a dimension the server lacks both give an empty snapshot instead of
		// an error.
		if (level == null) {
			return MountSnapshot.empty();
		}
		return sampler.snapshot(level, new BodyId(level.dimension(), request.bodyId()));
	}

	private ServerLevel level(String levelId) {
		// tryParse returns null on malformed text instead of throwing, hence the null check.
		ResourceLocation id = ResourceLocation.tryParse(levelId);
		if (id == null) {
			return null;
		}
		return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
	}
}
