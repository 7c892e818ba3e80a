/*
 * Tracks one actor made of one or more bodies keyed by UUID, together with creation metadata, tags
 * with per-tag JSON params, and a short-lived memory of who was last mounted. The constructor
 * registers the anchor body as LOADED at the creation tick, so every actor starts with one body.
 * lastObservedTick is raised by observe and addBody but never lowered. Tag params are deep-copied
 * when stored and again when read, so callers cannot change the stored JsonObjects.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class ActorState {
    private final ActorId actorId;
    private final UUID anchorBodyId;
    private final long createdTick;
    private final Set<ArcadeTag> tags;
    private final Map<ArcadeTag, JsonObject> tagParams;
    private final Optional<TeamId> deploymentTeamId;
    private final Optional<BlueprintId> blueprintId;
    private final String blueprintDisplayName;
    private final LinkedHashMap<UUID, BodyState> bodiesById = new LinkedHashMap<>();
    private Set<UUID> lastKnownMountedPlayerIds = Set.of();
    /**
     * -1 means no non-empty mount set has been observed yet; recentMountedPlayerIds then returns
     * an empty set.
     */
    private long lastKnownMountedTick = -1;
    private long lastObservedTick;

    public ActorState(ActorId actorId, UUID anchorBodyId, long createdTick) {
        this(actorId, anchorBodyId, createdTick, Set.of());
    }

    public ActorState(ActorId actorId, UUID anchorBodyId, long createdTick, Set<ArcadeTag> tags) {
        this(actorId, anchorBodyId, createdTick, tags, Map.of());
    }

    public ActorState(ActorId actorId, UUID anchorBodyId, long createdTick, Set<ArcadeTag> tags, Map<ArcadeTag, JsonObject> tagParams) {
        this(actorId, anchorBodyId, createdTick, tags, tagParams, Optional.empty(), Optional.empty(), null);
    }

    public ActorState(ActorId actorId, UUID anchorBodyId, long createdTick, Set<ArcadeTag> tags, Map<ArcadeTag, JsonObject> tagParams, Optional<TeamId> deploymentTeamId) {
        this(actorId, anchorBodyId, createdTick, tags, tagParams, deploymentTeamId, Optional.empty(), null);
    }

    public ActorState(
        ActorId actorId,
        UUID anchorBodyId,
        long createdTick,
        Set<ArcadeTag> tags,
        Map<ArcadeTag, JsonObject> tagParams,
        Optional<TeamId> deploymentTeamId,
        Optional<BlueprintId> blueprintId,
        String blueprintDisplayName
    ) {
        this.actorId = Objects.requireNonNull(actorId, "actorId");
        this.anchorBodyId = Objects.requireNonNull(anchorBodyId, "anchorBodyId");
        // Negative ticks clamp to 0, e.g. createdTick -5 stores 0.
        this.createdTick = Math.max(0, createdTick);
        this.tags = copyTags(tags);
        this.tagParams = copyTagParams(tagParams);
        this.deploymentTeamId = deploymentTeamId == null ? Optional.empty() : deploymentTeamId;
        this.blueprintId = blueprintId == null ? Optional.empty() : blueprintId;
        // A null or blank display name falls back to the blueprint id's value, or to the actor
        // id's value when there is no blueprint.
        this.blueprintDisplayName = blueprintDisplayName == null || blueprintDisplayName.isBlank()
            ? this.blueprintId.map(BlueprintId::value).orElse(actorId.value())
            : blueprintDisplayName;
        this.lastObservedTick = this.createdTick;
        // Runs after lastObservedTick is set, so the max taken in addBody keeps the creation tick.
        this.addBody(new BodyState(anchorBodyId, BodyLifecycle.LOADED, this.createdTick));
    }

    public ActorId actorId() {
        return actorId;
    }

    public UUID anchorBodyId() {
        return anchorBodyId;
    }

    public long createdTick() {
        return createdTick;
    }

    public Set<ArcadeTag> tags() {
        return tags;
    }

    /**
     * Builds a fresh deep copy of every entry on each call; tagParams(tag) copies just one.
     */
    public Map<ArcadeTag, JsonObject> tagParams() {
        return copyTagParams(tagParams);
    }

    public Optional<TeamId> deploymentTeamId() {
        return deploymentTeamId;
    }

    public Optional<BlueprintId> blueprintId() {
        return blueprintId;
    }

    public String blueprintDisplayName() {
        return blueprintDisplayName;
    }

    public void observeMountedPlayers(Collection<UUID> playerIds, long gameTick) {
        // A null or empty collection keeps the previous set and tick, so everyone dismounting does
        // not erase the memory; a null id inside throws.
        if (playerIds == null || playerIds.isEmpty()) {
            return;
        }
        LinkedHashSet<UUID> copy = new LinkedHashSet<>();
        playerIds.forEach(playerId -> copy.add(Objects.requireNonNull(playerId, "playerId")));
        this.lastKnownMountedPlayerIds = Set.copyOf(copy);
        this.lastKnownMountedTick = Math.max(0L, gameTick);
    }

    public Set<UUID> recentMountedPlayerIds(long gameTick, long maxAgeTicks) {
        // Returns the last set only while it is at most maxAgeTicks old, e.g. last tick 100 and
        // maxAge 20: tick 120 returns it, tick 121 gets an empty set. A negative maxAge acts as 0.
        if (this.lastKnownMountedTick < 0 || gameTick - this.lastKnownMountedTick > Math.max(0L, maxAgeTicks)) {
            return Set.of();
        }
        return this.lastKnownMountedPlayerIds;
    }

    public Optional<JsonObject> tagParams(ArcadeTag tag) {
        Objects.requireNonNull(tag, "tag");
        JsonObject params = tagParams.get(tag);
        return params == null ? Optional.empty() : Optional.of(params.deepCopy());
    }

    public boolean hasTag(ArcadeTag tag) {
        return tags.contains(Objects.requireNonNull(tag, "tag"));
    }

    public long lastObservedTick() {
        return lastObservedTick;
    }

    public Optional<BodyState> body(UUID bodyId) {
        return Optional.ofNullable(bodiesById.get(Objects.requireNonNull(bodyId, "bodyId")));
    }

    public Collection<BodyState> bodies() {
        return Collections.unmodifiableCollection(bodiesById.values());
    }

    public Map<UUID, BodyState> bodiesById() {
        return Collections.unmodifiableMap(bodiesById);
    }

    public void addBody(BodyState body) {
        Objects.requireNonNull(body, "body");
        // A body whose id is already present replaces the stored BodyState and keeps its original
        // insertion position.
        bodiesById.put(body.bodyId(), body);
        lastObservedTick = Math.max(lastObservedTick, body.lastObservedTick());
    }

    public boolean isDeleted() {
        // Requires at least one body and every body DELETED; a single LOADED or UNLOADED body
        // keeps the actor alive.
        return !bodiesById.isEmpty() && bodiesById.values().stream().allMatch(body -> body.lifecycle() == BodyLifecycle.DELETED);
    }

    public boolean hasLoadedBody() {
        // UNLOADED bodies don't count; one LOADED body is enough.
        return bodiesById.values().stream().anyMatch(body -> body.lifecycle() == BodyLifecycle.LOADED);
    }

    public void observe(long gameTick) {
        lastObservedTick = Math.max(lastObservedTick, gameTick);
    }

    private static Set<ArcadeTag> copyTags(Set<ArcadeTag> tags) {
        // Null or empty input gives an empty immutable set; a null tag inside throws.
        if (tags == null || tags.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ArcadeTag> copy = new LinkedHashSet<>();
        tags.forEach(tag -> copy.add(Objects.requireNonNull(tag, "tag")));
        return Set.copyOf(copy);
    }

    private static Map<ArcadeTag, JsonObject> copyTagParams(Map<ArcadeTag, JsonObject> tagParams) {
        if (tagParams == null || tagParams.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<ArcadeTag, JsonObject> copy = new LinkedHashMap<>();
        tagParams.forEach((tag, params) -> copy.put(
            Objects.requireNonNull(tag, "tag"),
            params == null ? new JsonObject() : params.deepCopy()
        ));
        return Map.copyOf(copy);
    }
}
