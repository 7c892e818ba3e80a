// Stand-in for Sable's Rapier3D native bridge, including the taovCore* entry points of Taov Core's patched native: plain Java answering from per-scene state (modes and profiles given, contacts and wet blocks reported by the stand-in pipeline, buoyancy and rows computed per step); no native library is loaded.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;

/**
 * The taovCore* methods keep the names and signatures core's Rapier3D*NativeMixin classes declare,
 * because core finds them with getDeclaredMethod; they are @Final, so the host's weaving keeps them
 * rather than core's native declarations. Layouts of the filled arrays follow core's
 * decoders (impact 5 ints + 15 doubles, body collision 6 + 11, contact telemetry 27 doubles,
 * buoyancy telemetry 6 longs + 8 doubles, status 6 longs).
 */
public final class Rapier3D {
    private static final int KIND_MEDIUM = 2;
    private static final int ENDPOINT_WORLD = 0;
    private static final int ENDPOINT_BODY = 1;
    private static final int MODE_DISABLED = 0;
    private static final int MODE_SIMPLIFIED = 2;
    /** Mass per cubic block, in the unit of the stand-in's block mass: a fully wet solid block just floats. */
    private static final double WATER_DENSITY = 1.0;

    private static final Map<ServerLevel, Scene> SCENES_BY_LEVEL = new WeakHashMap<>();
    private static final Map<Long, Scene> SCENES = new HashMap<>();
    /** Voxel collider handle to {kind id, minimum normal speed, impulse coefficient}. */
    private static final Map<Integer, double[]> VOXEL_PROFILES = new HashMap<>();
    private static int colliderCount;
    private static long nextSceneHandle = 1L;
    private static boolean impactEnabled;
    private static boolean impactContactBypassEnabled = true;
    private static boolean bodyCollisionEventsEnabled;
    private static double bodyCollisionMinimumClosingSpeed;

    private Rapier3D() {
    }

    /** Kept as the target of core's native-bundle redirect; the stand-in never loads a native. */
    private static void loadLibrary(String nativePath) {
        System.load(nativePath);
    }

    public static synchronized long getSceneHandle(ServerLevel level) {
        return SCENES_BY_LEVEL.computeIfAbsent(level, ignored -> {
            Scene scene = new Scene(nextSceneHandle++);
            SCENES.put(scene.handle, scene);
            return scene;
        }).handle;
    }

    /**
     * Only hands out the next number from a counter and builds no collider behind it, unlike a
     * native bridge, whose call goes into the Rapier library. taovCoreSetVoxelImpactProfile
     * accepts only handles below this count.
     */
    public static synchronized int createVoxelCollider() {
        return colliderCount++;
    }

    static synchronized void addBody(long sceneHandle, int runtimeId, Pose3d pose) {
        scene(sceneHandle).bodies.put(runtimeId, pose);
    }

    static synchronized void removeBody(long sceneHandle, int runtimeId) {
        Scene scene = scene(sceneHandle);
        scene.bodies.remove(runtimeId);
        scene.lastBuoyancy.remove(runtimeId);
        scene.simplifiedProfiles.remove(runtimeId);
        scene.massProperties.remove(runtimeId);
    }

    /** Overrides a body's mass, centre of mass (3) and inertia tensor (9: m00, m01, ... m22); unknown bodies are ignored. */
    static synchronized void setMassProperties(long sceneHandle, int runtimeId, double mass, double[] centerOfMass, double[] inertiaTensor) {
        Scene scene = scene(sceneHandle);
        if (!scene.bodies.containsKey(runtimeId)) {
            return;
        }
        // The values are only stored so that massProperties can hand back a copy. No body is
        // simulated here, so they change no motion, unlike in Rapier, where a body's mass
        // properties drive its dynamics.
        double[] values = new double[13];
        values[0] = mass;
        System.arraycopy(centerOfMass, 0, values, 1, 3);
        System.arraycopy(inertiaTensor, 0, values, 4, 9);
        scene.massProperties.put(runtimeId, values);
    }

    /** The mass override given to a body: mass, centre of mass (3), inertia (9); null when none. */
    public static synchronized double[] massProperties(long sceneHandle, int runtimeId) {
        double[] values = scene(sceneHandle).massProperties.get(runtimeId);
        return values == null ? null : values.clone();
    }

