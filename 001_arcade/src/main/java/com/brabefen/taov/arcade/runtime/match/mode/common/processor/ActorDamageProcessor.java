/*
 * Turns physics facts about bodies (hits, destroyed bodies, broken constraints and splits) into
 * per-actor damage records in a match transaction's mode state, and builds score requests and
 * destroy attribution from them. A hit gets credit from the attacking player or, if there is none,
 * from a player mounted on the attacking actor. The damage is then classified by comparing that
 * player's team with the teams mounted on the struck body's connected segment. Structural damage
 * comes from BodyMassLookup: mass outside the heaviest piece counts as broken off, and later mass
 * loss beyond recorded damage is reconciled separately. Initial-mass warmup must finish before
 * reconciliation considers an actor, because reconciliation skips actors with a pending initial
 * mass.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.fact.BodyConstraintDamageFact;
import com.brabefen.taov.arcade.runtime.fact.BodyDestroyFact;
import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.BodyHitResult;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorDamageStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyDestroyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyTopologyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.ActorDamageState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorInitialMass;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmActorConnectivityState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmDamageDisposition;
import com.brabefen.taov.arcade.runtime.match.port.BodyMassLookup;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no state besides the mass lookup, so every read and write goes through the transaction
 * passed to each call, for any mode state type M.
 */
public final class ActorDamageProcessor<M extends SharedBattleModeState> {
    /**
     * Mass source keyed by the transaction's level id and a body id; callers ignore missing or
     * non-finite values, and all but currentLoadedActorMass also ignore non-positive ones.
     */
    private final BodyMassLookup bodyMass;

    public ActorDamageProcessor(BodyMassLookup bodyMass) {
        this.bodyMass = Objects.requireNonNull(bodyMass, "bodyMass");
    }

    /**
     * Records damage on the struck actor and returns a score request only when a crediting player
     * with a team is found. Without credit the damage is still recorded against the target, but
     * with no player, team or disposition attached.
     */
    public ActorHitProcessResult recordActorHit(
            MatchTransaction<M> transaction,
            BodyHitFact fact,
            BodyHitResult result
    ) {
        // Hits that were not applied, did no positive damage or struck a body outside any actor
        // stop here without touching mode state.
        if (result == null
                || !result.result().isApplied()
                || result.damage() <= 0.0
                || result.actorId().isEmpty()) {
            return ActorHitProcessResult.noScore(ActionReport.ignored("body hit did not affect a match actor"));
        }
        var targetActorId = result.actorId().orElseThrow();
        // Empty when the fact has no attacker body or that body belongs to no actor; it can be
        // empty even when a player is credited directly.
        var attackerActorId = fact.attackerBodyId()
                .flatMap(transaction.actors()::actorIdByBodyId);
        var credit = hitCredit(transaction, fact, attackerActorId);
        if (credit.isEmpty()) {
            transaction.mode().recordActorDamage(targetActorId, result.damage(), transaction.context().gameTick());
            return ActorHitProcessResult.noScore(ActionReport.ignored("body hit has no scoring credit"));
        }
        // The disposition is taken from the credited player's team, which may come from the fact
        // rather than from the attacking actor's riders.
        var disposition = classifyDamage(transaction, targetActorId, fact.targetBodyId(), credit.get().teamId());
        var damage = transaction.mode().recordActorHitDamage(
                targetActorId,
                credit.get().playerId(),
                credit.get().teamId(),
                disposition,
                result.damage(),
                transaction.context().gameTick()
        );
        // Source actor damage is only kept when the attacker body maps to an actor; self-hits are
        // not filtered out here.
        attackerActorId.ifPresent(sourceActorId ->
                damage.recordSourceActorDamage(sourceActorId, result.damage()));
        // An attribution is remembered only if the attacker actor has at least one mounted player
        // with a team; otherwise nothing is remembered for this hit.
        attackerActorId
                .flatMap(actorId -> destroyAttribution(transaction, actorId, targetActorId, fact.targetBodyId()))
                .ifPresent(damage::rememberLastDamageAttribution);
        // The report text uses the lower-case enum name, so a HOSTILE hit reads "body hit recorded
        // as hostile".
        return ActorHitProcessResult.withScore(
                ActionReport.applied("body hit recorded as " + disposition.name().toLowerCase(Locale.ROOT)),
                new ActorHitScoreRequest(
                        credit.get().playerId(),
                        credit.get().teamId(),
                        targetActorId,
                        fact.targetBodyId(),
                        disposition,
                        result.damage()
                )
        );
    }

