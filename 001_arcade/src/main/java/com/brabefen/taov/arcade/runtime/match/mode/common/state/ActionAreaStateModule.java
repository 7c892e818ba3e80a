/*
 * Tracks a grace countdown for each player and each actor, plus an optional main area box. A
 * player or actor with no stored entry counts as having the full configured grace, so its first
 * decrement starts from that default and each later decrement continues from the stored value.
 * Resetting removes the entry rather than storing zero, which restores the full grace on the next
 * read.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

public final class ActionAreaStateModule implements MatchStateModule {
    private final int graceTicks;
    private final LinkedHashMap<UUID, Integer> graceTicksByPlayer = new LinkedHashMap<>();
    private final LinkedHashMap<ActorId, Integer> graceTicksByActor = new LinkedHashMap<>();
    private Optional<BoxAreaGeometry> mainArea = Optional.empty();

    public ActionAreaStateModule(int graceTicks) {
        // Negative configuration is clamped to zero, so every default and every stored count is
        // non-negative.
        this.graceTicks = Math.max(0, graceTicks);
    }

    public int graceTicks() {
        return graceTicks;
    }

    public Optional<BoxAreaGeometry> mainArea() {
        return mainArea;
    }

    public void mainArea(BoxAreaGeometry mainArea) {
        // Passing null clears the area back to empty.
        this.mainArea = Optional.ofNullable(mainArea);
    }

    public OptionalInt graceTicks(UUID playerId) {
        Integer ticks = graceTicksByPlayer.get(Objects.requireNonNull(playerId, "playerId"));
        return ticks == null ? OptionalInt.empty() : OptionalInt.of(ticks);
    }

    public int graceTicksOrDefault(UUID playerId) {
        return graceTicks(playerId).orElse(graceTicks);
    }

    public void resetGraceTicks(UUID playerId) {
        graceTicksByPlayer.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public int decrementGraceTicks(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Clamped at zero, so repeated decrements after expiry keep storing 0; with graceTicks 3,
        // successive calls return 2, 1, 0, 0.
        int next = Math.max(0, graceTicksOrDefault(playerId) - 1);
        graceTicksByPlayer.put(playerId, next);
        return next;
    }

    public OptionalInt actorGraceTicks(ActorId actorId) {
        Integer ticks = graceTicksByActor.get(Objects.requireNonNull(actorId, "actorId"));
        return ticks == null ? OptionalInt.empty() : OptionalInt.of(ticks);
    }

    public int actorGraceTicksOrDefault(ActorId actorId) {
        return actorGraceTicks(actorId).orElse(graceTicks);
    }

    public void resetActorGraceTicks(ActorId actorId) {
        graceTicksByActor.remove(Objects.requireNonNull(actorId, "actorId"));
    }

    /**
     * Works like decrementGraceTicks but on the separate actor map, so actor counts and player
     * counts never affect each other.
     */
    public int decrementActorGraceTicks(ActorId actorId) {
        Objects.requireNonNull(actorId, "actorId");
        int next = Math.max(0, actorGraceTicksOrDefault(actorId) - 1);
        graceTicksByActor.put(actorId, next);
        return next;
    }
}
