/*
 * Keeps a damage record and a pending initial-mass warmup for each actor. The mutating methods
 * create damage records on demand, while the read methods only look them up. An actor's initial
 * mass is learned by starting a warmup, feeding it observed masses, and completing it once ready;
 * completion stores the last observed mass in the actor's damage record. The hit, structural and
 * plain damage calls each pass the explode ratio through to the record, which sets its wrecked and
 * destroyed flags.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.ActorDamageState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorInitialMass;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmDamageDisposition;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

public final class ActorDamageStateModule implements MatchStateModule {
    /**
     * Insertion-ordered map from each actor to its mutable damage record; the record methods
     * return these same objects.
     */
    private final LinkedHashMap<ActorId, ActorDamageState> actorDamageById = new LinkedHashMap<>();
    private final LinkedHashMap<ActorId, PendingActorInitialMass> pendingInitialMassByActor = new LinkedHashMap<>();

    public Optional<ActorDamageState> actorDamage(ActorId actorId) {
        return Optional.ofNullable(actorDamageById.get(Objects.requireNonNull(actorId, "actorId")));
    }

    public Map<ActorId, ActorDamageState> actorDamageById() {
        return Collections.unmodifiableMap(actorDamageById);
    }

    public Optional<PendingActorInitialMass> pendingActorInitialMass(ActorId actorId) {
        return Optional.ofNullable(pendingInitialMassByActor.get(Objects.requireNonNull(actorId, "actorId")));
    }

    public List<PendingActorInitialMass> pendingActorInitialMasses() {
        return List.copyOf(pendingInitialMassByActor.values());
    }

    /**
     * Creates the damage record as a side effect, even when no warmup is started.
     */
    public void beginActorInitialMassWarmup(ActorId actorId, long gameTick, long initialMassWarmupTicks) {
        Objects.requireNonNull(actorId, "actorId");
        ActorDamageState damage = damageState(actorId);
        // A known positive mass or a finished destroy cleanup makes a warmup pointless, so any
        // stale pending entry is dropped as well.
        if (damage.initialMass() > 0.0D || damage.destroyCleaned()) {
            pendingInitialMassByActor.remove(actorId);
            return;
        }
        // put replaces an existing pending entry, so calling this again restarts the warmup from
        // gameTick.
        pendingInitialMassByActor.put(actorId, PendingActorInitialMass.begin(actorId, gameTick, initialMassWarmupTicks));
    }

    public void observePendingActorInitialMass(ActorId actorId, double mass, long gameTick) {
        Objects.requireNonNull(actorId, "actorId");
        PendingActorInitialMass pending = pendingInitialMassByActor.get(actorId);
        // Observations for actors without a pending warmup are discarded rather than starting one.
        if (pending == null) {
            return;
        }
        pendingInitialMassByActor.put(actorId, pending.observed(mass, gameTick));
    }

    public OptionalDouble completePendingActorInitialMass(
        ActorId actorId,
        long gameTick,
        double actorExplodeDamageMassRatio
    ) {
        Objects.requireNonNull(actorId, "actorId");
        PendingActorInitialMass pending = pendingInitialMassByActor.get(actorId);
        // A warmup that is not yet ready stays pending, so a later call can complete it.
        if (pending == null || !pending.ready(gameTick)) {
            return OptionalDouble.empty();
        }
        // Once the warmup is ready its pending entry is consumed even if it never saw a mass, so a
        // warmup without observations ends with an empty result and stores nothing.
        pendingInitialMassByActor.remove(actorId);
        if (pending.lastObservedMass().isEmpty()) {
            return OptionalDouble.empty();
        }
        double mass = pending.lastObservedMass().getAsDouble();
        rememberActorInitialMass(actorId, mass, actorExplodeDamageMassRatio);
        return OptionalDouble.of(mass);
    }

    public void removePendingActorInitialMass(ActorId actorId) {
        pendingInitialMassByActor.remove(Objects.requireNonNull(actorId, "actorId"));
    }

    public void rememberActorInitialMass(
        ActorId actorId,
        double initialMass,
        double actorExplodeDamageMassRatio
    ) {
        Objects.requireNonNull(actorId, "actorId");
        ActorDamageState state = damageState(actorId);
        state.rememberInitialMass(initialMass);
        state.refreshDestroyedFromEffectiveDamage(actorExplodeDamageMassRatio);
        // The pending entry is dropped only when the stored mass ended up positive; remembering
        // 0.0 leaves a running warmup in place.
        if (state.initialMass() > 0.0D) {
            pendingInitialMassByActor.remove(actorId);
        }
    }

    public ActorDamageState recordActorDamage(
        ActorId actorId,
        double damage,
        long gameTick,
        double actorExplodeDamageMassRatio
    ) {
        Objects.requireNonNull(actorId, "actorId");
        ActorDamageState state = damageState(actorId);
        state.recordDamage(damage, gameTick, actorExplodeDamageMassRatio);
        return state;
    }

    public ActorDamageState recordActorHitDamage(
        ActorId actorId,
        UUID playerId,
        TeamId teamId,
        TdmDamageDisposition disposition,
        double damage,
        long gameTick,
        double actorExplodeDamageMassRatio
    ) {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(teamId, "teamId");
        ActorDamageState state = damageState(actorId);
        // A null disposition is credited as NEUTRAL, while the player and team must still be
        // non-null.
        TdmDamageDisposition normalizedDisposition = disposition == null ? TdmDamageDisposition.NEUTRAL : disposition;
        state.recordCreditedHit(playerId, teamId, normalizedDisposition, damage, gameTick, actorExplodeDamageMassRatio);
        return state;
    }

    public ActorDamageState recordActorStructuralDamage(
        ActorId actorId,
        double damage,
        long gameTick,
        double actorExplodeDamageMassRatio
    ) {
        Objects.requireNonNull(actorId, "actorId");
        ActorDamageState state = damageState(actorId);
        state.recordStructuralDamage(damage, gameTick, actorExplodeDamageMassRatio);
        return state;
    }

    public boolean actorWrecked(ActorId actorId) {
        // Uses get rather than damageState, so queries for unknown actors answer false without
        // creating a record.
        ActorDamageState state = actorDamageById.get(Objects.requireNonNull(actorId, "actorId"));
        return state != null && state.wrecked();
    }

    public boolean actorDestroyed(ActorId actorId) {
        ActorDamageState state = actorDamageById.get(Objects.requireNonNull(actorId, "actorId"));
        return state != null && state.destroyed();
    }

    public ActorDamageState markActorDestroyed(ActorId actorId, long gameTick,
            ActorDamageState.DestroyAttribution attribution) {
        Objects.requireNonNull(actorId, "actorId");
        ActorDamageState state = damageState(actorId);
        state.markDestroyed(gameTick, attribution);
        return state;
    }

    private ActorDamageState damageState(ActorId actorId) {
        // Lazily creates a record keyed by the actor; every mutating method shares it.
        return actorDamageById.computeIfAbsent(actorId, ActorDamageState::new);
    }
}