    /**
     * Groups the destroyed bodies by owning actor, confirms those that are still active, and marks
     * an actor destroyed once its whole active body set is confirmed. Each newly destroyed actor
     * also gets attribution and external destroy credits.
     */
    public ActionReport handleBodyDestroyFact(
            MatchTransaction<M> transaction,
            BodyDestroyFact fact
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(fact, "fact");
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }
        if (fact.bodyIds().isEmpty()) {
            return ActionReport.ignored("body destroy fact is empty");
        }

        // Insertion-ordered map and sets keep the fact's body order, so the representative body
        // chosen below is the first matching body in fact order. Bodies that map to no actor are
        // dropped.
        var bodyIdsByActor = new LinkedHashMap<ActorId, LinkedHashSet<UUID>>();
        for (var bodyId : fact.bodyIds()) {
            transaction.actors().actorIdByBodyId(bodyId).ifPresent(actorId ->
                    bodyIdsByActor.computeIfAbsent(actorId, ignored -> new LinkedHashSet<>())
                            .add(bodyId));
        }
        if (bodyIdsByActor.isEmpty()) {
            return ActionReport.ignored("body destroy fact has no match actors");
        }

        int confirmed = 0;
        int destroyed = 0;
        for (var entry : bodyIdsByActor.entrySet()) {
            var actorId = entry.getKey();
            var actor = transaction.actors().actor(actorId).orElse(null);
            // Missing or deleted actors are skipped silently and count toward neither total.
            if (actor == null || actor.isDeleted()) {
                continue;
            }
            var activeBodyIds = activeActorBodyIds(actor);
            var matchedBodyIds = new LinkedHashSet<>(entry.getValue());
            // Only non-deleted bodies are confirmed; with active bodies {a, b, c} and a fact for
            // {a, x}, only {a} is confirmed.
            matchedBodyIds.retainAll(activeBodyIds);
            if (matchedBodyIds.isEmpty()) {
                continue;
            }
            // The completion check that follows uses the actor's full active set, not just the
            // bodies in this fact.
            bodyDestroyState(transaction).confirm(actorId, matchedBodyIds);
            confirmed += matchedBodyIds.size();
            // The actor only counts as destroyed once every active body has been confirmed destroyed.
            if (!bodyDestroyState(transaction).confirmsAll(actorId, activeBodyIds)) {
                continue;
            }
            // An actor already marked destroyed is not marked or credited again, so repeated facts
            // leave the destroyed count unchanged.
            var damage = transaction.mode().actorDamage(actorId).orElse(null);
            if (damage != null && damage.destroyed()) {
                continue;
            }
            // One body stands in for the whole actor when classifying the disposition of each
            // destroy credit.
            var representativeTargetBodyId = matchedBodyIds.iterator().next();
            var attribution = bodyDestroyAttribution(transaction, fact, actorId, representativeTargetBodyId);
            var destroyedState = damageState(transaction).markActorDestroyed(
                    actorId,
                    transaction.context().gameTick(),
                    attribution.orElse(null)
            );
            // Each player in the attribution is also stored as an external destroy credit, with
            // the disposition computed for that player's team.
            attribution.ifPresent(value -> value.players().forEach(credit -> destroyedState.recordExternalDestroyCredit(
                    credit.playerId(),
                    credit.teamId(),
                    credit.disposition()
            )));
            destroyed++;
        }
        // The report prefers the destroyed count; with none destroyed it reports confirmed bodies,
        // and with neither the fact is ignored.
        if (destroyed > 0) {
            return ActionReport.applied("body destroy fact destroyed " + destroyed + " actor(s)");
        }
        return confirmed == 0
                ? ActionReport.ignored("body destroy fact has no active actor bodies")
                : ActionReport.applied("body destroy fact confirmed " + confirmed + " actor body(s)");
    }

    /**
     * Measures how much mass a broken constraint separated from the actor's main piece.
     * resolvedComponents is the connectivity after the break, and only the amount above the
     * actor's existing structural damage is added.
     */
    public ActionReport recordConstraintStructuralDamage(
            MatchTransaction<M> transaction,
            ActorId actorId,
            BodyConstraintDamageFact fact,
            List<Set<UUID>> resolvedComponents
    ) {
        var actor = transaction.actors().actor(actorId).orElse(null);
        if (actor == null || actor.isDeleted()) {
            return ActionReport.ignored("constraint actor is unavailable");
        }
        var actorBodyIds = activeActorBodyIds(actor);
        // Both constraint endpoints must be non-deleted bodies of this actor.
        if (!actorBodyIds.contains(fact.bodyAId()) || !actorBodyIds.contains(fact.bodyBId())) {
            return ActionReport.ignored("constraint endpoints are not active actor bodies");
        }
        // Components are cut down to active bodies, and components with none are dropped, so a
        // count under two means nothing was split off.
        var components = activeConnectivityComponents(resolvedComponents, actorBodyIds);
        if (components.size() < 2) {
            return ActionReport.ignored("constraint did not split current actor connectivity");
        }
        // The endpoints must lie in different components; if one component still holds both, the
        // break did not split the actor.
        if (!componentsContainSeparatedEndpoints(components, fact.bodyAId(), fact.bodyBId())) {
            return ActionReport.ignored("constraint endpoints are still connected");
        }
        // With component masses 100, 30 and 20 this yields 30 + 20 = 50.
        var fragmentationDamage = fragmentationDamage(transaction, components);
        if (!Double.isFinite(fragmentationDamage) || fragmentationDamage <= 0.0) {
            return ActionReport.ignored("constraint structural damage is zero");
        }
        // Only the part not yet recorded as structural damage is added.
        var previousStructuralDamage = transaction.mode().actorDamage(actorId)
                .map(ActorDamageState::structuralDamage)
                .orElse(0.0);
        // With 50 of fragmentation and 30 already recorded, 20 is added; with 50 or more already
        // recorded, nothing is added. The stored value is the actor's whole structural damage,
        // whatever recorded it.
        var structuralDamage = fragmentationDamage - previousStructuralDamage;
        if (!Double.isFinite(structuralDamage) || structuralDamage <= 0.0) {
            return ActionReport.ignored("constraint structural damage was already recorded");
        }
        transaction.mode().recordActorStructuralDamage(actorId, structuralDamage, transaction.context().gameTick());
        return ActionReport.applied("constraint structural damage recorded " + structuralDamage);
    }

    /**
     * For each actor, joins the applied split edges into connected body groups and records each
     * group's mass outside its heaviest body as structural damage. Unlike the constraint path,
     * earlier structural damage is not subtracted.
     */
    public ActionReport recordSplitStructuralDamage(
            MatchTransaction<M> transaction,
            Map<ActorId, List<SplitEdge>> appliedEdgesByActor
    ) {
        int recorded = 0;
        for (var entry : appliedEdgesByActor.entrySet()) {
            var actorId = entry.getKey();
            // Each connected group is measured on its own, so one actor can get several records in
            // a single call.
            for (var component : splitComponents(entry.getValue())) {
                var structuralDamage = splitStructuralDamage(transaction, component);
                if (!Double.isFinite(structuralDamage) || structuralDamage <= 0.0) {
                    continue;
                }
                transaction.mode().recordActorStructuralDamage(
                        actorId,
                        structuralDamage,
                        transaction.context().gameTick()
                );
                // Counts recorded groups, not actors.
                recorded += 1;
            }
        }
        return recorded == 0
                ? ActionReport.ignored("no split structural damage")
                : ActionReport.applied("recorded " + recorded + " split structural damage component(s)");
    }

    /**
     * Advances each pending initial-mass warmup by one tick. It drops entries whose actor is gone,
     * observes the current mass when every body is loaded, and commits the value once the warmup
     * is ready and has an observation.
     */
    public ActionReport refreshActorInitialMassWarmup(MatchTransaction<M> transaction) {
        int observed = 0;
        int committed = 0;
        int removed = 0;
        for (var pending : transaction.mode().pendingActorInitialMasses()) {
            var actor = transaction.actors().actor(pending.actorId()).orElse(null);
            if (actor == null || actor.isDeleted()) {
                transaction.mode().removePendingActorInitialMass(pending.actorId());
                removed += 1;
                continue;
            }
            // Empty while any non-deleted body is unloaded or unmeasured; such actors are left
            // pending and can still commit from an earlier observation.
            var currentMass = currentLoadedActorMass(transaction, actor);
            if (currentMass.isPresent()) {
                transaction.mode().observePendingActorInitialMass(
                        pending.actorId(),
                        currentMass.getAsDouble(),
                        transaction.context().gameTick()
                );
                observed += 1;
            }
            // Read again after observing, so the readiness check sees the state updated by this
            // tick's observation.
            var updated = transaction.mode().pendingActorInitialMass(pending.actorId()).orElse(null);
            // Committing needs both readiness at the current tick and at least one observed mass.
            if (updated != null && updated.ready(transaction.context().gameTick()) && updated.lastObservedMass().isPresent()) {
                var value = transaction.mode().completePendingActorInitialMass(
                        pending.actorId(),
                        transaction.context().gameTick()
                );
                // Only a completion that returns a value counts as committed.
                if (value.isPresent()) {
                    committed += 1;
                }
            }
        }
        if (observed == 0 && committed == 0 && removed == 0) {
            return ActionReport.ignored("no pending actor initial mass");
        }
        return ActionReport.applied(
                "initial mass warmup observed=" + observed + ", committed=" + committed + ", removed=" + removed
        );
    }

    /**
     * Silently does nothing for a null or unknown actor; unlike the other entry points, a deleted
     * actor is not excluded here.
     */
    public void beginActorInitialMassWarmup(MatchTransaction<M> transaction, ActorId actorId) {
        if (actorId == null || transaction.actors().actor(actorId).isEmpty()) {
            return;
        }
        transaction.mode().beginActorInitialMassWarmup(actorId, transaction.context().gameTick());
    }

    /**
     * Destroys an actor without any attribution or player credit.
     */
    public ActionReport destroyActor(MatchTransaction<M> transaction, ActorId actorId) {
        var actor = transaction.actors().actor(actorId).orElse(null);
        if (actor == null || actor.isDeleted()) {
            return ActionReport.ignored("unknown or deleted actor " + actorId.value());
        }
        if (transaction.mode().actorDestroyed(actorId)) {
            return ActionReport.ignored("actor already destroyed " + actorId.value());
        }
        // A null attribution marks the actor destroyed with no source and no credits.
        damageState(transaction).markActorDestroyed(actorId, transaction.context().gameTick(), null);
        return ActionReport.applied("destroyed actor " + actorId.value());
    }

    /**
     * Marks the target destroyed after a collision. It credits the players mounted on the other
     * actor, each with a disposition based on the struck body's segment.
     */
    public ActionReport destroyActorFromCollision(
            MatchTransaction<M> transaction,
            ActorId targetActorId,
            UUID targetBodyId,
            Optional<ActorId> sourceActorId
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(targetActorId, "targetActorId");
        Objects.requireNonNull(targetBodyId, "targetBodyId");
        // A null source is treated as empty, and a collision with itself is dropped so an actor
        // never credits itself.
        var normalizedSource = sourceActorId == null
                ? Optional.<ActorId>empty()
                : sourceActorId.filter(actorId -> !actorId.equals(targetActorId));
        var actor = transaction.actors().actor(targetActorId).orElse(null);
        if (actor == null || actor.isDeleted()) {
            return ActionReport.ignored("unknown or deleted actor " + targetActorId.value());
        }
        if (transaction.mode().actorDestroyed(targetActorId)) {
            return ActionReport.ignored("actor already destroyed " + targetActorId.value());
        }
        // When the source has no mounted player with a team, or there is no source, the
        // attribution still records the source, possibly empty, with no players. It is never null,
        // unlike the body-destroy path.
        var attribution = normalizedSource
                .flatMap(actorId -> destroyAttribution(transaction, actorId, targetActorId, targetBodyId))
                .orElseGet(() -> new ActorDamageState.DestroyAttribution(normalizedSource, List.of()));
        var damage = damageState(transaction).markActorDestroyed(targetActorId, transaction.context().gameTick(), attribution);
        attribution.players().forEach(credit -> damage.recordExternalDestroyCredit(
                credit.playerId(),
                credit.teamId(),
                credit.disposition()
        ));
        return ActionReport.applied("destroyed actor " + targetActorId.value() + " from collision");
    }

    /**
     * Turns mass the actor has lost beyond its recorded damage into structural damage, for each
     * live actor with a committed initial mass.
     */
    public ActionReport reconcileActorMassLoss(MatchTransaction<M> transaction) {
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }
        int reconciled = 0;
        for (var actor : transaction.actors().actors()) {
            var actorId = actor.actorId();
            if (actor.isDeleted()) {
                continue;
            }
            var damage = transaction.mode().actorDamage(actorId).orElse(null);
            // Skipped: actors with no damage record, no positive initial mass, a cleaned-up
            // destroy, or a warmup still pending.
            if (damage == null
                    || damage.initialMass() <= 0.0
                    || damage.destroyCleaned()
                    || transaction.mode().pendingActorInitialMass(actorId).isPresent()) {
                continue;
            }
            var currentMass = currentLoadedActorMass(transaction, actor);
            if (currentMass.isEmpty()) {
                continue;
            }
            // With initial mass 1000 and current 700, lost mass is 300; if total damage is 250,
            // the 50 left over is recorded below.
            var lostMass = damage.initialMass() - currentMass.getAsDouble();
            if (!Double.isFinite(lostMass) || lostMass <= 0.0) {
                continue;
            }
            // Mass loss not yet explained by recorded damage becomes structural damage.
            var structuralDamage = lostMass - damage.totalDamage();
            if (!Double.isFinite(structuralDamage) || structuralDamage <= 0.0) {
                continue;
            }
            transaction.mode().recordActorStructuralDamage(actorId, structuralDamage, transaction.context().gameTick());
            reconciled += 1;
        }
        return reconciled == 0
                ? ActionReport.ignored("no actor mass loss reconciled")
                : ActionReport.applied("reconciled " + reconciled + " actor mass loss update(s)");
    }

    /**
     * Credit from the fact's attacker player comes first; only if that yields nothing are the
     * attacking actor's mounted players consulted.
     */
    private Optional<HitCredit> hitCredit(
            MatchTransaction<M> transaction,
            BodyHitFact fact,
            Optional<ActorId> attackerActorId
    ) {
        var direct = fact.attackerPlayerId()
                .flatMap(playerId -> hitCreditForPlayer(transaction, playerId));
        return direct.or(() -> attackerActorId.flatMap(actorId -> mountedHitCredit(transaction, actorId)));
    }

    /**
     * With attacker team A, segment teams {A, B} give MIXED, {B} HOSTILE, {A} FRIENDLY and none
     * NEUTRAL.
     */
    private TdmDamageDisposition classifyDamage(
            MatchTransaction<M> transaction,
            ActorId targetActorId,
            UUID targetBodyId,
            TeamId attackerTeamId
    ) {
        var targetTeams = mountedTeamsOnConnectedSegment(transaction, targetActorId, targetBodyId);
        if (targetTeams.isEmpty()) {
            return TdmDamageDisposition.NEUTRAL;
        }
        var hasFriendly = targetTeams.contains(attackerTeamId);
        var hasHostile = targetTeams.stream().anyMatch(teamId -> !teamId.equals(attackerTeamId));
        if (hasFriendly && hasHostile) {
            return TdmDamageDisposition.MIXED;
        }
        return hasHostile ? TdmDamageDisposition.HOSTILE : TdmDamageDisposition.FRIENDLY;
    }

    /**
     * Always passes a present actor id, so the body's connected component is looked up through the
     * topology state.
     */
    private Set<TeamId> mountedTeamsOnConnectedSegment(
            MatchTransaction<M> transaction,
            ActorId actorId,
            UUID bodyId
    ) {
        return mountedTeamsOnBodyIds(transaction, connectedActorBodyIds(transaction, Optional.of(actorId), bodyId));
    }

    /**
     * Mounted players that are unknown or have no team add nothing. Bodies missing from the
     * transaction are skipped, and the result is an unmodifiable copy.
     */
    private Set<TeamId> mountedTeamsOnBodyIds(
            MatchTransaction<M> transaction,
            Set<UUID> bodyIds
    ) {
        var teams = new LinkedHashSet<TeamId>();
        for (var connectedBodyId : bodyIds) {
            transaction.actors().body(connectedBodyId).ifPresent(body ->
                    body.mountSnapshot().mountedPlayers().forEach(playerId ->
                            transaction.players().player(playerId)
                                    .flatMap(PlayerState::teamId)
                                    .ifPresent(teams::add)));
        }
        return Set.copyOf(teams);
    }

    /**
     * Empty when the player is unknown or has no team, so teamless players never earn credit.
     */
    private Optional<HitCredit> hitCreditForPlayer(MatchTransaction<M> transaction, UUID playerId) {
        return transaction.players().player(playerId)
                .flatMap(player -> player.teamId()
                        .map(teamId -> new HitCredit(playerId, teamId)));
    }

    /**
     * Sorting by UUID string makes the pick deterministic whatever the set order; the first
     * mounted player with a team wins.
     */
    private Optional<HitCredit> mountedHitCredit(MatchTransaction<M> transaction, ActorId actorId) {
        return transaction.state().actorOccupancy().mountedPlayers(actorId).stream()
                .sorted(Comparator.comparing(UUID::toString))
                .map(playerId -> hitCreditForPlayer(transaction, playerId))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /**
     * Gives one credit to each mounted player with a team, in UUID-string order, each classified
     * against that player's own team. Returns empty when no player qualifies, so a source actor
     * alone yields no attribution here.
     */
    private Optional<ActorDamageState.DestroyAttribution> destroyAttribution(
            MatchTransaction<M> transaction,
            ActorId sourceActorId,
            ActorId targetActorId,
            UUID targetBodyId
    ) {
        var players = new ArrayList<ActorDamageState.DestroyPlayerCredit>();
        for (var playerId : transaction.state().actorOccupancy().mountedPlayers(sourceActorId).stream()
                .sorted(Comparator.comparing(UUID::toString))
                .toList()) {
            var credit = hitCreditForPlayer(transaction, playerId);
            if (credit.isEmpty()) {
                continue;
            }
            players.add(new ActorDamageState.DestroyPlayerCredit(
                    playerId,
                    credit.get().teamId(),
                    classifyDamage(transaction, targetActorId, targetBodyId, credit.get().teamId())
            ));
        }
        return players.isEmpty()
                ? Optional.empty()
                : Optional.of(new ActorDamageState.DestroyAttribution(sourceActorId, players));
    }

    /**
     * A direct attacker player with a team becomes the only credit; otherwise the source actor's
     * mounted players are credited. A known source actor with no creditable players still yields
     * an attribution with an empty player list, and only when both are absent is the result empty.
     */
    private Optional<ActorDamageState.DestroyAttribution> bodyDestroyAttribution(
            MatchTransaction<M> transaction,
            BodyDestroyFact fact,
            ActorId targetActorId,
            UUID targetBodyId
    ) {
        var sourceActorId = fact.attackerBodyId()
                .flatMap(transaction.actors()::actorIdByBodyId);
        var players = new ArrayList<ActorDamageState.DestroyPlayerCredit>();
        fact.attackerPlayerId()
                .flatMap(playerId -> hitCreditForPlayer(transaction, playerId))
                .ifPresent(credit -> players.add(new ActorDamageState.DestroyPlayerCredit(
                        credit.playerId(),
                        credit.teamId(),
                        classifyDamage(transaction, targetActorId, targetBodyId, credit.teamId())
                )));
        if (players.isEmpty() && sourceActorId.isPresent()) {
            destroyAttribution(transaction, sourceActorId.get(), targetActorId, targetBodyId)
                    .ifPresent(attribution -> players.addAll(attribution.players()));
        }
        if (players.isEmpty() && sourceActorId.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ActorDamageState.DestroyAttribution(sourceActorId, players));
    }

    /**
     * Returns the active bodies connected to bodyId within the actor. If the topology has no
     * snapshot, or its component comes back empty, the result falls back to just bodyId when it is
     * active and to an empty set otherwise. A deleted or unknown actor gives an empty set.
     */
    private LinkedHashSet<UUID> connectedActorBodyIds(
            MatchTransaction<M> transaction,
            Optional<ActorId> actorId,
            UUID bodyId
    ) {
        if (actorId.isEmpty()) {
            return new LinkedHashSet<>(Set.of(bodyId));
        }
        var actor = transaction.actors().actor(actorId.get()).orElse(null);
        if (actor == null || actor.isDeleted()) {
            return new LinkedHashSet<>();
        }
        var activeBodyIds = activeActorBodyIds(actor);
        return topologyState(transaction).actorConnectivity(actorId.get())
                .map(snapshot -> snapshot.componentContaining(bodyId, activeBodyIds))
                .filter(component -> !component.isEmpty())
                .orElseGet(() -> activeBodyIds.contains(bodyId)
                        ? new LinkedHashSet<>(Set.of(bodyId))
                        : new LinkedHashSet<>());
    }

    /**
     * A null snapshot gives an empty list.
     */
    private List<Set<UUID>> activeConnectivityComponents(
            TdmActorConnectivityState snapshot,
            Set<UUID> activeBodyIds
    ) {
        return snapshot == null ? List.of() : activeConnectivityComponents(snapshot.components(), activeBodyIds);
    }

    /**
     * Keeps only active bodies in each component and drops null, empty or fully inactive
     * components; the list and its sets are unmodifiable.
     */
    private List<Set<UUID>> activeConnectivityComponents(
            List<Set<UUID>> sourceComponents,
            Set<UUID> activeBodyIds
    ) {
        if (sourceComponents == null || sourceComponents.isEmpty() || activeBodyIds == null || activeBodyIds.isEmpty()) {
            return List.of();
        }
        var components = new ArrayList<Set<UUID>>();
        for (var component : sourceComponents) {
            if (component == null || component.isEmpty()) {
                continue;
            }
            var activeComponent = new LinkedHashSet<UUID>();
            for (var bodyId : component) {
                if (activeBodyIds.contains(bodyId)) {
                    activeComponent.add(bodyId);
                }
            }
            if (!activeComponent.isEmpty()) {
                components.add(Set.copyOf(activeComponent));
            }
        }
        return List.copyOf(components);
    }

    /**
     * Every lifecycle except DELETED counts as active, including bodies that are not loaded.
     */
    private LinkedHashSet<UUID> activeActorBodyIds(ActorState actor) {
        var bodyIds = new LinkedHashSet<UUID>();
        for (var body : actor.bodies()) {
            if (body.lifecycle() == BodyLifecycle.DELETED) {
                continue;
            }
            bodyIds.add(body.bodyId());
        }
        return bodyIds;
    }

    /**
     * False as soon as one component holds both endpoints, and also false if either endpoint
     * appears in no component. For example, [{a, c}, {b}] is true, while [{a, b}] or [{a}] is
     * false.
     */
    private boolean componentsContainSeparatedEndpoints(
            List<Set<UUID>> components,
            UUID bodyAId,
            UUID bodyBId
    ) {
        boolean containsA = false;
        boolean containsB = false;
        for (var component : components) {
            var inA = component.contains(bodyAId);
            var inB = component.contains(bodyBId);
            if (inA && inB) {
                return false;
            }
            containsA = containsA || inA;
            containsB = containsB || inB;
        }
        return containsA && containsB;
    }

    // Mass of all measured components except the largest one.
    private double fragmentationDamage(MatchTransaction<M> transaction, List<Set<UUID>> components) {
        int measuredComponents = 0;
        double total = 0.0;
        double largest = 0.0;
        for (var component : components) {
            var mass = componentMass(transaction, component);
            if (!Double.isFinite(mass) || mass <= 0.0) {
                continue;
            }
            measuredComponents += 1;
            total += mass;
            largest = Math.max(largest, mass);
        }
        // With fewer than two pieces that have mass, nothing is counted as broken off.
        if (measuredComponents < 2) {
            return 0.0;
        }
        return total - largest;
    }

    /**
     * Sums only present, finite, positive masses, so a component whose bodies all lack mass weighs
     * 0 and is skipped by the caller.
     */
    private double componentMass(MatchTransaction<M> transaction, Set<UUID> bodyIds) {
        double mass = 0.0;
        for (var bodyId : bodyIds) {
            var value = bodyMass.mass(transaction.core().levelId(), bodyId);
            if (value.isPresent() && Double.isFinite(value.getAsDouble()) && value.getAsDouble() > 0.0) {
                mass += value.getAsDouble();
            }
        }
        return mass;
    }

    /**
     * All or nothing: any non-deleted body that is not LOADED, or whose mass is missing,
     * non-finite or negative, empties the result, so a partly loaded actor never yields a partial
     * sum. Zero masses are accepted, and an actor with no non-deleted bodies is empty.
     */
    private OptionalDouble currentLoadedActorMass(MatchTransaction<M> transaction, ActorState actor) {
        double mass = 0.0;
        int measured = 0;
        for (var body : actor.bodies()) {
            if (body.lifecycle() == BodyLifecycle.DELETED) {
                continue;
            }
            if (body.lifecycle() != BodyLifecycle.LOADED) {
                return OptionalDouble.empty();
            }
            var value = bodyMass.mass(transaction.core().levelId(), body.bodyId());
            if (value.isEmpty() || !Double.isFinite(value.getAsDouble()) || value.getAsDouble() < 0.0) {
                return OptionalDouble.empty();
            }
            mass += value.getAsDouble();
            measured += 1;
        }
        return measured == 0 ? OptionalDouble.empty() : OptionalDouble.of(mass);
    }

    /**
     * Builds an undirected graph from the edges and returns its connected groups in order of first
     * appearance. For example, a→[b], c→[d] and b→[e] give {a, b, e} and {c, d}; an edge with no
     * children gives a single-body group, which yields no damage.
     */
    private List<Set<UUID>> splitComponents(List<SplitEdge> edges) {
        var adjacency = new LinkedHashMap<UUID, LinkedHashSet<UUID>>();
        for (var edge : edges) {
            adjacency.computeIfAbsent(edge.sourceBodyId(), ignored -> new LinkedHashSet<>());
            for (var childBodyId : edge.childBodyIds()) {
                adjacency.computeIfAbsent(childBodyId, ignored -> new LinkedHashSet<>());
                adjacency.get(edge.sourceBodyId()).add(childBodyId);
                adjacency.get(childBodyId).add(edge.sourceBodyId());
            }
        }
        var components = new ArrayList<Set<UUID>>();
        var visited = new LinkedHashSet<UUID>();
        for (var start : adjacency.keySet()) {
            // Bodies are marked visited when enqueued, so each body is added to the queue at most
            // once.
            if (!visited.add(start)) {
                continue;
            }
            var component = new LinkedHashSet<UUID>();
            var queue = new ArrayDeque<UUID>();
            queue.add(start);
            while (!queue.isEmpty()) {
                var current = queue.removeFirst();
                component.add(current);
                for (var next : adjacency.getOrDefault(current, new LinkedHashSet<>())) {
                    if (visited.add(next)) {
                        queue.add(next);
                    }
                }
            }
            components.add(component);
        }
        return components;
    }

    /**
     * Like fragmentationDamage but per body: masses 80, 15 and 5 give 20, and fewer than two
     * measured bodies give 0.
     */
    private double splitStructuralDamage(MatchTransaction<M> transaction, Set<UUID> bodyIds) {
        int measuredBodies = 0;
        double total = 0.0;
        double largest = 0.0;
        for (var bodyId : bodyIds) {
            var mass = bodyMass.mass(transaction.core().levelId(), bodyId);
            if (mass.isEmpty() || !Double.isFinite(mass.getAsDouble()) || mass.getAsDouble() <= 0.0) {
                continue;
            }
            measuredBodies += 1;
            total += mass.getAsDouble();
            largest = Math.max(largest, mass.getAsDouble());
        }
        if (measuredBodies < 2) {
            return 0.0;
        }
        return total - largest;
    }

    /**
     * Module lookups go through the transaction on each call instead of being cached, because the
     * modules belong to that transaction's mode state.
     */
    private static <M extends SharedBattleModeState> BodyTopologyStateModule topologyState(
            MatchTransaction<M> transaction
    ) {
        return transaction.mode().requireModule(BodyTopologyStateModule.class);
    }

    private static <M extends SharedBattleModeState> BodyDestroyStateModule bodyDestroyState(
            MatchTransaction<M> transaction
    ) {
        return transaction.mode().requireModule(BodyDestroyStateModule.class);
    }

    private static <M extends SharedBattleModeState> ActorDamageStateModule damageState(
            MatchTransaction<M> transaction
    ) {
        return transaction.mode().requireModule(ActorDamageStateModule.class);
    }

    /**
     * A null child list becomes empty, the list is copied, and null child ids are rejected.
     */
    public record SplitEdge(UUID sourceBodyId, List<UUID> childBodyIds) {
        public SplitEdge {
            Objects.requireNonNull(sourceBodyId, "sourceBodyId");
            childBodyIds = childBodyIds == null ? List.of() : List.copyOf(childBodyIds);
            childBodyIds.forEach(childBodyId -> Objects.requireNonNull(childBodyId, "childBodyId"));
        }
    }

    /**
     * Both fields are required, so every credit carries a team.
     */
    private record HitCredit(UUID playerId, TeamId teamId) {
        private HitCredit {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(teamId, "teamId");
        }
    }

    /**
     * Damage is not validated here; recordActorHit only builds one for positive damage.
     */
    public record ActorHitScoreRequest(
            UUID playerId,
            TeamId teamId,
            ActorId actorId,
            UUID bodyId,
            TdmDamageDisposition disposition,
            double damage
    ) {
        public ActorHitScoreRequest {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(teamId, "teamId");
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(disposition, "disposition");
        }
    }

    public record ActorHitProcessResult(
            ActionReport report,
            Optional<ActorHitScoreRequest> scoreRequest
    ) {
        public ActorHitProcessResult {
            Objects.requireNonNull(report, "report");
            // A null score request is normalized to empty, so callers can always test the
            // Optional.
            scoreRequest = scoreRequest == null ? Optional.empty() : scoreRequest;
        }

        public static ActorHitProcessResult noScore(ActionReport report) {
            return new ActorHitProcessResult(report, Optional.empty());
        }

        public static ActorHitProcessResult withScore(ActionReport report, ActorHitScoreRequest request) {
            return new ActorHitProcessResult(
                    report,
                    Optional.of(Objects.requireNonNull(request, "request"))
            );
        }
    }
}
