/*
 * Works out the world-space direction a player is aiming for fire control. It tries three sources
 * in order: a control chair session's view pose, then a Create seat's view vector transformed from
 * the seat's model space into world space, then the player's own look vector. Every result is
 * normalized, and near-zero vectors fall back to +Z.
 */
package com.brabefen.taov.weapons.content.navalfirecontrol;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.companion.math.JOMLConversion;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class NavalFireControlViewResolver {

    private NavalFireControlViewResolver() {}

    /**
     * Each source is tried only when the previous one gave empty, so a piloted control chair
     * always takes priority over a Create seat.
     */
    @NotNull
    public static Vector3d aimForwardWorld(
        @NotNull ServerPlayer player
    ) {
        return controlSeatForward(player)
            .or(() -> createSeatForward(player))
            .orElseGet(() -> {
                var view = player.getViewVector(1.0F);
                return normalize(new Vector3d(view.x(), view.y(), view.z()));
            });
    }

    /**
     * Needs both an input session and a chair this player pilots. The pose combines the session's
     * view mode, yaw and pitch with the chair's physics body transform.
     */
    @NotNull
    private static Optional<Vector3d> controlSeatForward(
        @NotNull ServerPlayer player
    ) {
        var session = ControlChairInputManager.sessionOf(player.getUUID()).orElse(null);
        if (session == null) {
            return Optional.empty();
        }
        var chair = findControlChair(player).orElse(null);
        if (chair == null) {
            return Optional.empty();
        }
        var pose = ViewPoseResolver.resolve(
            session.viewMode(),
            session.viewYaw(),
            session.viewPitch(),
            ViewPoseResolver.bodyTransform(chair.readSelfPhysics())
        );
        return Optional.of(normalize(new Vector3d(pose.absForward())));
    }

    /**
     * Checks the block at the vehicle's position first, then the 3×3×3 cube of 27 positions around
     * the player. Only a chair whose current pilot is this player is accepted.
     */
    @NotNull
    private static Optional<ControlChairBlockEntity> findControlChair(
        @NotNull ServerPlayer player
    ) {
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
    private static Optional<Vector3d> createSeatForward(
        @NotNull ServerPlayer player
    ) {
        Entity vehicle = player.getVehicle();
        if (vehicle instanceof SeatEntity seat) {
            BlockPos sourcePos = seat.blockPosition();
            List<Entity> passengers = seat.getPassengers();
            if (passengers.isEmpty()) {
                return Optional.empty();
            }
            // The seat's block centre is passed as the reference point, so the player's view
            // vector is converted relative to wherever that seat sits, for example on a moving
            // body.
            var viewWorld = SynaxisPhysics.spatialQueries().modelToWorld(
                player.level(),
                JOMLConversion.toJOML(sourcePos.getCenter()),
                JOMLConversion.toJOML(player.getViewVector(1.0F))
            );
            return Optional.of(normalize(new Vector3d(viewWorld)));
        }
        return Optional.empty();
    }

    @NotNull
    private static Vector3d normalize(
        @NotNull
        Vector3d value
    ) {
        // A squared length below 1e-8 means a length under 1e-4; such vectors return +Z instead of
        // being divided by a near-zero length. Otherwise, JOML normalizes the vector in place and
        // returns it.
        if (value.lengthSquared() < 1.0e-8) {
            return new Vector3d(0.0, 0.0, 1.0);
        }
        return value.normalize();
    }
}