    /**
     * One finished physics step: computes each body's buoyancy from its wet blocks (a body with no
     * entry is dry), advances both telemetry captures and records buoyancy rows.
     */
    static synchronized void step(long sceneHandle, double seconds, Map<Integer, Immersion> immersions) {
        // No body moves here: each scene keeps the poses it was given and only derives buoyancy
        // samples and telemetry from the immersions passed in. A Rapier step, by contrast,
        // integrates forces into new body poses.
        Scene scene = scene(sceneHandle);
        scene.stepSeconds = seconds;
        for (int runtimeId : scene.bodies.keySet()) {
            Immersion immersion = immersions.get(runtimeId);
            scene.lastBuoyancy.put(runtimeId, immersion == null || scene.buoyancyMode == MODE_DISABLED
                ? new double[20] : buoyancy(immersion, scene.buoyancyMode == MODE_SIMPLIFIED ? scene.simplifiedProfiles.get(runtimeId) : null));
        }
        if (scene.contactEnabled && ++scene.contactStep >= scene.contactMaxSteps) {
            scene.contactEnabled = false;
        }
        if (!scene.buoyancyEnabled) {
            return;
        }
        for (int runtimeId : scene.bodies.keySet()) {
            if (scene.buoyancyTarget >= 0 && scene.buoyancyTarget != runtimeId) {
                continue;
            }
            long start = System.nanoTime();
            double[] sample = scene.lastBuoyancy.getOrDefault(runtimeId, new double[20]);
            BuoyancyRow row = scene.buoyancyRows.computeIfAbsent(runtimeId, BuoyancyRow::new);
            row.ticks++;
            if (sample[18] <= 0.0) {
                row.dryTicks++;
            } else {
                row.pairCount++;
                row.volumeSampleCount++;
                row.dragSampleCount++;
            }
            row.rawVolume = sample[18];
            row.weightedVolume = sample[19];
            row.totalNanos += System.nanoTime() - start;
        }
        if (++scene.buoyancyStep >= scene.buoyancyMaxSteps) {
            scene.buoyancyEnabled = false;
        }
    }

    /**
     * Each wet block displaces one cubic block of water: a force of -density * gravity at its
     * centre, torque about the centre of mass. A simplified profile scales the float by its
     * buoyancy coefficient and, with damping on, adds -damping * wet volume * velocity (and the
     * same against the spin). Layout as core's query reads it: force, torque, float force and
     * torque, drag force and torque, raw and weighted volume.
     */
    private static double[] buoyancy(Immersion immersion, double[] profile) {
        double coefficient = profile == null ? 1.0 : profile[1];
        double damping = profile == null || profile[0] == 0.0 ? 0.0 : profile[2];
        double rawVolume = immersion.wetCells().size();
        Vector3d cellForce = new Vector3d().fma(-WATER_DENSITY * coefficient, immersion.gravity());
        Vector3d floatForce = new Vector3d(cellForce).mul(rawVolume);
        Vector3d floatTorque = new Vector3d();
        for (Vector3dc cell : immersion.wetCells()) {
            floatTorque.add(new Vector3d(cell).sub(immersion.centerOfMass()).cross(cellForce));
        }
        Vector3d dragForce = new Vector3d(immersion.linearVelocity()).mul(-damping * rawVolume);
        Vector3d dragTorque = new Vector3d(immersion.angularVelocity()).mul(-damping * rawVolume);
        Vector3d force = new Vector3d(floatForce).add(dragForce);
        Vector3d torque = new Vector3d(floatTorque).add(dragTorque);
        double[] values = new double[20];
        Vector3d[] parts = {force, torque, floatForce, floatTorque, dragForce, dragTorque};
        for (int index = 0; index < parts.length; index++) {
            values[index * 3] = parts[index].x;
            values[index * 3 + 1] = parts[index].y;
            values[index * 3 + 2] = parts[index].z;
        }
        values[18] = rawVolume;
        values[19] = rawVolume * coefficient;
        return values;
    }

