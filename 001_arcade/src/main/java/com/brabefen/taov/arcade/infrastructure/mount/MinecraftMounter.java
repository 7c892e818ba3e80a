/*
 * Carries out mount requests for online players against freshly sampled mount points. Both entry
 * points look up the player and build body ids in that player's current dimension. They then
 * sample the body's points and pass the chosen point to the private mount, which settles occupancy
 * before it delegates to the adapter for the point's kind.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagRequest;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagResult;
import com.brabefen.taov.arcade.runtime.match.port.MountRequest;
import com.brabefen.taov.arcade.runtime.match.port.Mounter;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MinecraftMounter implements Mounter {
	private final MinecraftServer server;
	private final MountPointSampler sampler;

	public MinecraftMounter(MinecraftServer server, MountPointSampler sampler) {
		this.server = Objects.requireNonNull(server, "server");
		this.sampler = Objects.requireNonNull(sampler, "sampler");
	}

	@Override
	public PortResult mount(MountRequest request) {
		Objects.requireNonNull(request, "request");
		ServerPlayer player = server.getPlayerList().getPlayer(request.playerId());
		if (player == null) {
			return PortResult.failure("player is not connected");
		}
		// The body id is always built in the player's current dimension, not in one named by the
		// request.
		ServerLevel level = player.serverLevel();
		BodyId bodyId = new BodyId(level.dimension(), request.bodyId());
		// Occupied points are not filtered out here, so a request for a seat the player already
		// holds reaches the private mount and succeeds there.
		SampledMountPoint mountPoint = sampler.sample(level, bodyId).stream()
				.filter(point -> point.lease().mountId().equals(request.mountId()))
				.findFirst()
				.orElse(null);
		if (mountPoint == null) {
			return PortResult.failure("unknown or unavailable mount " + request.mountId().value());
		}
		return mount(player, mountPoint);
	}

	@Override
	public MountByTagResult mountFirstMatching(MountByTagRequest request) {
		Objects.requireNonNull(request, "request");
		ServerPlayer player = server.getPlayerList().getPlayer(request.playerId());
		if (player == null) {
			return MountByTagResult.failure("player is not connected");
		}
		ServerLevel level = player.serverLevel();
		List<SampledMountPoint> candidates = new ArrayList<>();
		// Candidates keep the order of the requested body ids and, within a body, the sampler's
		// order; an empty required-tag set matches every unoccupied point.
		for (UUID bodyUuid : request.candidateBodyIds()) {
			BodyId bodyId = new BodyId(level.dimension(), bodyUuid);
			for (SampledMountPoint point : sampler.sample(level, bodyId)) {
				if (point.available() && point.lease().tags().containsAll(request.requiredTags())) {
					candidates.add(point);
				}
			}
		}
		if (candidates.isEmpty()) {
			return MountByTagResult.failure("no available mount matches required tags");
		}
		String lastFailure = "mount interaction failed";
		// Points are tried in that order until one seats the player. A failed attempt may already
		// have moved the player, because the adapter teleports before it interacts. If every
		// attempt fails, the reply carries the last failure message.
		for (SampledMountPoint candidate : candidates) {
			PortResult result = mount(player, candidate);
			if (result.successful()) {
				return MountByTagResult.success(candidate.lease().bodyId().id(), candidate.lease().mountId(), result.message());
			}
			lastFailure = result.message();
		}
		return MountByTagResult.failure(lastFailure);
	}

	/**
	 * If the same player already occupies the point, the result is success with no change; if
	 * another player does, it is failure and the adapter is never called.
	 */
	private static PortResult mount(ServerPlayer player, SampledMountPoint mountPoint) {
		if (mountPoint.occupantPlayerId().isPresent()) {
			if (mountPoint.occupantPlayerId().get().equals(player.getUUID())) {
				return PortResult.success("player already occupies mount " + mountPoint.lease().mountId().value());
			}
			return PortResult.failure("mount is occupied by another player");
		}
		MountExecutionResult result = MountPointAdapters.adapter(mountPoint.lease().kind())
				.mount(player.serverLevel(), player, mountPoint.lease());
		return result.mounted() ? PortResult.success(result.message()) : PortResult.failure(result.message());
	}
}
