/*
 * Adapts a control-chair block on a physics body to the mount-point contract. Its position is the
 * chair block's center mapped from body model space into world space. Occupancy is read from the
 * control-chair input session at that block. Mounting teleports the player to the chair and then
 * simulates an empty-handed use of the block, so the chair's own interaction seats them.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class ControlChairMountPointAdapter implements MountPointAdapter {
	@Override
	public Optional<Vector3d> worldPosition(ServerLevel level, MountPointLease mountPoint) {
		// A missing or empty body gives no position, and mount then fails before it touches the
		// player.
		if (SynaxisPhysics.body(mountPoint.bodyId()).filter(body -> !body.isEmpty()).isEmpty()) {
			return Optional.empty();
		}
		return SynaxisPhysics.spatialQueries().modelToWorld(level, mountPoint.bodyId(), center(mountPoint.targetPos()), new Vector3d());
	}

	@Override
	public Optional<UUID> occupantPlayerId(ServerLevel level, MountPointLease mountPoint) {
		return ControlChairInputManager.sessionAt(WorldBlockPos.of(level, mountPoint.targetPos()))
				.map(ControlChairSession::playerId);
	}

	@Override
	public MountExecutionResult mount(ServerLevel level, ServerPlayer player, MountPointLease mountPoint) {
		var maybeWorldPosition = worldPosition(level, mountPoint);
		if (maybeWorldPosition.isEmpty()) {
			return MountExecutionResult.failure("mount world position is unavailable");
		}
		// An air block at targetPos means the chair is gone, so there is nothing to interact with.
		if (level.getBlockState(mountPoint.targetPos()).isAir()) {
			return MountExecutionResult.failure("mount target block is missing");
		}
		var worldPosition = maybeWorldPosition.get();
		// The player's session on any other chair is ended and their weapon HUD cleared before
		// they move, so the old chair stops taking their input.
		ControlChairInputManager.releasePlayer(player.getUUID(), ControlChairSessionEndReason.CHAIR_CHANGED);
		WeaponHudService.clearPlayer(player.getServer(), player.getUUID());
		player.stopRiding();
		player.teleportTo(worldPosition.x(), worldPosition.y(), worldPosition.z());
		player.setDeltaMovement(Vec3.ZERO);
		InteractionResult interaction = interact(level, player, mountPoint);
		// Success depends on whether the player now rides something, not on the interaction
		// result, which only goes into the failure message.
		if (!player.isPassenger()) {
			return MountExecutionResult.failure("seat interaction did not mount player: " + interaction);
		}
		return MountExecutionResult.success("mounted via seat interaction");
	}

	private static InteractionResult interact(ServerLevel level, ServerPlayer player, MountPointLease mountPoint) {
		// The hit aims at the block center on its top face, like a click on the chair from above.
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(mountPoint.targetPos()), Direction.UP, mountPoint.targetPos(), false);
		return level.getBlockState(mountPoint.targetPos()).useItemOn(ItemStack.EMPTY, level, player, InteractionHand.MAIN_HAND, hit).result();
	}

	private static Vector3d center(BlockPos pos) {
		return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
	}
}
