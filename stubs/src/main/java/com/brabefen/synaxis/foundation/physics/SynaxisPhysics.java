// Stand-in for Synaxis' SynaxisPhysics façade: bodies are the live Sable server sub-levels (mirrored into a map by a container observer), constraints an edge set, attachments a map per body, controls a map per body run each physics step.
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyCause;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleReason;
import com.brabefen.synaxis.foundation.physics.sable.SablePhysicsStepContext;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;

public final class SynaxisPhysics {
    private static final Map<BodyId, ServerSubLevel> LIVE = new ConcurrentHashMap<>();
    private static final Set<ConstraintTopologyEdge> EDGES = new LinkedHashSet<>();
    private static final EventChannel<PhysicsBodyLifecycleContext> BODY_LIFECYCLE = new EventChannel<>();
    private static final EventChannel<ConstraintTopologyContext> TOPOLOGY = new EventChannel<>();
    private static final BodyAttachmentAccess ATTACHMENTS = new BodyAttachmentAccess();
    private static final PhysicsSpatialQueries SPATIAL_QUERIES = new PhysicsSpatialQueries();
    private static final Runtime RUNTIME = new Runtime();
    private static final Editor EDITOR = new Editor();

    static {
        ServerSubLevelContainer.addObserver(new ServerSubLevelContainer.Observer() {
            @Override
            public void onSubLevelAdded(ServerSubLevel subLevel) {
                BodyId id = idOf(subLevel);
                LIVE.put(id, subLevel);
                BODY_LIFECYCLE.fire(new PhysicsBodyLifecycleContext(subLevel.getLevel(), id, PhysicsBodyLifecycleReason.ADDED));
            }

            @Override
            public void onSubLevelRemoved(ServerSubLevel subLevel, SubLevelRemovalReason reason) {
                BodyId id = idOf(subLevel);
                LIVE.remove(id);
                ATTACHMENTS.clear(id);
                RUNTIME.controls.remove(id);
                boolean unloaded = reason == SubLevelRemovalReason.UNLOADED;
                List<ConstraintTopologyEdge> removed = new ArrayList<>();
                synchronized (EDGES) {
                    EDGES.removeIf(edge -> edge.other(id).isPresent() && removed.add(edge));
                }
                if (!removed.isEmpty()) {
                    TOPOLOGY.fire(new ConstraintTopologyContext(subLevel.getLevel(),
                        unloaded ? ConstraintTopologyCause.BODY_UNLOADED : ConstraintTopologyCause.BODY_REMOVED, List.of(), removed));
                }
                BODY_LIFECYCLE.fire(new PhysicsBodyLifecycleContext(subLevel.getLevel(), id,
                    unloaded ? PhysicsBodyLifecycleReason.UNLOADED : PhysicsBodyLifecycleReason.REMOVED));
            }
        });
        SableEventPlatform.INSTANCE.onPhysicsTick(RUNTIME::tick);
    }

    private SynaxisPhysics() {
    }

    private static BodyId idOf(SubLevel subLevel) {
        return new BodyId(subLevel.getLevel().dimension(), subLevel.getUniqueId());
    }