    /**
     * One contact found by the stand-in scene, fed to the contact-telemetry capture, the body
     * collision channel and the voxel impact channel as each is switched on.
     */
    static synchronized void reportContact(long sceneHandle, Contact contact) {
        Scene scene = scene(sceneHandle);
        Pose3d pose = scene.bodies.get(contact.bodyRuntimeId());
        if (pose == null) {
            return;
        }
        double closingSpeed = contact.relativeVelocityWorld().dot(contact.normalWorld());
        Vector3dc point = contact.pointWorld();
        Vector3dc normal = contact.normalWorld();
        BlockPos other = contact.otherBlock();
        if (scene.contactEnabled && scene.contactTarget == contact.bodyRuntimeId()) {
            if (scene.contactRecords.size() < scene.contactMaxRecords) {
                BlockPos own = contact.bodyBlock();
                double force = contact.normalImpulse() / scene.stepSeconds;
                scene.contactRecords.add(new double[] {
                    scene.contactStep, contact.bodyRuntimeId(), contact.otherRuntimeId(),
                    own.getX(), own.getY(), own.getZ(), other.getX(), other.getY(), other.getZ(),
                    scene.contactRecords.size(), 0,
                    point.x(), point.y(), point.z(), normal.x(), normal.y(), normal.z(),
                    0.0, contact.normalImpulse(), force, 0.0, 1.0, 1, force, 0.0, 0.0, 0.0
                });
            } else {
                scene.droppedContactRecords++;
            }
        }
        if (bodyCollisionEventsEnabled && closingSpeed >= bodyCollisionMinimumClosingSpeed) {
            Vector3dc velocity = contact.relativeVelocityWorld();
            scene.bodyCollisionEvents.add(new Event(
                new int[] {
                    contact.bodyRuntimeId(), contact.otherRuntimeId() < 0 ? ENDPOINT_WORLD : ENDPOINT_BODY,
                    contact.otherRuntimeId(), other.getX(), other.getY(), other.getZ()
                },
                new double[] {
                    point.x(), point.y(), point.z(), normal.x(), normal.y(), normal.z(),
                    velocity.x(), velocity.y(), velocity.z(), closingSpeed, contact.normalImpulse()
                }
            ));
        }
        double[] profile = VOXEL_PROFILES.get(contact.colliderHandle());
        if (impactEnabled && contact.otherRuntimeId() < 0 && profile != null && profile[0] != 0.0
            && closingSpeed >= profile[1]) {
            double requested = profile[0] == KIND_MEDIUM ? closingSpeed * profile[2] : 0.0;
            Vector3d localPoint = pose.transformPositionInverse(new Vector3d(point));
            Vector3d localNormal = pose.transformNormalInverse(new Vector3d(normal));
            scene.impactEvents.add(new Event(
                new int[] {contact.bodyRuntimeId(), other.getX(), other.getY(), other.getZ(), (int) profile[0]},
                new double[] {
                    closingSpeed, requested, requested,
                    point.x(), point.y(), point.z(), normal.x(), normal.y(), normal.z(),
                    localPoint.x, localPoint.y, localPoint.z, localNormal.x, localNormal.y, localNormal.z
                }
            ));
        }
    }

    private static Scene scene(long sceneHandle) {
        Scene scene = SCENES.get(sceneHandle);
        if (scene == null) {
            throw new IllegalArgumentException("Unknown Rapier scene handle " + sceneHandle);
        }
        return scene;
    }

    private static int drain(List<Event> events, int[] metadata, double[] values, int metadataWidth, int valueWidth) {
        int count = Math.min(events.size(), Math.min(metadata.length / metadataWidth, values.length / valueWidth));
        for (int index = 0; index < count; index++) {
            Event event = events.get(index);
            System.arraycopy(event.metadata(), 0, metadata, index * metadataWidth, metadataWidth);
            System.arraycopy(event.values(), 0, values, index * valueWidth, valueWidth);
        }
        events.subList(0, count).clear();
        return count;
    }

    // ---- buoyancy (Rapier3DBuoyancyNativeMixin) ----

    @Final
    private static synchronized boolean taovCoreGetLastBuoyancy(long sceneHandle, int runtimeId, double[] values) {
        Scene scene = scene(sceneHandle);
        if (!scene.bodies.containsKey(runtimeId)) {
            return false;
        }
        // Mode DISABLED (0) leaves every value zero.
        double[] sample = scene.buoyancyMode == 0 ? new double[20] : scene.lastBuoyancy.getOrDefault(runtimeId, new double[20]);
        System.arraycopy(sample, 0, values, 0, Math.min(sample.length, values.length));
        return true;
    }

    @Final
    private static synchronized boolean taovCoreSetBuoyancyMode(long sceneHandle, int modeId) {
        Scene scene = scene(sceneHandle);
        if (modeId < 0 || modeId > 2) {
            return false;
        }
        scene.buoyancyMode = modeId;
        return true;
    }

    @Final
    private static synchronized boolean taovCoreSetSimplifiedBuoyancyProfile(
        long sceneHandle, int runtimeId, boolean dampingEnabled, double buoyancyCoefficient, double dampingCoefficient
    ) {
        Scene scene = scene(sceneHandle);
        if (!scene.bodies.containsKey(runtimeId)) {
            return false;
        }
        scene.simplifiedProfiles.put(runtimeId, new double[] {dampingEnabled ? 1.0 : 0.0, buoyancyCoefficient, dampingCoefficient});
        return true;
    }

