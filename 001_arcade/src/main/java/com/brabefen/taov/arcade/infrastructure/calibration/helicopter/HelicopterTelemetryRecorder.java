/*
 * Records helicopter rig telemetry into per-player CSV files under the world folder. A player
 * binds a fuselage body and a blade body, then starts a session that creates a new directory
 * containing body.csv, flap.csv and lua.csv. After each physics tick, a hook samples both bodies.
 * A force-sink wrapper captures every point force applied to the blade, and Lua hooks log script
 * frame events. All rows share one global event sequence and the session's substep counter, so
 * rows in the three files can be merged in order. Stopping, or any error, flushes the files,
 * writes summary.txt and closes the writers.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * All state is static. Bindings and sessions are keyed by player UUID. The hooks loop over
 * concurrent maps, so a session added or removed during a loop may or may not be visited in that
 * pass.
 */
public final class HelicopterTelemetryRecorder {

    /**
     * Carries a success flag and a readable message back to the caller. Every public entry point
     * reports its outcome this way instead of throwing.
     */
    public record CommandResult(boolean successful, String message) {
        static CommandResult success(String message) {
            return new CommandResult(true, message);
        }

        static CommandResult failure(String message) {
            return new CommandResult(false, message);
        }
    }

    /**
     * Compared strictly against the blade's world angular speed. At exactly 10.0 rad/s the gate
     * stays closed and no body or flap rows are written. The value is also copied into
     * summary.txt.
     */
    private static final double BLADE_OMEGA_GATE_RADIANS_PER_SECOND = 10.0;
    /**
     * Bindings are created on first use and outlive sessions, so a player can stop and start again
     * without rebinding.
     */
    private static final Map<UUID, Binding> BINDINGS = new ConcurrentHashMap<>();
    /**
     * Holds at most one session per player. Entries leave through stop, or through fail, which
     * removes only the exact session instance.
     */
    private static final Map<UUID, ActiveSession> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Shared by all sessions and all three files, so values rise across files but are not
     * contiguous within any one file.
     */
    private static final AtomicLong EVENT_SEQUENCE = new AtomicLong();
    /**
     * Starts at zero, so the first frame is numbered 1. Zero is reserved as the "no frame" value
     * that recordLuaEvent ignores.
     */
    private static final AtomicLong LUA_FRAME_SEQUENCE = new AtomicLong();
    private static boolean registered;

    private HelicopterTelemetryRecorder() {
    }

    /**
     * Idempotent and synchronized, so the post-physics hook is installed once even if several
     * starts race. It is called from start so the hook exists before the first session.
     */
    public static synchronized void registerEvents() {
        if (registered) {
            return;
        }
        registered = true;
        SableEventPlatform.INSTANCE.onPostPhysicsTick(HelicopterTelemetryRecorder::onPostPhysicsTick);
    }

    /**
     * Replaces any earlier fuselage binding. A running session keeps the ids it copied at start,
     * so rebinding only affects the next start.
     */
    public static CommandResult bindFuselage(ServerPlayer player, BodyId bodyId) {
        Binding binding = binding(player);
        binding.fuselage = bodyId;
        return CommandResult.success("bound fuselage=" + formatBodyId(bodyId));
    }

    public static CommandResult bindBlade(ServerPlayer player, BodyId bodyId) {
        Binding binding = binding(player);
        binding.blade = bodyId;
        return CommandResult.success("bound blade=" + formatBodyId(bodyId));
    }

