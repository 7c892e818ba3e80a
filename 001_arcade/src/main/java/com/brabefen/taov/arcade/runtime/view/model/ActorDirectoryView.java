/*
 * Immutable snapshot of actors for display: each actor lists its bodies, and each body lists its
 * mount slots. Every constructor normalizes its inputs so readers never see null collections or
 * null Optionals. Collections are copied into unmodifiable lists and sets, required ids fail fast
 * with NullPointerException, and negative ticks are raised to zero.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MountLocalPosition;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record ActorDirectoryView(
        List<ActorView> actors
) {
    public ActorDirectoryView {
        // A null list becomes empty. List.copyOf takes an unmodifiable copy, so later changes to
        // the caller's list do not show here, and a null element throws NullPointerException.
        actors = actors == null ? List.of() : List.copyOf(actors);
    }

    public record ActorView(
            ActorId actorId,
            UUID anchorBodyId,
            Optional<BlueprintId> blueprintId,
            List<BodyView> bodies,
            long observedTick
    ) {
        public ActorView {
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(anchorBodyId, "anchorBodyId");
            blueprintId = blueprintId == null ? Optional.empty() : blueprintId;
            bodies = bodies == null ? List.of() : List.copyOf(bodies);
            // Negative ticks clamp to 0, so -5 is stored as 0, while positive ticks pass through
            // unchanged.
            observedTick = Math.max(0L, observedTick);
        }

        /**
         * Shorthand for actors without a blueprint; it passes Optional.empty() through the
         * canonical constructor so the same checks apply.
         */
        public ActorView(ActorId actorId, UUID anchorBodyId, List<BodyView> bodies, long observedTick) {
            this(actorId, anchorBodyId, Optional.empty(), bodies, observedTick);
        }
    }

    public record BodyView(
            UUID bodyId,
            BodyLifecycle lifecycle,
            Optional<WorldPose> lastKnownPose,
            long observedTick,
            List<MountSlotView> mounts
    ) {
        public BodyView {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(lifecycle, "lifecycle");
            lastKnownPose = lastKnownPose == null ? Optional.empty() : lastKnownPose;
            observedTick = Math.max(0L, observedTick);
            mounts = mounts == null ? List.of() : List.copyOf(mounts);
        }
    }

    public record MountSlotView(
            MountId mountId,
            Set<ArcadeTag> tags,
            Optional<UUID> occupantPlayerId,
            Optional<MountLocalPosition> localPosition
    ) {
        public MountSlotView {
            Objects.requireNonNull(mountId, "mountId");
            // Set.copyOf drops duplicate tags and rejects null ones. An absent occupant or local
            // position is stored as Optional.empty(), never null.
            tags = tags == null ? Set.of() : Set.copyOf(tags);
            occupantPlayerId = occupantPlayerId == null ? Optional.empty() : occupantPlayerId;
            localPosition = localPosition == null ? Optional.empty() : localPosition;
        }
    }
}
