// Stand-in for Synaxis' SynaxisPhysics façade: bodies are the live Sable server sub-levels (mirrored into a map by a container observer), constraints an edge set, attachments a map per body.
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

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

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;

public final class SynaxisPhysics {
    private static final Map<BodyId, ServerSubLevel> LIVE = new ConcurrentHashMap<>();
    private static final Set<ConstraintTopologyEdge> EDGES = new LinkedHashSet<>();
    private static final EventChannel<BodyLifecycleContext> BODY_LIFECYCLE = new EventChannel<>();
    private static final EventChannel<ConstraintTopologyContext> TOPOLOGY = new EventChannel<>();
    private static final BodyAttachmentAccess ATTACHMENTS = new BodyAttachmentAccess();
    private static final PhysicsSpatialQueries SPATIAL_QUERIES = new PhysicsSpatialQueries();

    static {
        ServerSubLevelContainer.addObserver(new ServerSubLevelContainer.Observer() {
            @Override
            public void onSubLevelAdded(ServerSubLevel subLevel) {
                BodyId id = idOf(subLevel);
                LIVE.put(id, subLevel);
                BODY_LIFECYCLE.fire(new BodyLifecycleContext((ServerLevel) subLevel.getLevel(), id, true));
            }

            @Override
            public void onSubLevelRemoved(ServerSubLevel subLevel, SubLevelRemovalReason reason) {
                BodyId id = idOf(subLevel);
                LIVE.remove(id);
                ATTACHMENTS.clear(id);
                List<ConstraintTopologyEdge> removed = new ArrayList<>();
                synchronized (EDGES) {
                    EDGES.removeIf(edge -> edge.other(id).isPresent() && removed.add(edge));
                }
                ServerLevel level = (ServerLevel) subLevel.getLevel();
                if (!removed.isEmpty()) {
                    TOPOLOGY.fire(new ConstraintTopologyContext(level, List.of(), removed));
                }
                BODY_LIFECYCLE.fire(new BodyLifecycleContext(level, id, false));
            }
        });
    }

    private SynaxisPhysics() {
    }

    private static BodyId idOf(ServerSubLevel subLevel) {
        return new BodyId(subLevel.getLevel().dimension(), subLevel.getUniqueId());
    }

    public static Optional<BodyId> bodyAt(Level level, BlockPos pos) {
        return bodyAt(level, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
    }

    /** The live body whose blocks hold the point (storage or world position), else the ground. */
    public static Optional<BodyId> bodyAt(Level level, Vector3dc position) {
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
        return Optional.of(new PhysicsBodyView(
            bodyId,
            new Pose3d(subLevel.logicalPose()),
            new Vector3d(subLevel.linearVelocity()),
            new Vector3d(subLevel.angularVelocity()),
            subLevel.storageBounds() == null ? null : new AABBd(subLevel.storageBounds())
        ));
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

    public static ConstraintTopologyView constraintTopology() {
        List<ConstraintTopologyEdge> edges;
        synchronized (EDGES) {
            edges = List.copyOf(EDGES);
        }
        return body -> edges.stream().filter(edge -> edge.other(body).isPresent()).toList();
    }

    /** Joins two bodies with a constraint; false when they already were. */
    public static boolean addConstraint(ServerLevel level, BodyId first, BodyId second) {
        ConstraintTopologyEdge edge = new ConstraintTopologyEdge(first, second);
        synchronized (EDGES) {
            if (!EDGES.add(edge)) {
                return false;
            }
        }
        TOPOLOGY.fire(new ConstraintTopologyContext(level, List.of(edge), List.of()));
        return true;
    }

    public static boolean removeConstraint(ServerLevel level, BodyId first, BodyId second) {
        ConstraintTopologyEdge edge = new ConstraintTopologyEdge(first, second);
        synchronized (EDGES) {
            if (!EDGES.remove(edge) && !EDGES.remove(new ConstraintTopologyEdge(second, first))) {
                return false;
            }
        }
        TOPOLOGY.fire(new ConstraintTopologyContext(level, List.of(), List.of(edge)));
        return true;
    }

    public static EventChannel<BodyLifecycleContext> bodyLifecycleEvents() {
        return BODY_LIFECYCLE;
    }

    public static EventChannel<ConstraintTopologyContext> constraintTopologyEvents() {
        return TOPOLOGY;
    }

    /** A body became live (loaded) or left (not loaded). */
    public record BodyLifecycleContext(ServerLevel level, BodyId body, boolean loaded) {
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
}