    @Final
    private static synchronized boolean taovCoreClearSimplifiedBuoyancyProfile(long sceneHandle, int runtimeId) {
        Scene scene = scene(sceneHandle);
        scene.simplifiedProfiles.remove(runtimeId);
        return scene.bodies.containsKey(runtimeId);
    }

    @Final
    private static synchronized boolean taovCoreStartBuoyancyTelemetry(long sceneHandle, int targetRuntimeId, int maxSteps, int workloadId) {
        Scene scene = scene(sceneHandle);
        if (targetRuntimeId >= 0 && !scene.bodies.containsKey(targetRuntimeId)) {
            return false;
        }
        scene.buoyancyEnabled = true;
        scene.buoyancyTarget = targetRuntimeId;
        scene.buoyancyStep = 0;
        scene.buoyancyMaxSteps = maxSteps;
        scene.buoyancyWorkload = workloadId;
        scene.buoyancyRows.clear();
        return true;
    }

    @Final
    private static synchronized void taovCoreStopBuoyancyTelemetry(long sceneHandle) {
        scene(sceneHandle).buoyancyEnabled = false;
    }

    @Final
    private static synchronized void taovCoreGetBuoyancyTelemetryStatus(long sceneHandle, long[] status) {
        Scene scene = scene(sceneHandle);
        long[] values = {
            scene.buoyancyEnabled ? 1L : 0L, scene.buoyancyTarget, scene.buoyancyStep,
            scene.buoyancyMaxSteps, scene.buoyancyWorkload, scene.buoyancyRows.size()
        };
        System.arraycopy(values, 0, status, 0, Math.min(values.length, status.length));
    }

    @Final
    private static synchronized int taovCoreDrainBuoyancyTelemetry(long sceneHandle, long[] metadata, double[] values) {
        Scene scene = scene(sceneHandle);
        int count = Math.min(scene.buoyancyRows.size(), Math.min(metadata.length / 6, values.length / 8));
        int index = 0;
        for (BuoyancyRow row : scene.buoyancyRows.values()) {
            if (index == count) {
                break;
            }
            System.arraycopy(new long[] {
                row.runtimeId, row.ticks, row.dryTicks, row.pairCount, row.volumeSampleCount, row.dragSampleCount
            }, 0, metadata, index * 6, 6);
            System.arraycopy(new double[] {
                row.totalNanos, 0.0, 0.0, 0.0, 0.0, 0.0, row.rawVolume, row.weightedVolume
            }, 0, values, index * 8, 8);
            index++;
        }
        scene.buoyancyRows.clear();
        return count;
    }

    // ---- contact telemetry (Rapier3DContactTelemetryNativeMixin) ----

    @Final
    private static synchronized boolean taovCoreStartContactTelemetry(long sceneHandle, int runtimeId, int maxSteps, int maxRecords) {
        Scene scene = scene(sceneHandle);
        if (!scene.bodies.containsKey(runtimeId)) {
            return false;
        }
        scene.contactEnabled = true;
        scene.contactTarget = runtimeId;
        scene.contactStep = 0;
        scene.contactMaxSteps = maxSteps;
        scene.contactMaxRecords = maxRecords;
        scene.contactRecords.clear();
        scene.droppedContactRecords = 0;
        return true;
    }

    @Final
    private static synchronized void taovCoreStopContactTelemetry(long sceneHandle) {
        scene(sceneHandle).contactEnabled = false;
    }

    @Final
    private static synchronized void taovCoreGetContactTelemetryStatus(long sceneHandle, long[] status) {
        Scene scene = scene(sceneHandle);
        long[] values = {
            scene.contactEnabled ? 1L : 0L, scene.contactTarget, scene.contactStep,
            scene.contactMaxSteps, scene.contactRecords.size(), scene.droppedContactRecords
        };
        System.arraycopy(values, 0, status, 0, Math.min(values.length, status.length));
    }

    @Final
    private static synchronized int taovCoreDrainContactTelemetry(long sceneHandle, double[] values) {
        List<double[]> records = scene(sceneHandle).contactRecords;
        int count = Math.min(records.size(), values.length / 27);
        for (int index = 0; index < count; index++) {
            System.arraycopy(records.get(index), 0, values, index * 27, 27);
        }
        records.subList(0, count).clear();
        return count;
    }

