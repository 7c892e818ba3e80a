/*
 * Feeds body split, body lifecycle and constraint-removal facts into actor tracking and structural
 * damage. Facts naming bodies that the transaction does not yet know are queued in
 * BodyTopologyStateModule and retried by drainPendingBodyFacts. That method drains splits first,
 * because attaching split children can make lifecycle facts about those bodies applicable, then
 * drains lifecycles, then expires stale entries. Connectivity snapshots are built with
 * BodyConnectivityLookup over each actor's non-deleted bodies and stored in the state module.
 * Constraint damage refreshes one actor's snapshot before passing the same components to
 * ActorDamageProcessor. preferredResult merges the reports from each step into a single outcome.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.fact.ArcadeConstraintDamageCause;
import com.brabefen.taov.arcade.runtime.fact.ArcadeConstraintKind;
import com.brabefen.taov.arcade.runtime.fact.BodyConstraintDamageFact;
import com.brabefen.taov.arcade.runtime.fact.BodySplitFact;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.ActorTrackingAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyTopologyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingBodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class BodyTopologyProcessor<M extends SharedBattleModeState> {
    /**
     * Age limit for queued facts, passed with the current tick to the state module's expiry calls.
     */
    private static final long PENDING_BODY_FACT_TTL_TICKS = 100L;

    private final ActorTrackingAbility<M> actors;
    private final BodyConnectivityLookup bodyConnectivity;
    private final ActorDamageProcessor<M> actorDamageProcessor;

    public BodyTopologyProcessor(
            ActorTrackingAbility<M> actors,
            BodyConnectivityLookup bodyConnectivity,
            ActorDamageProcessor<M> actorDamageProcessor
    ) {
        this.actors = Objects.requireNonNull(actors, "actors");
        this.bodyConnectivity = Objects.requireNonNull(bodyConnectivity, "bodyConnectivity");
        this.actorDamageProcessor = Objects.requireNonNull(actorDamageProcessor, "actorDamageProcessor");
    }

    /**
     * A split is always queued, even when its source body is already known; children are attached
     * only when drainPendingBodySplits runs.
     */
    public ActionReport queueBodySplit(MatchTransaction<M> transaction, BodySplitFact bodySplit) {
        topologyState(transaction).pendingBodySplit(bodySplit.sourceBodyId(), bodySplit.newBodyIds(), transaction.context().gameTick());
        return ActionReport.applied("queued body split");
    }

    /**
     * An unknown body is queued with the current tick, and an absent pose is stored as null; a
     * known body goes straight to actor tracking.
     */
    public ActionReport handleBodyLifecycleFact(
            MatchTransaction<M> transaction,
            UUID bodyId,
            BodyLifecycle lifecycle,
            Optional<WorldPose> lastKnownPose
    ) {
        if (transaction.actors().body(bodyId).isEmpty()) {
            topologyState(transaction).pendingBodyLifecycle(bodyId, lifecycle, lastKnownPose.orElse(null), transaction.context().gameTick());
            return ActionReport.applied("queued body lifecycle");
        }
        return actors.handleBodyLifecycle(transaction, bodyId, lifecycle, lastKnownPose.orElse(null));
    }

    public ActionReport drainPendingBodyFacts(MatchTransaction<M> transaction) {
        ActionReport splits = drainPendingBodySplits(transaction);
        // A rejected or failed split drain skips the lifecycle drain, and its report is reused so
        // that the failure is what gets reported.
        ActionReport lifecycles = splits.isRejected() || splits.isFailed()
                ? splits
                : drainPendingBodyLifecycles(transaction);
        // Expiry runs only after the drains, so a fact that became applicable this tick is
        // applied rather than dropped. It also runs after a rejected or failed drain, so a fact
        // that keeps being rejected still expires.
        int expiredSplits = topologyState(transaction).expirePendingBodySplits(
                transaction.context().gameTick(),
                PENDING_BODY_FACT_TTL_TICKS
        );
        int expiredLifecycles = topologyState(transaction).expirePendingBodyLifecycles(
                transaction.context().gameTick(),
                PENDING_BODY_FACT_TTL_TICKS
        );
        // Expiry is always reported as ignored, so it never outranks a drain report in
        // preferredResult.
        ActionReport expired = expiredSplits + expiredLifecycles == 0
                ? ActionReport.ignored("no pending body facts expired")
                : ActionReport.ignored("expired " + expiredSplits + " pending split source(s) and "
                + expiredLifecycles + " pending lifecycle fact(s)");
        // Lifecycles comes first, so when both drains applied work the lifecycle report is
        // returned.
        return preferredResult(lifecycles, splits, expired);
    }

    /**
     * Each actor's snapshot is rebuilt or cleared. Example: of three actors, one deleted, one
     * whose lookup returns no components and one with two components, two snapshots are cleared,
     * one is stored, and the report says one was refreshed.
     */
    public ActionReport refreshActorConnectivitySnapshots(MatchTransaction<M> transaction) {
        int refreshed = 0;
        for (ActorState actor : transaction.actors().actors()) {
            ActorId actorId = actor.actorId();
            LinkedHashSet<UUID> activeBodyIds = activeActorBodyIds(actor);
            if (actor.isDeleted() || activeBodyIds.isEmpty()) {
                topologyState(transaction).clearActorConnectivity(actorId);
                continue;
            }
            List<Set<UUID>> components = bodyConnectivity.connectedComponents(transaction.core().levelId(), activeBodyIds);
            if (components == null || components.isEmpty()) {
                topologyState(transaction).clearActorConnectivity(actorId);
                continue;
            }
            topologyState(transaction).actorConnectivity(actorId, components, transaction.context().gameTick());
            refreshed++;
        }
        return refreshed == 0
                ? ActionReport.ignored("no actor connectivity to refresh")
                : ActionReport.applied("refreshed " + refreshed + " actor connectivity snapshot(s)");
    }

    /**
     * Filters run in order: the match must be running, the cause must be BACKEND_REMOVED, the kind
     * must not be NO_CONTACT, and both endpoints must belong to the same live actor as active
     * bodies. Constraints between different actors, or touching unknown bodies, are therefore
     * ignored.
     */
    public ActionReport handleConstraintDamage(MatchTransaction<M> transaction, BodyConstraintDamageFact fact) {
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }
        if (fact.cause() != ArcadeConstraintDamageCause.BACKEND_REMOVED) {
            return ActionReport.ignored("constraint change is not damage");
        }
        if (fact.kind() == ArcadeConstraintKind.NO_CONTACT) {
            return ActionReport.ignored("no-contact constraint is not structural damage");
        }
        Optional<ActorId> actorA = transaction.actors().actorIdByBodyId(fact.bodyAId());
        Optional<ActorId> actorB = transaction.actors().actorIdByBodyId(fact.bodyBId());
        if (actorA.isEmpty() || actorB.isEmpty() || !actorA.get().equals(actorB.get())) {
            return ActionReport.ignored("constraint endpoints are outside the same match actor");
        }
        ActorId actorId = actorA.get();
        ActorState actor = transaction.actors().actor(actorId).orElse(null);
        if (actor == null || actor.isDeleted()) {
            return ActionReport.ignored("constraint actor is unavailable");
        }
        LinkedHashSet<UUID> activeBodyIds = activeActorBodyIds(actor);
        if (!activeBodyIds.contains(fact.bodyAId()) || !activeBodyIds.contains(fact.bodyBId())) {
            return ActionReport.ignored("constraint endpoints are not active actor bodies");
        }
        // Components are queried after the constraint removal, so the damage processor sees the
        // actor's connectivity as it now stands.
        List<Set<UUID>> components = bodyConnectivity.connectedComponents(transaction.core().levelId(), activeBodyIds);
        if (components == null || components.isEmpty()) {
            // With no components, the stale snapshot is cleared and a warning logged rather than
            // recording damage against unknown connectivity.
            topologyState(transaction).clearActorConnectivity(actorId);
            TaovArcade.LOGGER.warn(
                    "Constraint damage topology query returned no components for actor {} endpoints {} -> {}",
                    actorId.value(),
                    fact.bodyAId(),
                    fact.bodyBId()
            );
            return ActionReport.ignored("current actor connectivity is unavailable");
        }
        topologyState(transaction).actorConnectivity(actorId, components, transaction.context().gameTick());
        return actorDamageProcessor.recordConstraintStructuralDamage(transaction, actorId, fact, components);
    }

    /**
     * Runs passes until one attaches nothing. A source whose body is not yet tracked is skipped
     * and stays queued. For example, if A splits into B and B into C, and B's entry is visited
     * first, it is skipped; A then attaches B, and the next pass handles B.
     */
    private ActionReport drainPendingBodySplits(MatchTransaction<M> transaction) {
        Map<UUID, List<UUID>> pending = topologyState(transaction).pendingBodySplitsBySource();
        if (pending.isEmpty()) {
            return ActionReport.ignored("no pending body splits");
        }
        LinkedHashSet<UUID> processedSources = new LinkedHashSet<>();
        LinkedHashMap<ActorId, List<ActorDamageProcessor.SplitEdge>> appliedEdgesByActor = new LinkedHashMap<>();
        int addedBodies = 0;
        boolean progressed;
        do {
            progressed = false;
            for (Map.Entry<UUID, List<UUID>> entry : pending.entrySet()) {
                UUID sourceBodyId = entry.getKey();
                // Each source is handled at most once per call, which, together with progressed
                // being set only on an attachment, bounds the loop.
                if (processedSources.contains(sourceBodyId)) {
                    continue;
                }
                Optional<ActorId> sourceActorId = transaction.actors().actorIdByBodyId(sourceBodyId);
                if (sourceActorId.isEmpty()) {
                    continue;
                }
                ActorId actorId = sourceActorId.get();
                boolean attachedChild = false;
                for (UUID newBodyId : entry.getValue()) {
                    Optional<ActorId> existingActorId = transaction.actors().actorIdByBodyId(newBodyId);
                    // A child owned by another actor rejects the whole drain at once; this return
                    // skips the structural damage step for splits attached earlier in the call.
                    if (existingActorId.isPresent() && !existingActorId.get().equals(actorId)) {
                        return ActionReport.rejected("split body belongs to another actor " + newBodyId);
                    }
                    // Children already owned by this actor are left alone, so replaying a split
                    // adds nothing.
                    if (existingActorId.isEmpty()) {
                        ActionReport result = actors.handleBodySplit(transaction, sourceBodyId, newBodyId);
                        if (result.isRejected() || result.isFailed()) {
                            return result;
                        }
                        if (!result.isIgnored()) {
                            addedBodies++;
                            progressed = true;
                            attachedChild = true;
                        }
                    }
                }
                if (attachedChild) {
                    appliedEdgesByActor
                            .computeIfAbsent(actorId, ignored -> new ArrayList<>())
                            .add(new ActorDamageProcessor.SplitEdge(sourceBodyId, entry.getValue()));
                }
                processedSources.add(sourceBodyId);
                // A source is dequeued once visited with a known actor, whether or not any child
                // was attached.
                topologyState(transaction).removePendingBodySplitSource(sourceBodyId);
            }
        } while (progressed);
        ActionReport structural = actorDamageProcessor.recordSplitStructuralDamage(transaction, appliedEdgesByActor);
        ActionReport added = addedBodies == 0
                ? ActionReport.ignored("no pending split bodies attached")
                : ActionReport.applied("attached " + addedBodies + " pending split body(s)");
        return preferredResult(structural, added);
    }

    /**
     * Entries whose body is still unknown stay queued for a later drain. The first rejected or
     * failed entry stops the drain and stays queued with the remaining entries. Handled entries
     * are dequeued even when ignored, but only non-ignored ones count as applied.
     */
    private ActionReport drainPendingBodyLifecycles(MatchTransaction<M> transaction) {
        List<PendingBodyLifecycle> pending = topologyState(transaction).pendingBodyLifecycles();
        if (pending.isEmpty()) {
            return ActionReport.ignored("no pending body lifecycles");
        }
        int applied = 0;
        for (PendingBodyLifecycle lifecycle : pending) {
            if (transaction.actors().body(lifecycle.bodyId()).isEmpty()) {
                continue;
            }
            ActionReport result = actors.handleBodyLifecycle(
                    transaction,
                    lifecycle.bodyId(),
                    lifecycle.lifecycle(),
                    lifecycle.lastKnownPose().orElse(null)
            );
            if (result.isRejected() || result.isFailed()) {
                return result;
            }
            topologyState(transaction).removePendingBodyLifecycle(lifecycle.bodyId());
            if (!result.isIgnored()) {
                applied++;
            }
        }
        return applied == 0
                ? ActionReport.ignored("no pending body lifecycles applied")
                : ActionReport.applied("applied " + applied + " pending body lifecycle(s)");
    }

    /**
     * Keeps the iteration order of actor.bodies(), so connectivity queries receive body ids in a
     * stable order.
     */
    private LinkedHashSet<UUID> activeActorBodyIds(ActorState actor) {
        LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        for (BodyState body : actor.bodies()) {
            if (body.lifecycle() != BodyLifecycle.DELETED) {
                bodyIds.add(body.bodyId());
            }
        }
        return bodyIds;
    }

    private static <M extends SharedBattleModeState> BodyTopologyStateModule topologyState(
            MatchTransaction<M> transaction
    ) {
        return transaction.mode().requireModule(BodyTopologyStateModule.class);
    }

    /**
     * Example: (applied, rejected) yields the rejected report, (ignored, applied) yields the
     * applied one, and all ignored yields the first. Null entries are skipped.
     */
    private static ActionReport preferredResult(ActionReport... results) {
        if (results == null || results.length == 0) {
            return ActionReport.ignored("no result");
        }
        for (ActionReport result : results) {
            if (result != null && (result.isRejected() || result.isFailed())) {
                return result;
            }
        }
        for (ActionReport result : results) {
            if (result != null && !result.isIgnored()) {
                return result;
            }
        }
        for (ActionReport result : results) {
            if (result != null) {
                return result;
            }
        }
        return ActionReport.ignored("no result");
    }
}