    public static Optional<BodyId> bodyAt(Level level, BlockPos pos) {
        return bodyAt(level, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
    }

    /** The live body whose plot holds the point, else whose blocks hold it as a world point, else the ground. */
    public static Optional<BodyId> bodyAt(Level level, Vector3dc position) {
        SubLevel containing = Sable.HELPER.getContaining(level, position);
        if (containing != null && LIVE.containsKey(idOf(containing))) {
            return Optional.of(idOf(containing));
        }
        Vector3d point = new Vector3d(position);
        for (Map.Entry<BodyId, ServerSubLevel> entry : LIVE.entrySet()) {
            if (entry.getKey().dimension().equals(level.dimension()) && entry.getValue().contains(point)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.of(BodyId.ground(level.dimension()));
    }

    public static Optional<PhysicsBodyView> body(BodyId bodyId) {
        ServerSubLevel subLevel = LIVE.get(bodyId);
        if (subLevel == null || subLevel.isRemoved()) {
            return Optional.empty();
        }
        MassData mass = ServerSubLevelContainer.getContainer(subLevel.getLevel()).physicsPipeline().massData(subLevel);
        Vector3dc center = mass.getCenterOfMass();
        return Optional.of(new PhysicsBodyView(
            bodyId,
            new Pose3d(subLevel.logicalPose()),
            new Vector3d(subLevel.linearVelocity()),
            new Vector3d(subLevel.angularVelocity()),
            subLevel.storageBounds() == null ? null : new AABBd(subLevel.storageBounds()),
            center == null ? new Vector3d(subLevel.logicalPose().rotationPoint()) : new Vector3d(center),
            mass.getMass(),
            mass.getInertiaTensor()
        ));
    }

    public static PhysicsBodyLookup bodyLookup() {
        return SynaxisPhysics::body;
    }

    static Optional<ServerSubLevel> subLevel(BodyId bodyId) {
        return Optional.ofNullable(LIVE.get(bodyId)).filter(subLevel -> !subLevel.isRemoved());
    }

    public static List<BodyId> liveBodies(Level level) {
        return LIVE.keySet().stream().filter(id -> id.dimension().equals(level.dimension())).toList();
    }

    public static PhysicsSpatialQueries spatialQueries() {
        return SPATIAL_QUERIES;
    }

    public static BodyAttachmentAccess attachments() {
        return ATTACHMENTS;
    }

    public static Runtime runtime() {
        return RUNTIME;
    }

    public static Editor editor() {
        return EDITOR;
    }

    public static ConstraintTopologyView constraintTopology() {
        List<ConstraintTopologyEdge> edges;
        synchronized (EDGES) {
            edges = List.copyOf(EDGES);
        }
        return body -> edges.stream().filter(edge -> edge.other(body).isPresent()).toList();
    }

    /** Joins two bodies with a constraint; false when they already were. */
    public static boolean addConstraint(ServerLevel level, BodyId first, BodyId second, ConstraintKind kind) {
        ConstraintTopologyEdge edge = new ConstraintTopologyEdge(first, second, kind);
        synchronized (EDGES) {
            if (!EDGES.add(edge)) {
                return false;
            }
        }
        TOPOLOGY.fire(new ConstraintTopologyContext(level, ConstraintTopologyCause.BACKEND_ADDED, List.of(edge), List.of()));
        return true;
    }

    public static EventChannel<PhysicsBodyLifecycleContext> bodyLifecycleEvents() {
        return BODY_LIFECYCLE;
    }

    public static EventChannel<ConstraintTopologyContext> constraintTopologyEvents() {
        return TOPOLOGY;
    }

    /** Listeners by id; registering an id again replaces its listener. */
    public static final class EventChannel<C> {
        private final Map<ResourceLocation, Consumer<C>> listeners = new LinkedHashMap<>();

        public synchronized void register(ResourceLocation id, Consumer<C> listener) {
            listeners.put(id, listener);
        }

        private void fire(C context) {
            List<Consumer<C>> snapshot;
            synchronized (this) {
                snapshot = List.copyOf(listeners.values());
            }
            snapshot.forEach(listener -> listener.accept(context));
        }
    }

    /** Controls submitted per body by their owner block; each runs every physics step of its body's level. */
    public static final class Runtime {
        private final Map<BodyId, Map<WorldBlockPos, PhysicsControl>> controls = new ConcurrentHashMap<>();

        private Runtime() {
        }

        /** Replaces the owner's earlier control on the body. */
        public void submitControl(BodyId bodyId, WorldBlockPos owner, PhysicsControl control) {
            controls.computeIfAbsent(bodyId, id -> new ConcurrentHashMap<>()).put(owner, control);
        }

        public void removeControl(BodyId bodyId, WorldBlockPos owner) {
            Map<WorldBlockPos, PhysicsControl> byOwner = controls.get(bodyId);
            if (byOwner != null) {
                byOwner.remove(owner);
            }
        }

        private void tick(SubLevelPhysicsSystem system, double timeStep) {
            for (Map.Entry<BodyId, Map<WorldBlockPos, PhysicsControl>> entry : controls.entrySet()) {
                ServerSubLevel subLevel = LIVE.get(entry.getKey());
                if (subLevel == null || subLevel.getLevel() != system.getLevel()) {
                    continue;
                }
                for (PhysicsControl control : List.copyOf(entry.getValue().values())) {
                    body(entry.getKey()).ifPresent(view -> control.tick(new SablePhysicsStepContext(system, subLevel, view, timeStep)));
                }
            }
        }
    }

    /** Moves bodies directly. */
    public static final class Editor {
        private Editor() {
        }

        /** Puts the body's centre of mass at the position; false for a body that is not live here. */
        public boolean teleport(ServerLevel level, BodyId bodyId, Vector3dc position, Quaterniondc orientation, boolean resetVelocity) {
            ServerSubLevel subLevel = subLevel(bodyId).filter(found -> found.getLevel() == level).orElse(null);
            if (subLevel == null) {
                return false;
            }
            ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
            container.physicsPipeline().teleport(subLevel, position, orientation);
            if (resetVelocity) {
                subLevel.linearVelocity().zero();
                subLevel.angularVelocity().zero();
            }
            return true;
        }
    }
}
