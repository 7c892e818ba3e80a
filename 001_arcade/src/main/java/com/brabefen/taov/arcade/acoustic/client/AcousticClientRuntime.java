/*
 * Each client tick turns the actor acoustic definitions in the client view store into looping
 * positional sounds. tick keeps definitions of schema version 1 in the current dimension, finds
 * each one's profile and handler, and lets the handler sample sound sources from physics render
 * views and block entities. It caps jets and motors, then computes a volume and pitch per profile
 * layer from the distance curve, Doppler shift, multi-source normalization and mount multipliers.
 * reconcile starts, updates or fades out Voice objects keyed by actor, source and layer. Camera
 * velocity and Doppler smoothing carry over between ticks, so tick should run once per client
 * tick, and reset clears all of it.
 */
package com.brabefen.taov.arcade.acoustic.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.brabefen.synaxis.content.blocks.jet.JetBlockEntity;
import com.brabefen.synaxis.content.blocks.motor.AbstractDynamicMotorBlockEntity;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.arcade.acoustic.definition.AcousticViewTypes;
import com.brabefen.taov.arcade.acoustic.definition.ActorAcousticDefinition;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.DecodedViewValue;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.model.LocalMountView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBic;

public final class AcousticClientRuntime {
    /**
     * Single shared instance; its constructor registers the built-in handlers once, when the class
     * is first used.
     */
    public static final AcousticClientRuntime INSTANCE = new AcousticClientRuntime();
    /**
     * Propagation speed used only by doppler, in the same units as the radial velocity it is
     * combined with.
     */
    private static final double SPEED_OF_SOUND = 343.0D;

    /**
     * Voices now playing, keyed by actor, source id and layer id; a key absent from a tick's
     * desired set fades out and is then removed.
     */
    private final Map<VoiceKey, Voice> voices = new LinkedHashMap<>();
    /**
     * Smoothed radial velocity per "actorId/sourceId" key; tick prunes keys not used in that tick.
     */
    private final Map<String, Double> smoothedRadialVelocity = new HashMap<>();
    private final Vector3d previousCameraPosition = new Vector3d();
    /**
     * Estimated camera velocity in blocks per second, smoothed across ticks by
     * updateCameraVelocity.
     */
    private final Vector3d cameraVelocity = new Vector3d();
    /**
     * False until the first camera sample, and again after reset, so the next sample only seeds
     * the position.
     */
    private boolean hasPreviousCamera;

    private AcousticClientRuntime() {
        AcousticClientHandlers.registerBuiltins();
    }

