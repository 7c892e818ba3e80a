/*
 * Finds the view direction of whatever is controlling a block position, for use in steering guided
 * weapons. A copy-on-write registry of providers is queried in registration order, and the first
 * non-empty answer wins. The built-in providers check that position, in turn, for a camera block
 * entity, a control chair block entity, and a Create seat entity with a passenger. Providers added
 * through register run after these three.
 */
package com.brabefen.taov.weapons.content.guided;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.companion.math.JOMLConversion;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3dc;

public final class GuidedViewProviders {
    /**
     * Iteration in sample works on a snapshot, so a concurrent register does not disturb a query
     * in progress. addIfAbsent skips a provider that is equal to one already present.
     */
    private static final CopyOnWriteArrayList<GuidedViewProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    static {
        // Registration order is query order, so a camera at a position wins over a chair, and a
        // chair wins over a seat.
        register(GuidedViewProviders::sampleCamera);
        register(GuidedViewProviders::sampleControlChair);
        register(GuidedViewProviders::sampleSeat);
    }

    private GuidedViewProviders() {
    }

    public static void register(@NotNull GuidedViewProvider provider) {
        PROVIDERS.addIfAbsent(provider);
    }

    public static @NotNull Optional<GuidedViewSample> sample(@NotNull Level level, @NotNull BlockPos sourcePos) {
        for (GuidedViewProvider provider : PROVIDERS) {
            Optional<GuidedViewSample> sample = provider.sample(level, sourcePos);
            if (sample.isPresent()) {
                return sample;
            }
        }
        return Optional.empty();
    }

    private static @NotNull Optional<GuidedViewSample> sampleCamera(@NotNull Level level, @NotNull BlockPos sourcePos) {
        if (level.getBlockEntity(sourcePos) instanceof CameraBlockEntity camera) {
            return Optional.of(GuidedViewSample.active(camera.position(), camera.worldForward(), 1.0f));
        }
        return Optional.empty();
    }

    private static @NotNull Optional<GuidedViewSample> sampleControlChair(@NotNull Level level, @NotNull BlockPos sourcePos) {
        if (level.getBlockEntity(sourcePos) instanceof ControlChairBlockEntity chair) {
            // The pilot's session view is preferred. With no pilot or no session, the chair's
            // negated front axis becomes the forward direction.
            return sampleControlChairCameraSession(chair)
                    .or(() -> Optional.of(new GuidedViewSample(
                            GuidedMissileLaunchUtil.toVec3(chair.position()),
                            GuidedMissileLaunchUtil.toVec3(chair.front().negate()),
                            controlChairStrength(chair),
                            chair.acceptingInput()
                    )));
        }
        return Optional.empty();
    }

    private static @NotNull Optional<GuidedViewSample> sampleControlChairCameraSession(@NotNull ControlChairBlockEntity chair) {
        UUID pilotId = chair.currentPilotId();
        if (pilotId == null) {
            return Optional.empty();
        }
        ControlChairSession session = ControlChairInputManager.sessionOf(pilotId).orElse(null);
        if (session == null) {
            return Optional.empty();
        }
        // Combines the pilot's view mode, yaw and pitch with the chair body's transform to produce
        // a world-space forward vector.
        ViewPoseResolver.ResolvedViewPose pose = ViewPoseResolver.resolve(
                session.viewMode(),
                session.viewYaw(),
                session.viewPitch(),
                ViewPoseResolver.bodyTransform(chair.readSelfPhysics())
        );
        return Optional.of(new GuidedViewSample(
                GuidedMissileLaunchUtil.toVec3(chair.position()),
                GuidedMissileLaunchUtil.toVec3(pose.absForward()),
                controlChairStrength(chair),
                chair.acceptingInput()
        ));
    }

    private static @NotNull Optional<GuidedViewSample> sampleSeat(@NotNull Level level, @NotNull BlockPos sourcePos) {
        // Only the first seat found in the block's one-block box, and only that seat's first
        // passenger, are considered.
        List<SeatEntity> seats = level.getEntitiesOfClass(SeatEntity.class, new AABB(sourcePos));
        if (seats.isEmpty()) {
            return Optional.empty();
        }
        List<Entity> passengers = seats.getFirst().getPassengers();
        if (passengers.isEmpty()) {
            return Optional.empty();
        }
        Entity passenger = passengers.getFirst();
        // The passenger's view vector is passed through the physics layer's modelToWorld, with the
        // block centre as the reference point, to obtain a world-space direction.
        Vector3dc viewWorld = SynaxisPhysics.spatialQueries().modelToWorld(
                level,
                JOMLConversion.toJOML(sourcePos.getCenter()),
                JOMLConversion.toJOML(passenger.getViewVector(1.0f))
        );
        // The origin is the passenger's eye position; only the direction goes through the
        // conversion.
        return Optional.of(GuidedViewSample.active(passenger.getEyePosition(), JOMLConversion.toMojang(viewWorld), 1.0f));
    }

    private static float controlChairStrength(@NotNull ControlChairBlockEntity chair) {
        // A chair that is not accepting input still produces a sample, with strength 0.65 and
        // active false, instead of returning none.
        return chair.acceptingInput() ? 1.0f : 0.65f;
    }
}