    // ---- impacts and body collisions (Rapier3DImpactNativeMixin) ----

    @Final
    private static synchronized void taovCoreSetImpactEnabled(boolean enabled) {
        impactEnabled = enabled;
    }

    @Final
    private static synchronized void taovCoreSetImpactContactBypassEnabled(boolean enabled) {
        impactContactBypassEnabled = enabled;
    }

    @Final
    private static synchronized boolean taovCoreSetVoxelImpactProfile(int colliderHandle, int kindId, double minimumNormalSpeed, double impulseCoefficient) {
        if (colliderHandle < 0 || colliderHandle >= colliderCount) {
            return false;
        }
        VOXEL_PROFILES.put(colliderHandle, new double[] {kindId, minimumNormalSpeed, impulseCoefficient});
        return true;
    }

    @Final
    private static synchronized int taovCoreGetImpactEventCount(long sceneHandle) {
        return scene(sceneHandle).impactEvents.size();
    }

    @Final
    private static synchronized int taovCoreDrainImpactEvents(long sceneHandle, int[] metadata, double[] values) {
        return drain(scene(sceneHandle).impactEvents, metadata, values, 5, 15);
    }

    @Final
    private static synchronized void taovCoreSetBodyCollisionEventsEnabled(boolean enabled) {
        bodyCollisionEventsEnabled = enabled;
    }

    @Final
    private static synchronized void taovCoreSetBodyCollisionMinimumClosingSpeed(double minimumClosingSpeed) {
        bodyCollisionMinimumClosingSpeed = minimumClosingSpeed;
    }

    @Final
    private static synchronized int taovCoreGetBodyCollisionEventCount(long sceneHandle) {
        return scene(sceneHandle).bodyCollisionEvents.size();
    }

    @Final
    private static synchronized int taovCoreDrainBodyCollisionEvents(long sceneHandle, int[] metadata, double[] values) {
        return drain(scene(sceneHandle).bodyCollisionEvents, metadata, values, 6, 11);
    }

    /**
     * A contact of one body: its own block, the other side (a body's runtime id, or -1 for a world
     * block whose voxel collider handle is given), the point and the normal pointing from the body
     * toward the other side, and the body's velocity relative to the other side at the point.
     */
    public record Contact(
        int bodyRuntimeId,
        BlockPos bodyBlock,
        int otherRuntimeId,
        BlockPos otherBlock,
        int colliderHandle,
        Vector3dc pointWorld,
        Vector3dc normalWorld,
        Vector3dc relativeVelocityWorld,
        double normalImpulse
    ) {
    }

    /** One body's blocks standing in water (world centres), its centre of mass, velocities and the gravity there. */
    record Immersion(
        List<Vector3dc> wetCells,
        Vector3dc centerOfMass,
        Vector3dc linearVelocity,
        Vector3dc angularVelocity,
        Vector3dc gravity
    ) {
    }

    private record Event(int[] metadata, double[] values) {
    }

    private static final class BuoyancyRow {
        private final int runtimeId;
        private long ticks;
        private long dryTicks;
        private long pairCount;
        private long volumeSampleCount;
        private long dragSampleCount;
        private long totalNanos;
        private double rawVolume;
        private double weightedVolume;

        private BuoyancyRow(int runtimeId) {
            this.runtimeId = runtimeId;
        }
    }

    private static final class Scene {
        private final long handle;
        private final Map<Integer, Pose3d> bodies = new LinkedHashMap<>();
        private final Map<Integer, double[]> lastBuoyancy = new HashMap<>();
        private final Map<Integer, double[]> simplifiedProfiles = new HashMap<>();
        private final Map<Integer, double[]> massProperties = new HashMap<>();
        private final Map<Integer, BuoyancyRow> buoyancyRows = new LinkedHashMap<>();
        private final List<double[]> contactRecords = new ArrayList<>();
        private final List<Event> impactEvents = new ArrayList<>();
        private final List<Event> bodyCollisionEvents = new ArrayList<>();
        private double stepSeconds = 0.05;
        private int buoyancyMode = 1;
        private boolean buoyancyEnabled;
        private int buoyancyTarget = -1;
        private long buoyancyStep;
        private long buoyancyMaxSteps;
        private int buoyancyWorkload;
        private boolean contactEnabled;
        private int contactTarget = -1;
        private long contactStep;
        private long contactMaxSteps;
        private int contactMaxRecords;
        private long droppedContactRecords;

        private Scene(long handle) {
            this.handle = handle;
        }
    }
}