    /**
     * Checks run in this order: both bodies bound, both in the player's current dimension, no
     * session already running. Only then are files created. Any exception while opening is turned
     * into a failure message.
     */
    public static CommandResult start(ServerPlayer player, String label) {
        registerEvents();
        Binding binding = binding(player);
        if (binding.fuselage == null || binding.blade == null) {
            return CommandResult.failure("bind fuselage and blade before starting");
        }
        // The session looks bodies up in the player's server level, so a body in another dimension
        // could never be found there.
        if (!binding.fuselage.dimension().equals(player.level().dimension())
                || !binding.blade.dimension().equals(player.level().dimension())) {
            return CommandResult.failure("bound bodies are not in the player's current dimension");
        }
        if (ACTIVE.containsKey(player.getUUID())) {
            return CommandResult.failure("a recorder session is already active");
        }
        try {
            ActiveSession session = ActiveSession.open(
                    player.serverLevel(),
                    player.getUUID(),
                    label,
                    binding.fuselage,
                    binding.blade
            );
            // The session becomes visible to the hooks only after all three files and their
            // headers are open.
            ACTIVE.put(player.getUUID(), session);
            return CommandResult.success("started label=" + session.label + " dir=" + session.directory);
        } catch (IOException | RuntimeException exception) {
            return CommandResult.failure(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Removing first stops the hooks from routing new rows to this session before its writers are
     * flushed and closed.
     */
    public static CommandResult stop(ServerPlayer player) {
        ActiveSession session = ACTIVE.remove(player.getUUID());
        if (session == null) {
            return CommandResult.failure("no active recorder session");
        }
        return session.stop();
    }

    /**
     * Reports the bindings and, for a running session, its counters and whether the last sampled
     * tick passed the gate.
     */
    public static CommandResult status(ServerPlayer player) {
        Binding binding = binding(player);
        ActiveSession session = ACTIVE.get(player.getUUID());
        String active = session == null
                ? "none"
                : "label=" + session.label
                + " gateOpen=" + session.gateOpen
                + " bodyRows=" + session.bodyRows
                + " flapRows=" + session.flapRows
                + " luaRows=" + session.luaRows
                + " dir=" + session.directory;
        return CommandResult.success("fuselage=" + formatBodyId(binding.fuselage)
                + " blade=" + formatBodyId(binding.blade)
                + " active=" + active);
    }

    /**
     * Returns the caller's sink unchanged unless some active session has this body as its blade.
     * The check runs at wrap time, and each recorded force is filtered again per session.
     */
    public static PhysicsForceSink wrapFlapForceSink(PhysicsBodyView body, PhysicsForceSink delegate, double timeStep) {
        if (body == null
                || body.isEmpty()
                || delegate == null
                || delegate == PhysicsForceSink.NONE
                || !hasActiveSessionForBlade(body.bodyId())) {
            return delegate;
        }
        return new RecordingForceSink(body, delegate, timeStep);
    }

    /**
     * Returns 0 when no session would accept this owner. Passing that 0 on to recordLuaEvent makes
     * the later calls no-ops, so callers need no separate check.
     */
    public static long beginLuaFrame(CimulinkExecutionOwner owner) {
        if (!hasActiveSessionForLuaOwner(owner)) {
            return 0L;
        }

        long luaFrameSeq = LUA_FRAME_SEQUENCE.incrementAndGet();
        recordLuaEvent(owner, luaFrameSeq, "frame_begin", "", "", "", "");
        return luaFrameSeq;
    }

    /**
     * Writes the event to every session that accepts the owner. A null owner is accepted by all
     * sessions.
     */
    public static void recordLuaEvent(
            CimulinkExecutionOwner owner,
            long luaFrameSeq,
            String event,
            String device,
            String port,
            String name,
            String value
    ) {
        // A non-positive frame number means beginLuaFrame found no listening session, so there is
        // nothing to record.
        if (luaFrameSeq <= 0L) {
            return;
        }
        BodyId ownerBody = owner == null ? null : owner.bodyId();
        for (ActiveSession session : ACTIVE.values()) {
            if (session.acceptsLuaOwner(ownerBody)) {
                session.recordLuaEvent(luaFrameSeq, event, device, port, name, value);
            }
        }
    }

    /**
     * Uses the same acceptance rule as recordLuaEvent, so a true result means at least one session
     * would write the event.
     */
    public static boolean hasActiveSessionForLuaOwner(CimulinkExecutionOwner owner) {
        BodyId ownerBody = owner == null ? null : owner.bodyId();
        for (ActiveSession session : ACTIVE.values()) {
            if (session.acceptsLuaOwner(ownerBody)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares level identity. Sessions bound in other levels are skipped, so each session samples
     * only once per tick of its own physics system.
     */
    private static void onPostPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        for (ActiveSession session : ACTIVE.values()) {
            if (session.level != physicsSystem.getLevel()) {
                continue;
            }
            session.recordBodySample(physicsSystem, timeStep);
        }
    }

    /**
     * Several players may bind the same blade. Each of their sessions then gets its own row for
     * the same force.
     */
    private static void recordFlapForce(
            PhysicsBodyView body,
            double timeStep,
            Vector3dc forceWorld,
            Vector3dc pointFromCenterLocal
    ) {
        for (ActiveSession session : ACTIVE.values()) {
            if (session.blade.equals(body.bodyId())) {
                session.recordFlapForce(body, timeStep, forceWorld, pointFromCenterLocal);
            }
        }
    }

    private static boolean hasActiveSessionForBlade(BodyId bodyId) {
        for (ActiveSession session : ACTIVE.values()) {
            if (session.blade.equals(bodyId)) {
                return true;
            }
        }
        return false;
    }

    private static Binding binding(ServerPlayer player) {
        return BINDINGS.computeIfAbsent(player.getUUID(), ignored -> new Binding());
    }

    /**
     * Returns null when the level has no container, the id is unknown, the sub-level is not
     * server-side, or it has been removed. Callers treat null as "body not active".
     */
    private static ServerSubLevel serverSubLevel(ServerLevel level, BodyId bodyId) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        SubLevel subLevel = container.getSubLevel(bodyId.id());
        if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
            return serverSubLevel;
        }
        return null;
    }

    private static String formatBodyId(BodyId bodyId) {
        return bodyId == null ? "none" : bodyId.dimension().location() + "/" + bodyId.id();
    }

    /**
     * Trims, then replaces each run of characters outside letters, digits, underscore, dot and
     * hyphen with one underscore. For example " hover test #1 " becomes "hover_test_1". A null or
     * blank label becomes "manual".
     */
    private static String sanitizeLabel(String label) {
        String raw = label == null || label.isBlank() ? "manual" : label.trim();
        String sanitized = raw.replaceAll("[^A-Za-z0-9_.-]+", "_");
        return sanitized.isBlank() ? "manual" : sanitized;
    }

    /**
     * Uses nine decimals and the root locale, so the decimal separator is always a dot (1.5 gives
     * 1.500000000). NaN and infinities become empty cells.
     */
    private static String formatCsv(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.9f", value) : "";
    }

    /**
     * Leaves plain text as is. Text containing a comma, quote, CR or LF is quoted with inner
     * quotes doubled, so a"b,c becomes "a""b,c". Line breaks become spaces so each event stays on
     * one row.
     */
    private static String csvCell(String value) {
        String safe = value == null ? "" : value;
        if (safe.indexOf(',') < 0 && safe.indexOf('"') < 0 && safe.indexOf('\n') < 0 && safe.indexOf('\r') < 0) {
            return safe;
        }
        return '"' + safe.replace("\"", "\"\"").replace('\n', ' ').replace('\r', ' ') + '"';
    }

    // Rotates omega into body space, applies the inertia tensor there and rotates the result back to world space.
    private static Vector3d angularMomentumWorld(Matrix3dc inertiaTensor, Vector3dc omegaWorld, Quaterniond orientation) {
        // The orientation is normalized in BodyState.read, so its conjugate is its inverse
        // rotation.
        Quaterniond worldToLocal = new Quaterniond(orientation).conjugate();
        Vector3d omegaLocal = worldToLocal.transform(new Vector3d(omegaWorld));
        // JOML names elements mColumnRow, so each component here is one matrix row dotted with the
        // body-space omega, that is I·ω.
        Vector3d localAngularMomentum = new Vector3d(
                inertiaTensor.m00() * omegaLocal.x + inertiaTensor.m10() * omegaLocal.y + inertiaTensor.m20() * omegaLocal.z,
                inertiaTensor.m01() * omegaLocal.x + inertiaTensor.m11() * omegaLocal.y + inertiaTensor.m21() * omegaLocal.z,
                inertiaTensor.m02() * omegaLocal.x + inertiaTensor.m12() * omegaLocal.y + inertiaTensor.m22() * omegaLocal.z
        );
        return orientation.transform(localAngularMomentum);
    }

    /**
     * Writes three cells with no trailing comma. Callers add the separators between groups.
     */
    private static void writeVector(StringBuilder csv, Vector3dc value) {
        csv.append(formatCsv(value.x())).append(',')
                .append(formatCsv(value.y())).append(',')
                .append(formatCsv(value.z()));
    }

    private static void writeQuaternion(StringBuilder csv, Quaterniond value) {
        csv.append(formatCsv(value.x)).append(',')
                .append(formatCsv(value.y)).append(',')
                .append(formatCsv(value.z)).append(',')
                .append(formatCsv(value.w));
    }

    /**
     * Writes elements column by column in JOML's mColumnRow naming, which matches the inertia_m00
     * to inertia_m22 order in the body header.
     */
    private static void writeMatrix(StringBuilder csv, Matrix3dc value) {
        csv.append(formatCsv(value.m00())).append(',')
                .append(formatCsv(value.m01())).append(',')
                .append(formatCsv(value.m02())).append(',')
                .append(formatCsv(value.m10())).append(',')
                .append(formatCsv(value.m11())).append(',')
                .append(formatCsv(value.m12())).append(',')
                .append(formatCsv(value.m20())).append(',')
                .append(formatCsv(value.m21())).append(',')
                .append(formatCsv(value.m22()));
    }

    /**
     * Both fields stay null until the matching bind call. A null field blocks start.
     */
    private static final class Binding {
        private BodyId fuselage;
        private BodyId blade;
    }

    /**
     * Holds one recording. Every recording method is synchronized on the session, so the writers
     * and counters change under one lock. Once closed is set, all recording calls become no-ops.
     */
    private static final class ActiveSession {
        private final ServerLevel level;
        private final UUID playerId;
        private final String label;
        private final BodyId fuselage;
        private final BodyId blade;
        private final Path directory;
        private final BufferedWriter bodyWriter;
        private final BufferedWriter flapWriter;
        private final BufferedWriter luaWriter;
        /**
         * Counts every post-physics tick seen, including ticks below the gate. Rows written during
         * a tick use substep + 1 as that tick's number.
         */
        private long substep;
        /**
         * Sum of all time steps so far. For example, with dt 0.05, after three ticks this is 0.15,
         * and rows for the fourth tick carry elapsed 0.2.
         */
        private double physicsTime;
        private long bodyRows;
        private long flapRows;
        private long luaRows;
        /**
         * Latest Lua frame number seen by this session, stamped onto body and flap rows. It stays
         * 0 until the first frame.
         */
        private long lastLuaFrameSeq;
        /**
         * Reflects only the most recent body sample. Flap recording does not read it and checks
         * the gate itself.
         */
        private boolean gateOpen;
        private boolean closed;
        /**
         * Empty means no error. Any non-blank value turns the stop result into a failure and is
         * written to summary.txt.
         */
        private String failure = "";
        /**
         * Latest snapshots from the physics hook. Flap rows need both, for fuselage position,
         * omega and the masses, so no flap row is written before the first sample.
         */
        private BodyState lastFuselage;
        private BodyState lastBlade;

        private ActiveSession(
                ServerLevel level,
                UUID playerId,
                String label,
                BodyId fuselage,
                BodyId blade,
                Path directory,
                BufferedWriter bodyWriter,
                BufferedWriter flapWriter,
                BufferedWriter luaWriter
        ) {
            this.level = level;
            this.playerId = playerId;
            this.label = label;
            this.fuselage = fuselage;
            this.blade = blade;
            this.directory = directory;
            this.bodyWriter = bodyWriter;
            this.flapWriter = flapWriter;
            this.luaWriter = luaWriter;
        }

        /**
         * Builds the directory under taov_telemetry in the world root, opens the three CSV writers
         * and writes their headers.
         */
        private static ActiveSession open(
                ServerLevel level,
                UUID playerId,
                String label,
                BodyId fuselage,
                BodyId blade
        ) throws IOException {
            String safeLabel = sanitizeLabel(label);
            // The timestamp has one-second resolution. Two starts with the same label in the same
            // second get a numeric suffix, so each session writes into a directory of its own.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            Path base = level.getServer()
                    .getWorldPath(LevelResource.ROOT)
                    .resolve("taov_telemetry");
            // createDirectories tolerates an existing base folder, while createDirectory below
            // fails on an existing target. That failure drives the suffix search.
            Files.createDirectories(base);
            Path directory;
            int attempt = 0;
            // Tries helicopter_<timestamp>_<label>, then _1, _2 and so on, until a create
            // succeeds.
            while (true) {
                directory = base.resolve("helicopter_" + timestamp + "_" + safeLabel + (attempt == 0 ? "" : "_" + attempt))
                        .toAbsolutePath();
                try {
                    Files.createDirectory(directory);
                    break;
                } catch (FileAlreadyExistsException exists) {
                    attempt++;
                }
            }

            BufferedWriter bodyWriter = Files.newBufferedWriter(directory.resolve("body.csv"), StandardCharsets.UTF_8);
            BufferedWriter flapWriter = Files.newBufferedWriter(directory.resolve("flap.csv"), StandardCharsets.UTF_8);
            BufferedWriter luaWriter = Files.newBufferedWriter(directory.resolve("lua.csv"), StandardCharsets.UTF_8);
            bodyWriter.write(bodyHeader());
            flapWriter.write(flapHeader());
            luaWriter.write(luaHeader());
            return new ActiveSession(level, playerId, safeLabel, fuselage, blade, directory, bodyWriter, flapWriter, luaWriter);
        }

        /**
         * A null owner is accepted, so events from ownerless scripts go to every session.
         * Otherwise the owner must be one of the two bound bodies.
         */
        private boolean acceptsLuaOwner(BodyId ownerBody) {
            return ownerBody == null || fuselage.equals(ownerBody) || blade.equals(ownerBody);
        }

        /**
         * Called once per physics tick for sessions in this level. If either bound body is gone,
         * the session ends.
         */
        private synchronized void recordBodySample(SubLevelPhysicsSystem physicsSystem, double timeStep) {
            if (closed) {
                return;
            }
            try {
                BodyState fuselageState = BodyState.read(level, physicsSystem, fuselage, "fuselage");
                BodyState bladeState = BodyState.read(level, physicsSystem, blade, "blade");
                if (fuselageState == null || bladeState == null) {
                    fail("bound body is not active");
                    return;
                }
                lastFuselage = fuselageState;
                lastBlade = bladeState;
                // bladeOmegaAbs is the blade's world angular speed. rotorSpeed is the speed
                // relative to the fuselage. For example, blade (0,30,0) and fuselage (0,2,0) give
                // 30 and 28, and the gate uses 30.
                double bladeOmegaAbs = bladeState.omega.length();
                double rotorSpeed = new Vector3d(bladeState.omega).sub(fuselageState.omega).length();
                // Rows are only written once the blade spins faster than the gate; time still advances below it.
                gateOpen = bladeOmegaAbs > BLADE_OMEGA_GATE_RADIANS_PER_SECOND;
                if (!gateOpen) {
                    substep += 1;
                    physicsTime += timeStep;
                    return;
                }

                // Rows are stamped with the time at the end of this step, before the counters
                // advance.
                double sampleTime = physicsTime + timeStep;
                // Both rows share the substep number and sample time but get separate event
                // sequence values, fuselage first.
                writeBodyRow(fuselageState, timeStep, sampleTime, bladeOmegaAbs, rotorSpeed);
                writeBodyRow(bladeState, timeStep, sampleTime, bladeOmegaAbs, rotorSpeed);
                substep += 1;
                physicsTime += timeStep;
            } catch (IOException | RuntimeException exception) {
                fail(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
        }

        /**
         * Gates on the blade view's current omega rather than the last sample. Rows carry substep
         * + 1 and physicsTime + timeStep, the same stamps the next post-physics sample will use.
         */
        private synchronized void recordFlapForce(
                PhysicsBodyView body,
                double timeStep,
                Vector3dc forceWorld,
                Vector3dc pointFromCenterLocal
        ) {
            if (closed || !blade.equals(body.bodyId()) || lastFuselage == null || lastBlade == null) {
                return;
            }
            double bladeOmegaAbs = body.omega().length();
            if (bladeOmegaAbs <= BLADE_OMEGA_GATE_RADIANS_PER_SECOND) {
                return;
            }
            try {
                // The application point is taken to world space. The blade torque is r × F about
                // the blade's position. For example, r = (2,0,0) and F = (0,0,10) give (0,-20,0).
                Vector3d pointWorld = body.bodyToWorldPosition(pointFromCenterLocal, new Vector3d());
                Vector3d bladeTorque = new Vector3d(pointWorld).sub(body.positionWorld()).cross(forceWorld, new Vector3d());
                Vector3d fuselageCom = lastFuselage == null ? new Vector3d() : new Vector3d(lastFuselage.positionWorld);
                Vector3d bladeCom = lastBlade == null ? new Vector3d(body.positionWorld()) : new Vector3d(lastBlade.positionWorld);
                Vector3d rigCom = rigCenterWorld(fuselageCom, bladeCom);
                // The same force gives two more torques: one about the fuselage position from the
                // last sample, and one about the mass-weighted rig center.
                Vector3d fuselageTorque = new Vector3d(pointWorld).sub(fuselageCom).cross(forceWorld, new Vector3d());
                Vector3d rigTorque = new Vector3d(pointWorld).sub(rigCom).cross(forceWorld, new Vector3d());
                // Uses the blade's current omega against the fuselage omega from the last sample.
                double rotorSpeed = lastFuselage == null
                        ? bladeOmegaAbs
                        : new Vector3d(body.omega()).sub(lastFuselage.omega).length();

                StringBuilder csv = new StringBuilder(512);
                csv.append(substep + 1).append(',')
                        .append(EVENT_SEQUENCE.incrementAndGet()).append(',')
                        .append(lastLuaFrameSeq).append(',')
                        .append(formatCsv(physicsTime + timeStep)).append(',')
                        .append(formatCsv(timeStep)).append(',')
                        .append(body.bodyId().id()).append(',')
                        .append(formatCsv(bladeOmegaAbs)).append(',')
                        .append(formatCsv(rotorSpeed)).append(',');
                writeVector(csv, forceWorld);
                csv.append(',');
                writeVector(csv, pointFromCenterLocal);
                csv.append(',');
                writeVector(csv, pointWorld);
                csv.append(',');
                writeVector(csv, bladeTorque);
                csv.append(',');
                writeVector(csv, fuselageTorque);
                csv.append(',');
                writeVector(csv, rigTorque);
                csv.append('\n');
                // Column order must stay in step with flapHeader.
                flapWriter.write(csv.toString());
                flapRows += 1;
            } catch (IOException | RuntimeException exception) {
                fail(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
        }

        // Mass-weighted center of fuselage and blade; falls back to the blade center when the total mass is unusable.
        private Vector3d rigCenterWorld(Vector3dc fuselageCom, Vector3dc bladeCom) {
            double fuselageMass = lastFuselage == null ? 0.0 : lastFuselage.mass;
            double bladeMass = lastBlade == null ? 0.0 : lastBlade.mass;
            double totalMass = fuselageMass + bladeMass;
            if (!Double.isFinite(totalMass) || totalMass <= 1.0e-12) {
                return new Vector3d(bladeCom);
            }
            // Blends by mass fraction. For example, a fuselage of 900 at (0,0,0) and a blade of
            // 100 at (0,2,0) give (0,0.2,0).
            return new Vector3d(fuselageCom).mul(fuselageMass / totalMass).fma(bladeMass / totalMass, bladeCom);
        }

        /**
         * Runs only under the session lock from recordBodySample. An IOException propagates there
         * and ends the session. Column order must match bodyHeader.
         */
        private void writeBodyRow(BodyState state, double timeStep, double elapsed, double bladeOmegaAbs, double rotorSpeed) throws IOException {
            StringBuilder csv = new StringBuilder(768);
            csv.append(substep + 1).append(',')
                    .append(EVENT_SEQUENCE.incrementAndGet()).append(',')
                    .append(lastLuaFrameSeq).append(',')
                    .append(formatCsv(elapsed)).append(',')
                    .append(formatCsv(timeStep)).append(',')
                    .append(state.role).append(',')
                    .append(state.bodyId.id()).append(',')
                    .append(formatCsv(bladeOmegaAbs)).append(',')
                    .append(formatCsv(rotorSpeed)).append(',');
            writeVector(csv, state.positionWorld);
            csv.append(',');
            writeQuaternion(csv, state.orientation);
            csv.append(',');
            writeVector(csv, state.velocity);
            csv.append(',');
            writeVector(csv, state.omega);
            csv.append(',')
                    .append(formatCsv(state.mass)).append(',');
            writeVector(csv, state.centerOfMassModel);
            csv.append(',');
            writeMatrix(csv, state.inertiaTensor);
            csv.append(',');
            writeVector(csv, state.angularMomentumWorld);
            csv.append('\n');
            bodyWriter.write(csv.toString());
            bodyRows += 1;
        }

        /**
         * The frame number is stored before writing, so later body and flap rows reference it even
         * if this write fails.
         */
        private synchronized void recordLuaEvent(
                long luaFrameSeq,
                String event,
                String device,
                String port,
                String name,
                String value
        ) {
            if (closed) {
                return;
            }
            lastLuaFrameSeq = luaFrameSeq;
            try {
                StringBuilder csv = new StringBuilder(256);
                // physics_seq_at_call gets the count of completed ticks, and elapsed gets the time
                // at their end. This is one less than the substep + 1 stamp on rows written during
                // the next tick.
                csv.append(EVENT_SEQUENCE.incrementAndGet()).append(',')
                        .append(luaFrameSeq).append(',')
                        .append(substep).append(',')
                        .append(formatCsv(physicsTime)).append(',')
                        .append(csvCell(event)).append(',')
                        .append(csvCell(device)).append(',')
                        .append(csvCell(port)).append(',')
                        .append(csvCell(name)).append(',')
                        .append(csvCell(value))
                        .append('\n');
                luaWriter.write(csv.toString());
                luaRows += 1;
            } catch (IOException | RuntimeException exception) {
                fail(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            }
        }

        /**
         * Idempotent. Only the first call flushes, writes the summary and closes. Later calls just
         * report the final counters and any failure. The writers are closed even if a flush or the
         * summary write fails.
         */
        private CommandResult stop() {
            synchronized (this) {
                if (!closed) {
                    closed = true;
                    try {
                        bodyWriter.flush();
                        flapWriter.flush();
                        luaWriter.flush();
                        writeSummary();
                    } catch (IOException exception) {
                        failure = exception.getClass().getSimpleName() + ": " + exception.getMessage();
                    } finally {
                        closeQuietly(bodyWriter);
                        closeQuietly(flapWriter);
                        closeQuietly(luaWriter);
                    }
                }
                String message = "stopped label=" + label
                        + " bodyRows=" + bodyRows
                        + " flapRows=" + flapRows
                        + " luaRows=" + luaRows
                        + " dir=" + directory;
                if (!failure.isBlank()) {
                    return CommandResult.failure(message + " failure=" + failure);
                }
                return CommandResult.success(message);
            }
        }

        /**
         * Runs while the caller holds this session's lock. The two-argument remove removes the
         * entry only if the player still maps to this session, so a newer session is not dropped.
         * Stop's result is discarded, and the message reaches summary.txt.
         */
        private void fail(String message) {
            failure = message;
            ACTIVE.remove(playerId, this);
            stop();
        }

        /**
         * Written after the flush, so the counts match the rows in the files.
         */
        private void writeSummary() throws IOException {
            String summary = "label=" + label + "\n"
                    + "fuselage=" + formatBodyId(fuselage) + "\n"
                    + "blade=" + formatBodyId(blade) + "\n"
                    + "bladeOmegaGateRadPerSec=" + BLADE_OMEGA_GATE_RADIANS_PER_SECOND + "\n"
                    + "bodyRows=" + bodyRows + "\n"
                    + "flapRows=" + flapRows + "\n"
                    + "luaRows=" + luaRows + "\n"
                    + "failure=" + failure + "\n";
            Files.writeString(directory.resolve("summary.txt"), summary, StandardCharsets.UTF_8);
        }

        /**
         * Swallows close errors so the remaining writers still get closed.
         */
        private static void closeQuietly(BufferedWriter writer) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Snapshot of one body at one tick. Vectors and the matrix are fresh copies, so later physics
     * updates do not change a stored state.
     */
    private static final class BodyState {
        private final String role;
        private final BodyId bodyId;
        private final Vector3d positionWorld;
        private final Quaterniond orientation;
        private final Vector3d velocity;
        private final Vector3d omega;
        private final double mass;
        private final Vector3d centerOfMassModel;
        private final Matrix3d inertiaTensor;
        private final Vector3d angularMomentumWorld;

        private BodyState(
                String role,
                BodyId bodyId,
                Vector3d positionWorld,
                Quaterniond orientation,
                Vector3d velocity,
                Vector3d omega,
                double mass,
                Vector3d centerOfMassModel,
                Matrix3d inertiaTensor,
                Vector3d angularMomentumWorld
        ) {
            this.role = role;
            this.bodyId = bodyId;
            this.positionWorld = positionWorld;
            this.orientation = orientation;
            this.velocity = velocity;
            this.omega = omega;
            this.mass = mass;
            this.centerOfMassModel = centerOfMassModel;
            this.inertiaTensor = inertiaTensor;
            this.angularMomentumWorld = angularMomentumWorld;
        }

        /**
         * Returns null when the sub-level is gone or its physics handle is missing or invalid.
         */
        private static BodyState read(ServerLevel level, SubLevelPhysicsSystem physicsSystem, BodyId bodyId, String role) {
            ServerSubLevel subLevel = serverSubLevel(level, bodyId);
            if (subLevel == null) {
                return null;
            }
            RigidBodyHandle handle = physicsSystem.getPhysicsHandle(subLevel);
            if (handle == null || !handle.isValid()) {
                return null;
            }
            Pose3dc pose = subLevel.logicalPose();
            MassData massData = subLevel.getMassTracker();
            // Missing mass data gives mass 0, a zero center of mass and JOML's identity matrix.
            // With the identity, angular momentum equals omega.
            Matrix3d inertia = massData == null || massData.getInertiaTensor() == null
                    ? new Matrix3d()
                    : new Matrix3d(massData.getInertiaTensor());
            double mass = massData == null ? 0.0 : massData.getMass();
            Vector3d centerOfMassModel = massData == null || massData.getCenterOfMass() == null
                    ? new Vector3d()
                    : new Vector3d(massData.getCenterOfMass());
            Vector3d velocity = handle.getLinearVelocity(new Vector3d());
            Vector3d omega = handle.getAngularVelocity(new Vector3d());
            // Normalized so the conjugate taken in angularMomentumWorld is an exact inverse
            // rotation.
            Quaterniond orientation = new Quaterniond(pose.orientation()).normalize();
            Vector3d angularMomentumWorld = angularMomentumWorld(inertia, omega, orientation);
            return new BodyState(role, bodyId, new Vector3d(pose.position()), orientation, velocity, omega, mass, centerOfMassModel, inertia, angularMomentumWorld);
        }
    }

    /**
     * Forwards every call unchanged to the wrapped sink. Only force-at-local-point calls are also
     * recorded, as flap rows.
     */
    private static final class RecordingForceSink implements PhysicsForceSink {
        private final PhysicsBodyView body;
        private final PhysicsForceSink delegate;
        private final double timeStep;

        private RecordingForceSink(PhysicsBodyView body, PhysicsForceSink delegate, double timeStep) {
            this.body = body;
            this.delegate = delegate;
            this.timeStep = timeStep;
        }

        @Override
        public void applyWorldForce(Vector3dc forceWorld) {
            delegate.applyWorldForce(forceWorld);
        }

        @Override
        public void applyWorldTorque(Vector3dc torqueWorld) {
            delegate.applyWorldTorque(torqueWorld);
        }

        @Override
        public void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal) {
            // Recording happens first. Session errors are caught inside the session, so the
            // delegate still receives the force.
            recordFlapForce(body, timeStep, forceWorld, pointFromCenterLocal);
            delegate.applyWorldForceAtLocalPoint(forceWorld, pointFromCenterLocal);
        }

        @Override
        public void applyLocalImpulse(Vector3dc impulseLocal) {
            delegate.applyLocalImpulse(impulseLocal);
        }

        @Override
        public void applyLocalTorqueImpulse(Vector3dc torqueImpulseLocal) {
            delegate.applyLocalTorqueImpulse(torqueImpulseLocal);
        }

        @Override
        public void applyLocalImpulseAtLocalPoint(Vector3dc impulseLocal, Vector3dc pointLocal) {
            delegate.applyLocalImpulseAtLocalPoint(impulseLocal, pointLocal);
        }
    }

    /**
     * 38 columns: 9 shared fields, position 3, orientation 4, velocity 3, omega 3, mass 1, center
     * of mass 3, inertia 9, angular momentum 3.
     */
    private static String bodyHeader() {
        return "substep,event_seq,last_lua_frame_seq,elapsed_s,dt_s,role,body_id,blade_omega_abs,rotor_speed,"
                + "position_x,position_y,position_z,"
                + "orientation_x,orientation_y,orientation_z,orientation_w,"
                + "velocity_x,velocity_y,velocity_z,"
                + "omega_x,omega_y,omega_z,"
                + "mass,"
                + "com_model_x,com_model_y,com_model_z,"
                + "inertia_m00,inertia_m01,inertia_m02,inertia_m10,inertia_m11,inertia_m12,inertia_m20,inertia_m21,inertia_m22,"
                + "angular_momentum_x,angular_momentum_y,angular_momentum_z\n";
    }

    /**
     * 26 columns: 8 shared fields, then six vectors: force, local point, world point, and torques
     * about the blade, fuselage and rig.
     */
    private static String flapHeader() {
        return "substep,event_seq,last_lua_frame_seq,elapsed_s,dt_s,body_id,blade_omega_abs,rotor_speed,"
                + "force_x,force_y,force_z,"
                + "point_from_center_local_x,point_from_center_local_y,point_from_center_local_z,"
                + "point_world_x,point_world_y,point_world_z,"
                + "torque_blade_x,torque_blade_y,torque_blade_z,"
                + "torque_fuselage_x,torque_fuselage_y,torque_fuselage_z,"
                + "torque_rig_x,torque_rig_y,torque_rig_z\n";
    }

    /**
     * physics_seq_at_call holds the session's completed-tick count when the event arrived.
     */
    private static String luaHeader() {
        return "event_seq,lua_frame_seq,physics_seq_at_call,elapsed_s,event,device,port,name,value\n";
    }
}
