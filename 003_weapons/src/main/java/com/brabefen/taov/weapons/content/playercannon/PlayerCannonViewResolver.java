/*
 * Works out the normalized world-space direction a server player is aiming. aimForwardWorld tries
 * three sources in order: an active control chair session with a chair the player pilots, then a
 * Create seat the player rides, then the player's own view vector. Every result passes through
 * normalize, which substitutes +Z for near-zero vectors.
 */
package com.brabefen.taov.weapons.content.playercannon;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.companion.math.JOMLConversion;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

final class PlayerCannonViewResolver {

    private PlayerCannonViewResolver() {
    }

    @NotNull
    static Vector3d aimForwardWorld(@NotNull ServerPlayer player) {
        // A chair session takes priority over a seat, and the plain view vector is used only when
        // neither gives a result.
        Optional<Vector3d> controlSeat = controlSeatForward(player);
        if (controlSeat.isPresent()) {
            return controlSeat.orElseThrow();
        }
        Optional<Vector3d> createSeat = createSeatForward(player);
        if (createSeat.isPresent()) {
            return createSeat.orElseThrow();
        }
        Vec3 view = player.getViewVector(1.0f);
        return normalize(new Vector3d(view.x(), view.y(), view.z()));
    }

    @NotNull
    private static Optional<Vector3d> controlSeatForward(@NotNull ServerPlayer player) {
        // Both an input session and a chair naming this player as pilot are needed; either one
        // missing sends the caller on to the seat check.
        ControlChairSession session = ControlChairInputManager.sessionOf(player.getUUID()).orElse(null);
        if (session == null) {
            return Optional.empty();
        }
        ControlChairBlockEntity chair = findControlChair(player).orElse(null);
        if (chair == null) {
            return Optional.empty();
        }
        // The session's view mode, yaw and pitch are combined with the chair's physics body
        // transform, so the forward follows the moving body.
        ViewPoseResolver.ResolvedViewPose pose = ViewPoseResolver.resolve(
                session.viewMode(),
                session.viewYaw(),
                session.viewPitch(),
                ViewPoseResolver.bodyTransform(chair.readSelfPhysics())
        );
        return Optional.of(normalize(new Vector3d(pose.absForward())));
    }

    @NotNull
    private static Optional<ControlChairBlockEntity> findControlChair(@NotNull ServerPlayer player) {
        // The vehicle's block is checked first. The fallback scans the 27 blocks of the 3×3×3 cube
        // around the player and takes the first chair whose current pilot is this player.
        Level level = player.level();
        Entity vehicle = player.getVehicle();
        if (vehicle != null) {
            BlockPos pos = vehicle.blockPosition();
            if (level.getBlockEntity(pos) instanceof ControlChairBlockEntity chair
                    && player.getUUID().equals(chair.currentPilotId())) {
                return Optional.of(chair);
            }
        }

        BlockPos center = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
            if (level.getBlockEntity(pos) instanceof ControlChairBlockEntity chair
                    && player.getUUID().equals(chair.currentPilotId())) {
                return Optional.of(chair);
            }
        }
        return Optional.empty();
    }

    @NotNull
    private static Optional<Vector3d> createSeatForward(@NotNull ServerPlayer player) {
        Entity vehicle = player.getVehicle();
        // The seat block centre is the model point used to map the look vector into world space
        // through the physics spatial queries.
        if (vehicle instanceof SeatEntity seat) {
            BlockPos sourcePos = seat.blockPosition();
            List<Entity> passengers = seat.getPassengers();
            if (passengers.isEmpty()) {
                return Optional.empty();
            }
            Vector3dc viewWorld = SynaxisPhysics.spatialQueries().modelToWorld(
                    player.level(),
                    JOMLConversion.toJOML(sourcePos.getCenter()),
                    JOMLConversion.toJOML(player.getViewVector(1.0f))
            );
            return Optional.of(normalize(new Vector3d(viewWorld)));
        }
        return Optional.empty();
    }

    @NotNull
    private static Vector3d normalize(@NotNull Vector3d value) {
        // Below a squared length of 1e-8, meaning a length under 1e-4, a default +Z forward is
        // returned instead of dividing by a near-zero length.
        if (value.lengthSquared() < 1.0e-8) {
            return new Vector3d(0.0, 0.0, 1.0);
        }
        return value.normalize();
    }
}
