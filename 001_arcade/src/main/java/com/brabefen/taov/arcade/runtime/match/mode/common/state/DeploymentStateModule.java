/*
 * Holds deployment bookkeeping for a match: a serial generator for new actor ids, each player's
 * chosen deploy room, each player's pending deploy mount, and dynamic deploy areas keyed by their
 * runtime area id. Getters return Optionals, read-only views or copied lists. Setters replace any
 * earlier value for the same key. expireDynamicDeployAreas sweeps areas whose last sighting is too
 * old.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingDeployMount;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DeploymentStateModule implements MatchStateModule {

    private final String actorIdPrefix;
    /**
     * Starts at 1 and only ever increases within one instance.
     */
    private long nextActorSerial = 1L;
    private final LinkedHashMap<UUID, ArenaAreaId> deployRoomByPlayer = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, PendingDeployMount> pendingDeployMountByPlayer = new LinkedHashMap<>();
    private final LinkedHashMap<ArenaAreaId, DynamicDeployAreaState> dynamicDeployAreasByRuntimeId = new LinkedHashMap<>();

    public DeploymentStateModule() {
        this("tdm-actor-");
    }

    /**
     * A null or blank prefix falls back to "actor-".
     */
    public DeploymentStateModule(String actorIdPrefix) {
        this.actorIdPrefix = actorIdPrefix == null || actorIdPrefix.isBlank()
            ? "actor-"
            : actorIdPrefix;
    }

    /**
     * Post-increment: with the default prefix the first calls yield "tdm-actor-1", then
     * "tdm-actor-2"; the counter lives in this instance, so separate modules with the same prefix
     * issue the same ids.
     */
    public ActorId nextActorId() {
        return ActorId.of(actorIdPrefix + nextActorSerial++);
    }

    public Optional<ArenaAreaId> deployRoom(UUID playerId) {
        return Optional.ofNullable(deployRoomByPlayer.get(Objects.requireNonNull(playerId, "playerId")));
    }

    public Map<UUID, ArenaAreaId> deployRoomByPlayer() {
        return Collections.unmodifiableMap(deployRoomByPlayer);
    }

    /**
     * A null area clears the player's room instead of storing null.
     */
    public void deployRoom(UUID playerId, ArenaAreaId areaId) {
        Objects.requireNonNull(playerId, "playerId");
        if(areaId == null){
            deployRoomByPlayer.remove(playerId);
            return;
        }
        deployRoomByPlayer.put(playerId, areaId);
    }

    public Optional<PendingDeployMount> pendingDeployMount(UUID playerId) {
        return Optional.ofNullable(pendingDeployMountByPlayer.get(Objects.requireNonNull(playerId, "playerId")));
    }

    /**
     * Live read-only view, whereas pendingDeployMounts below returns a copied list of the values.
     */
    public Map<UUID, PendingDeployMount> pendingDeployMountsByPlayer() {
        return Collections.unmodifiableMap(pendingDeployMountByPlayer);
    }

    public List<PendingDeployMount> pendingDeployMounts() {
        return List.copyOf(pendingDeployMountByPlayer.values());
    }

    /**
     * Keyed by the mount's own playerId, so a second mount for the same player replaces the first.
     */
    public void pendingDeployMount(PendingDeployMount pendingDeployMount) {
        var value = Objects.requireNonNull(pendingDeployMount, "pendingDeployMount");
        pendingDeployMountByPlayer.put(value.playerId(), value);
    }

    public void removePendingDeployMount(UUID playerId) {
        pendingDeployMountByPlayer.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public Optional<DynamicDeployAreaState> dynamicDeployArea(ArenaAreaId runtimeAreaId) {
        return Optional.ofNullable(dynamicDeployAreasByRuntimeId.get(Objects.requireNonNull(runtimeAreaId, "runtimeAreaId")));
    }

    public List<DynamicDeployAreaState> dynamicDeployAreas() {
        return List.copyOf(dynamicDeployAreasByRuntimeId.values());
    }

    public void dynamicDeployArea(DynamicDeployAreaState area) {
        var value = Objects.requireNonNull(area, "area");
        dynamicDeployAreasByRuntimeId.put(value.runtimeAreaId(), value);
    }

    public int expireDynamicDeployAreas(long gameTick, long ttlTicks) {
        var before = dynamicDeployAreasByRuntimeId.size();
        // Neither the tick nor the ttl is clamped here: with lastSeenTick 50 and ttl 0, an area is
        // kept at tick 50 and removed at tick 51. Returns the number of areas removed.
        dynamicDeployAreasByRuntimeId.values().removeIf(area -> gameTick - area.lastSeenTick() > ttlTicks);
        return before - dynamicDeployAreasByRuntimeId.size();
    }
}