    public void tick(ClientViewStore clientViewStore) {
        Minecraft minecraft = Minecraft.getInstance();
        AcousticClientHandlers.freeze();
        // With no level or renderer, every voice is stopped and all tracking state is dropped, so
        // no sound lingers.
        if (minecraft.level == null || minecraft.gameRenderer == null) {
            reset();
            return;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vector3d listener = new Vector3d(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        // Must run before any doppler call in this tick, because doppler subtracts cameraVelocity.
        updateCameraVelocity(listener);
        Map<ActorId, ActorAcousticDefinition> definitions = definitions(clientViewStore);
        Set<ActorId> mountedActors = mountedActors(clientViewStore);
        Map<VoiceKey, DesiredVoice> desired = new LinkedHashMap<>();
        Set<String> usedDopplerSources = new LinkedHashSet<>();
        for (ActorAcousticDefinition definition : definitions.values()) {
            // The dimension is compared through its location string, so definitions for other
            // dimensions are skipped.
            if (definition.schemaVersion() != 1 || !definition.levelId().equals(minecraft.level.dimension().location().toString())) {
                continue;
            }
            // An actor with an unknown profile or handler produces no desired voices, so its
            // existing voices fade out in reconcile.
            AcousticProfile profile = AcousticProfileManager.INSTANCE.profile(definition.profileId()).orElse(null);
            if (profile == null) {
                continue;
            }
            AcousticClientHandler handler = AcousticClientHandlers.find(definition.handlerType()).orElse(null);
            if (handler == null) {
                continue;
            }
            // Caps are applied before counting, so rawSourceCount counts only the samples kept:
            // five jets with maxConcurrentJets 2 count as 2.
            List<AcousticSourceSample> samples = applyConcurrency(handler.sample(minecraft, definition, profile), profile, listener);
            Map<String, Long> rawSourceCount = new HashMap<>();
            samples.forEach(sample -> rawSourceCount.merge(sample.kind(), 1L, Long::sum));
            boolean mounted = mountedActors.contains(definition.actorId());
            for (AcousticSourceSample sample : samples) {
                double distance = sample.position().distance(listener);
                // Negative curve output is clamped to zero, and a zero gain skips the sample
                // entirely, so it gets no voice and no Doppler state.
                double distanceGain = Math.max(0.0D, profile.distanceCurve().sample(distance));
                if (distanceGain <= 0.0D) {
                    continue;
                }
                // The key is unique per actor and source and is also what the pruning step below
                // matches against.
                String dopplerKey = definition.actorId().value() + "/" + sample.id();
                usedDopplerSources.add(dopplerKey);
                double doppler = doppler(dopplerKey, profile, listener, sample.position(), sample.velocity());
                for (AcousticProfile.Layer layer : profile.layers()) {
                    if (!layer.sourceKind().equals(sample.kind())) {
                        continue;
                    }
                    // Example: layer volume 0.8, master 1.0, distance gain 0.5 and two jets at
                    // normalization strength 1 give 0.8 × 1.0 × 0.5 × 0.707 ≈ 0.28.
                    double volume = Math.max(0.0D, layer.volume(sample::control))
                            * profile.masterVolume()
                            * distanceGain
                            * normalization(profile, sample.kind(), rawSourceCount);
                    // The layer pitch is floored at 0.05 before the Doppler factor is applied.
                    double pitch = Math.max(0.05D, layer.pitch(sample::control)) * doppler;
                    if (mounted) {
                        volume *= profile.mountedVolumeMultiplier();
                        pitch *= profile.mountedPitchMultiplier();
                    }
                    // Two samples of one actor with the same id would share a key, and the later
                    // one would overwrite the earlier.
                    VoiceKey key = new VoiceKey(definition.actorId(), sample.id(), layer.id());
                    desired.put(key, new DesiredVoice(layer.sound(), new Vector3d(sample.position()), volume, pitch, profile));
                }
            }
        }
        // Drops smoothing for sources not heard this tick, so a source that returns starts again
        // from its raw radial velocity.
        smoothedRadialVelocity.keySet().removeIf(key -> !usedDopplerSources.contains(key));
        // The definition ids let reconcile pick the fade length: a shorter one when the actor
        // remains but the source is gone.
        reconcile(minecraft, desired, definitions.keySet());
    }

    /**
     * Stops and forgets every voice and clears camera and Doppler state; the next tick starts from
     * zero camera velocity.
     */
    public void reset() {
        voices.values().forEach(Voice::stop);
        voices.clear();
        hasPreviousCamera = false;
        cameraVelocity.zero();
        smoothedRadialVelocity.clear();
    }

    /**
     * Runs in two passes: first every desired voice is created or updated, then voices not desired
     * are faded, and finished ones are stopped and removed.
     */
    private void reconcile(Minecraft minecraft, Map<VoiceKey, DesiredVoice> desired, Set<ActorId> activeDefinitions) {
        desired.forEach((key, target) -> {
            Voice existing = voices.get(key);
            // A changed sound id under the same key stops the old loop and starts a new one.
            if (existing == null || !existing.soundId.equals(target.soundId())) {
                if (existing != null) {
                    existing.stop();
                }
                // If the sound event is not registered, no voice is created for this key in this
                // tick.
                if (minecraft.getSoundManager().getSoundEvent(target.soundId()) == null) {
                    return;
                }
                AcousticLoopSound sound = new AcousticLoopSound(target.soundId());
                // The new voice starts at volume 0 and pitch 1, and update eases it toward the
                // target.
                minecraft.getSoundManager().play(sound);
                existing = new Voice(target.soundId(), sound);
                voices.put(key, existing);
            }
            existing.update(target);
        });

        List<VoiceKey> removed = new ArrayList<>();
        voices.forEach((key, voice) -> {
            if (!desired.containsKey(key)) {
                // fadeOut is called once per tick for as long as the key stays absent, shortening
                // the volume a step each time.
                voice.fadeOut(activeDefinitions.contains(key.actorId()));
            }
            // Desired voices were just marked not stale by update, so only fading voices can
            // finish here.
            if (voice.finished()) {
                voice.stop();
                removed.add(key);
            }
        });
        // Removal waits until after the iteration, because removing from the map inside forEach
        // would throw ConcurrentModificationException.
        removed.forEach(voices::remove);
    }

    /**
     * Each payload "rotors" entry needs a parseable "bodyId"; a missing or malformed one makes the
     * call throw. Rotors whose body has no available render view are skipped.
     */
    static List<AcousticSourceSample> sampleHelicopter(
            Minecraft minecraft,
            ActorAcousticDefinition definition,
            AcousticProfile profile
    ) {
        JsonObject payload = definition.payload();
        List<AcousticSourceSample> samples = new ArrayList<>();
        JsonArray rotors = array(payload, "rotors");
        for (JsonElement element : rotors) {
            JsonObject rotor = element.getAsJsonObject();
            UUID bodyId = UUID.fromString(rotor.get("bodyId").getAsString());
            PhysicsRenderView view = renderView(minecraft, bodyId);
            if (view == null) {
                continue;
            }
            AcousticSourceSample sample = rotorSample(view, profile.minimumRotorOmega());
            if (sample != null) {
                samples.add(sample);
            }
        }
        // Motors listed at the payload's top level are sampled as dynamic motors.
        for (BlockRef motor : refs(payload, "motors")) {
            AcousticSourceSample sample = dynamicMotorSample(minecraft, motor);
            if (sample != null) {
                samples.add(sample);
            }
        }
        // The wind source follows the body of the first motor nested inside any rotor entry, not a
        // rotor body.
        BlockRef airframe = firstNestedMotor(rotors);
        if (airframe != null) {
            PhysicsRenderView view = renderView(minecraft, airframe.bodyId());
            AcousticSourceSample wind = bodyWindSample(view, "body_wind/helicopter/" + airframe.bodyId());
            if (wind != null) {
                samples.add(wind);
            }
        }
        return samples;
    }

    /**
     * Produces one sample per jet that has both a render view and a JetBlockEntity. It adds one
     * body-wind sample for the first jet's body, even if that jet gave no sample.
     */
    static List<AcousticSourceSample> sampleJets(
            Minecraft minecraft,
            ActorAcousticDefinition definition,
            AcousticProfile profile
    ) {
        JsonObject payload = definition.payload();
        List<AcousticSourceSample> samples = new ArrayList<>();
        List<BlockRef> jets = refs(payload, "jets");
        for (BlockRef jet : jets) {
            AcousticSourceSample sample = jetSample(minecraft, jet);
            if (sample != null) {
                samples.add(sample);
            }
        }
        if (!jets.isEmpty()) {
            PhysicsRenderView view = renderView(minecraft, jets.getFirst().bodyId());
            AcousticSourceSample wind = bodyWindSample(view, "body_wind/jet/" + jets.getFirst().bodyId());
            if (wind != null) {
                samples.add(wind);
            }
        }
        return samples;
    }

    /**
     * Samples only Create creative motors, and adds no wind source.
     */
    static List<AcousticSourceSample> sampleCreateMotors(
            Minecraft minecraft,
            ActorAcousticDefinition definition,
            AcousticProfile profile
    ) {
        JsonObject payload = definition.payload();
        List<AcousticSourceSample> samples = new ArrayList<>();
        for (BlockRef motor : refs(payload, "motors")) {
            AcousticSourceSample sample = createMotorSample(minecraft, motor);
            if (sample != null) {
                samples.add(sample);
            }
        }
        return samples;
    }

    /**
     * Places the source at the world position of the model box centre, with that point's
     * rigid-body velocity. Example: omega 10 rad/s gives about 95.5 rpm, and with a radius of 3
     * the tip speed is 30. Returns null when rotorRadius cannot find an axis.
     */
    private static AcousticSourceSample rotorSample(PhysicsRenderView view, double minimumOmega) {
        double omega = view.omega().length();
        Vector3d centerModel = modelCenter(view.modelAABBic());
        Vector3d position = view.modelToWorldPosition(centerModel);
        Vector3d velocity = pointVelocity(view, position);
        double radius = rotorRadius(view, centerModel, minimumOmega);
        if (radius <= 0.0D) {
            return null;
        }
        double rpm = omega * 60.0D / (2.0D * Math.PI);
        return new AcousticSourceSample(
                "rotor/" + view.bodyId().id(),
                "rotor",
                position,
                velocity,
                Map.of(
                        "body_speed", view.velocity().length(),
                        "rotor_rpm", rpm,
                        "rotor_tip_speed", omega * radius
                ),
                rpm
        );
    }

    /**
     * Needs both an available render view and a JetBlockEntity at the position. The absolute
     * thrust is used, so reverse thrust sounds the same as forward thrust.
     */
    private static AcousticSourceSample jetSample(Minecraft minecraft, BlockRef ref) {
        PhysicsRenderView view = renderView(minecraft, ref.bodyId());
        if (view == null || !(blockEntity(minecraft, ref) instanceof JetBlockEntity jet)) {
            return null;
        }
        Vector3d position = view.modelToWorldPosition(blockCenter(ref.pos()));
        double thrust = Math.abs(jet.thrust());
        return new AcousticSourceSample(
                "jet/" + ref.key(),
                "jet",
                position,
                pointVelocity(view, position),
                Map.of("jet_thrust", thrust, "body_speed", view.velocity().length()),
                thrust
        );
    }

    /**
     * The Create motor's speed is used directly as rpm, sign dropped.
     */
    private static AcousticSourceSample createMotorSample(Minecraft minecraft, BlockRef ref) {
        PhysicsRenderView view = renderView(minecraft, ref.bodyId());
        if (view == null || !(blockEntity(minecraft, ref) instanceof CreativeMotorBlockEntity motor)) {
            return null;
        }
        Vector3d position = view.modelToWorldPosition(blockCenter(ref.pos()));
        double rpm = Math.abs(motor.getSpeed());
        return new AcousticSourceSample(
                "create_motor/" + ref.key(),
                "create_motor",
                position,
                pointVelocity(view, position),
                Map.of("motor_rpm", rpm, "body_speed", view.velocity().length()),
                rpm
        );
    }

    /**
     * currentSpeed is converted with the same 60 / 2π factor as rotor omega; unlike the other
     * samples, this one has no body_speed control.
     */
    private static AcousticSourceSample dynamicMotorSample(Minecraft minecraft, BlockRef ref) {
        PhysicsRenderView view = renderView(minecraft, ref.bodyId());
        if (view == null || !(blockEntity(minecraft, ref) instanceof AbstractDynamicMotorBlockEntity motor)) {
            return null;
        }
        Vector3d position = view.modelToWorldPosition(blockCenter(ref.pos()));
        double rpm = Math.abs(motor.currentSpeed()) * 60.0D / (2.0D * Math.PI);
        return new AcousticSourceSample(
                "dynamic_motor/" + ref.key(),
                "dynamic_motor",
                position,
                pointVelocity(view, position),
                Map.of("motor_rpm", rpm),
                rpm
        );
    }

    /**
     * Energy is the body's linear speed; the caller supplies the id, so helicopter and jet wind
     * keep separate voice keys.
     */
    private static AcousticSourceSample bodyWindSample(PhysicsRenderView view, String id) {
        if (view == null) {
            return null;
        }
        Vector3d position = view.modelToWorldPosition(modelCenter(view.modelAABBic()));
        double speed = view.velocity().length();
        return new AcousticSourceSample(
                id,
                "body_wind",
                position,
                pointVelocity(view, position),
                Map.of("body_speed", speed),
                speed
        );
    }

    /**
     * Only jets and create motors are capped by the profile; all other kinds pass through. Sorting
     * puts the nearest first, then higher energy, then id for a fixed order on ties. Example: jets
     * at 10, 10 and 30 blocks with a cap of 2 keep both at 10. The result lists uncapped samples
     * first, then jets, then motors.
     */
    private List<AcousticSourceSample> applyConcurrency(
            List<AcousticSourceSample> samples,
            AcousticProfile profile,
            Vector3dc listener
    ) {
        List<AcousticSourceSample> always = new ArrayList<>();
        List<AcousticSourceSample> jets = new ArrayList<>();
        List<AcousticSourceSample> motors = new ArrayList<>();
        for (AcousticSourceSample sample : samples) {
            if (sample.kind().equals("jet")) {
                jets.add(sample);
            } else if (sample.kind().equals("create_motor")) {
                motors.add(sample);
            } else {
                always.add(sample);
            }
        }
        Comparator<AcousticSourceSample> priority = Comparator
                .comparingDouble((AcousticSourceSample sample) -> sample.position().distance(listener))
                .thenComparing(Comparator.comparingDouble(AcousticSourceSample::energy).reversed())
                .thenComparing(AcousticSourceSample::id);
        jets.sort(priority);
        motors.sort(priority);
        always.addAll(jets.subList(0, Math.min(jets.size(), profile.maxConcurrentJets())));
        always.addAll(motors.subList(0, Math.min(motors.size(), profile.maxConcurrentMotors())));
        return always;
    }

    /**
     * Only jets and create motors are attenuated. The factor 1/√count is blended by
     * multiSourceNormalization: strength 0 gives 1, and strength 1 gives 1/√n. Example: 4 jets at
     * strength 0.5 give 1 + (0.5 − 1) × 0.5 = 0.75.
     */
    private static double normalization(
            AcousticProfile profile,
            String sourceKind,
            Map<String, Long> rawSourceCount
    ) {
        if (!sourceKind.equals("jet") && !sourceKind.equals("create_motor")) {
            return 1.0D;
        }
        // The count is at least 1, so the square root is never taken of zero.
        long count = Math.max(1L, rawSourceCount.getOrDefault(sourceKind, 1L));
        double energyNormalized = 1.0D / Math.sqrt(count);
        return 1.0D + ((energyNormalized - 1.0D) * profile.multiSourceNormalization());
    }

    /**
     * Projects the source's velocity relative to the camera onto the listener-to-source direction,
     * so a positive value means receding. This is smoothed by a step of 1/dopplerVelocityTicks per
     * tick, seeded with the raw value. The physical ratio c/(c + radial) is blended by
     * dopplerStrength and clamped. Example: receding at 34.3 gives 343/377.3 ≈ 0.909, and strength
     * 0.5 gives ≈ 0.955.
     */
    private double doppler(
            String sourceKey,
            AcousticProfile profile,
            Vector3dc listener,
            Vector3dc source,
            Vector3dc sourceVelocity
    ) {
        Vector3d direction = new Vector3d(source).sub(listener);
        // A source at the listener has no direction, so it returns a neutral 1 and leaves the
        // smoothing state untouched.
        if (direction.lengthSquared() < 1.0E-8D) {
            return 1.0D;
        }
        direction.normalize();
        double rawRadial = new Vector3d(sourceVelocity).sub(cameraVelocity).dot(direction);
        double previous = smoothedRadialVelocity.getOrDefault(sourceKey, rawRadial);
        double radial = previous + ((rawRadial - previous) / Math.max(1, profile.dopplerVelocityTicks()));
        smoothedRadialVelocity.put(sourceKey, radial);
        // The denominator is floored at 20, so a source approaching near or above the speed of
        // sound gives at most about 17× before the blend and clamp.
        double physical = SPEED_OF_SOUND / Math.max(20.0D, SPEED_OF_SOUND + radial);
        double mixed = 1.0D + ((physical - 1.0D) * profile.dopplerStrength());
        return Math.max(profile.dopplerPitchMin(), Math.min(profile.dopplerPitchMax(), mixed));
    }

    /**
     * Velocity is the per-tick displacement × 20, assuming 20 ticks per second, eased with a 0.25
     * lerp. A jump over 64 blocks counts as a teleport: the position is re-seeded and velocity
     * zeroed instead of producing a huge spike.
     */
    private void updateCameraVelocity(Vector3dc position) {
        if (!hasPreviousCamera || previousCameraPosition.distance(position) > 64.0D) {
            previousCameraPosition.set(position);
            cameraVelocity.zero();
            hasPreviousCamera = true;
            return;
        }
        Vector3d raw = new Vector3d(position).sub(previousCameraPosition).mul(20.0D);
        cameraVelocity.lerp(raw, 0.25D);
        previousCameraPosition.set(position);
    }

    /**
     * Keeps slots whose data type is the acoustic definition type; if two slots share an actor id,
     * the later one in iteration order wins.
     */
    private static Map<ActorId, ActorAcousticDefinition> definitions(ClientViewStore store) {
        Map<ActorId, ActorAcousticDefinition> result = new LinkedHashMap<>();
        for (DecodedViewValue<?> slot : store.slots().values()) {
            if (slot.dataType().id().equals(AcousticViewTypes.DEFINITION.id())
                    && slot.value() instanceof ActorAcousticDefinition definition) {
                result.put(definition.actorId(), definition);
            }
        }
        return result;
    }

    /**
     * Returns an empty set when the store has no local mount view, so no actor gets the mounted
     * multipliers.
     */
    private static Set<ActorId> mountedActors(ClientViewStore store) {
        LocalMountView mounts = store.value(CommonViewSlots.LOCAL_MOUNT).orElse(null);
        if (mounts == null) {
            return Set.of();
        }
        Set<ActorId> result = new LinkedHashSet<>();
        mounts.mounts().forEach(mount -> result.add(mount.actorId()));
        return result;
    }

    /**
     * Reads render state with a partial tick of 1.0 and returns null unless the view reports
     * itself available.
     */
    private static PhysicsRenderView renderView(Minecraft minecraft, UUID bodyId) {
        if (minecraft.level == null) {
            return null;
        }
        return SynaxisClientPhysics.readRender(new BodyId(minecraft.level.dimension(), bodyId), 1.0F)
                .filter(PhysicsRenderView::available)
                .orElse(null);
    }

    private static BlockEntity blockEntity(Minecraft minecraft, BlockRef ref) {
        if (minecraft.level == null) {
            return null;
        }
        return minecraft.level.getBlockEntity(ref.pos);
    }

    /**
     * With enough spin, the axis is the omega direction. Otherwise the axis is guessed as the
     * thinnest model-box dimension, and 0 is returned when that dimension is not unique, for
     * example in a cube. The radius is the largest perpendicular distance of the eight box corners
     * from that axis through the centre. Example: an idle 8×1×8 box uses the y axis, giving √(4² +
     * 4²) ≈ 5.66.
     */
    private static double rotorRadius(PhysicsRenderView view, Vector3dc centerModel, double minimumOmega) {
        AABBic box = view.modelAABBic();
        Vector3d axis;
        if (view.omega().length() >= minimumOmega) {
            axis = new Vector3d(view.omega()).normalize();
        } else {
            double dx = box.maxX() - box.minX();
            double dy = box.maxY() - box.minY();
            double dz = box.maxZ() - box.minZ();
            double min = Math.min(dx, Math.min(dy, dz));
            int equal = (Math.abs(dx - min) < 1.0E-6D ? 1 : 0)
                    + (Math.abs(dy - min) < 1.0E-6D ? 1 : 0)
                    + (Math.abs(dz - min) < 1.0E-6D ? 1 : 0);
            if (equal != 1) {
                return 0.0D;
            }
            Vector3d localAxis = dx == min ? new Vector3d(1, 0, 0)
                    : dy == min ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
            // The local axis is turned into a world direction with the body's model-to-world
            // transform, so it follows the body's rotation.
            axis = view.modelToWorld().transformDirection(localAxis, new Vector3d()).normalize();
        }
        Vector3d center = view.modelToWorldPosition(centerModel);
        double radius = 0.0D;
        for (int x : new int[]{box.minX(), box.maxX()}) {
            for (int y : new int[]{box.minY(), box.maxY()}) {
                for (int z : new int[]{box.minZ(), box.maxZ()}) {
                    Vector3d relative = view.modelToWorldPosition(new Vector3d(x, y, z)).sub(center);
                    double along = relative.dot(axis);
                    // Removing the component along the axis leaves the perpendicular offset, whose
                    // length is that corner's radius.
                    radius = Math.max(radius, relative.sub(new Vector3d(axis).mul(along)).length());
                }
            }
        }
        return radius;
    }

    private static Vector3d modelCenter(AABBic box) {
        return new Vector3d((box.minX() + box.maxX()) * 0.5D, (box.minY() + box.maxY()) * 0.5D, (box.minZ() + box.maxZ()) * 0.5D);
    }

    private static Vector3d blockCenter(BlockPos pos) {
        return new Vector3d(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    /**
     * Rigid-body point velocity: linear velocity plus omega × (point − body position).
     */
    private static Vector3d pointVelocity(PhysicsRenderView view, Vector3dc pointWorld) {
        Vector3d radius = new Vector3d(pointWorld).sub(view.positionWorld());
        return new Vector3d(view.omega()).cross(radius).add(view.velocity());
    }

    private static JsonArray array(JsonObject data, String field) {
        // A missing field, or one that is not an array, reads as an empty array, so callers simply
        // loop zero times.
        return data.has(field) && data.get(field).isJsonArray() ? data.getAsJsonArray(field) : new JsonArray();
    }

    /**
     * Each entry must be an object with bodyId, x, y and z; a missing or malformed field makes
     * parsing throw.
     */
    private static List<BlockRef> refs(JsonObject data, String field) {
        List<BlockRef> refs = new ArrayList<>();
        for (JsonElement element : array(data, field)) {
            JsonObject ref = element.getAsJsonObject();
            refs.add(new BlockRef(
                    UUID.fromString(ref.get("bodyId").getAsString()),
                    new BlockPos(ref.get("x").getAsInt(), ref.get("y").getAsInt(), ref.get("z").getAsInt())
            ));
        }
        return refs;
    }

    private static BlockRef firstNestedMotor(JsonArray rotors) {
        for (JsonElement element : rotors) {
            List<BlockRef> motors = refs(element.getAsJsonObject(), "motors");
            if (!motors.isEmpty()) {
                return motors.getFirst();
            }
        }
        return null;
    }

    private record VoiceKey(ActorId actorId, String sourceId, String layerId) {
    }

    private record BlockRef(UUID bodyId, BlockPos pos) {
        /**
         * The body UUID plus the packed BlockPos long, so sample ids are unique per body and
         * block.
         */
        String key() {
            return bodyId + "/" + pos.asLong();
        }
    }

    private record DesiredVoice(
            ResourceLocation soundId,
            Vector3d position,
            double volume,
            double pitch,
            AcousticProfile profile
    ) {
    }

    /**
     * Smoothed playback state for one looping sound; update and fadeOut push the current position,
     * volume and pitch to the sound each tick.
     */
    private static final class Voice {
        private final ResourceLocation soundId;
        private final AcousticLoopSound sound;
        private final Vector3d position = new Vector3d();
        private double volume;
        private double pitch = 1.0D;
        /**
         * These defaults apply only until the first update copies the profile's fade lengths.
         */
        private int fadeTicks = 5;
        private int unresolvedFadeTicks = 3;
        private int fadeRemaining;
        private boolean stale;

        private Voice(ResourceLocation soundId, AcousticLoopSound sound) {
            this.soundId = Objects.requireNonNull(soundId, "soundId");
            this.sound = Objects.requireNonNull(sound, "sound");
        }

        /**
         * Clears stale, so a fading voice that is desired again recovers. Volume uses attack ticks
         * when rising and release ticks when falling. Example: from 0 toward 1 with attack 4, the
         * volume goes 0.25, then 0.4375.
         */
        private void update(DesiredVoice desired) {
            stale = false;
            fadeRemaining = 0;
            position.set(desired.position());
            fadeTicks = desired.profile().definitionRemovalFadeTicks();
            unresolvedFadeTicks = desired.profile().unresolvedSourceFadeTicks();
            int volumeTicks = desired.volume() > volume
                    ? desired.profile().volumeAttackTicks()
                    : desired.profile().volumeReleaseTicks();
            volume += (desired.volume() - volume) / Math.max(1, volumeTicks);
            pitch += (desired.pitch() - pitch) / Math.max(1, desired.profile().pitchTicks());
            sound.update(position, volume, pitch);
        }

        /**
         * The fade length is latched on the first stale call. Each call scales volume by (n −
         * 1)/n, so n calls fall linearly to zero: for n = 4, 0.75, 0.5, 0.25, 0 of the start.
         */
        private void fadeOut(boolean definitionStillPresent) {
            if (!stale) {
                stale = true;
                fadeRemaining = Math.max(1, definitionStillPresent ? unresolvedFadeTicks : fadeTicks);
            }
            if (fadeRemaining > 0) {
                volume *= (fadeRemaining - 1.0D) / fadeRemaining;
                fadeRemaining--;
            }
            sound.update(position, volume, pitch);
        }

        /**
         * True only after a full fade; stop must still be called to end the sound.
         */
        private boolean finished() {
            return stale && fadeRemaining <= 0;
        }

        private void stop() {
            sound.finish();
        }
    }
}
