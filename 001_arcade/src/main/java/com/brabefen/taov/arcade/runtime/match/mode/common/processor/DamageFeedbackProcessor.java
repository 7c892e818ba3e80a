/*
 * Turns applied body hits into client damage notices. A hit records TAKEN feedback for the
 * connected players riding the struck body's connected group of bodies. It records DEALT feedback
 * for the attacking player and for the players riding the attacking body's group. Both kinds go
 * into the mode's damage feedback buffer at the current game tick. The buffer then releases the
 * entries that are due, and each one is sent to its recipient as a TDM damage notice UI event.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.fact.BodyHitSourceHint;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.BodyHitResult;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedback;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackBuffer;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackKind;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyTopologyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.DamageFeedbackStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmDamageNotice;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantRequest;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The mode state M must carry a damage feedback state module, which is fetched on every record and
 * flush. It must also carry a body topology state module whenever a hit body has an owning actor.
 */
public final class DamageFeedbackProcessor<M extends SharedBattleModeState> {
    private final BodyOccupantLookup bodyOccupants;

    public DamageFeedbackProcessor(BodyOccupantLookup bodyOccupants) {
        this.bodyOccupants = Objects.requireNonNull(bodyOccupants, "bodyOccupants");
    }

    public ActionReport recordBodyHitFeedback(MatchTransaction<M> transaction, BodyHitFact fact, BodyHitResult result) {
        // Misses, rejected hits and zero or negative damage record nothing, so a hit with 0.0
        // damage leaves the buffer untouched.
        if (result == null || !result.result().isApplied() || result.damage() <= 0.0D) {
            return ActionReport.ignored("body hit did not produce damage feedback");
        }
        boolean recorded = false;
        for (UUID playerId : connectedSegmentOccupants(transaction, result.actorId(), result.bodyId())) {
            // The non-short-circuit |= keeps recording for every remaining recipient after one
            // succeeds, and recorded ends true if any connected player got an entry.
            recorded |= recordFeedback(
                    transaction,
                    DamageFeedbackKind.TAKEN,
                    playerId,
                    result.bodyId(),
                    result.damage(),
                    fact.sourceHint()
            );
        }
        // A player who is both in the struck group and among the attackers gets one TAKEN and one
        // DEALT entry. DEALT entries never carry a source hint.
        for (UUID playerId : damageDealerFeedbackRecipients(transaction, fact)) {
            recorded |= recordFeedback(
                    transaction,
                    DamageFeedbackKind.DEALT,
                    playerId,
                    result.bodyId(),
                    result.damage(),
                    Optional.empty()
            );
        }
        // When nothing was recorded, the method returns without flushing, so entries already due
        // in the buffer wait for the next flushDue call.
        if (!recorded) {
            return ActionReport.ignored("no damage feedback recipients");
        }
        return flushDue(transaction);
    }

    public ActionReport flushDue(MatchTransaction<M> transaction) {
        int emitted = 0;
        // The current game tick selects the due entries and also stamps each notice envelope.
        // Three due entries, for example, give an applied report reading "flushed 3 damage
        // feedback event(s)".
        for (DamageFeedback feedback : feedbackBuffer(transaction).flushDue(transaction.context().gameTick())) {
            transaction.emit(new ClientUiEventDomainEvent(
                    feedback.recipientPlayerId(),
                    TdmUiEvents.DAMAGE_NOTICE.envelope(
                            transaction.context().gameTick(),
                            new TdmDamageNotice(
                                    feedback.kind(),
                                    feedback.targetBodyId(),
                                    feedback.damage(),
                                    feedback.hitCount(),
                                    feedback.windowTicks(),
                                    feedback.sourceHint()
                            )
                    )
            ));
            emitted++;
        }
        return emitted == 0
                ? ActionReport.ignored("no damage feedback")
                : ActionReport.applied("flushed " + emitted + " damage feedback event(s)");
    }

    private boolean recordFeedback(
            MatchTransaction<M> transaction,
            DamageFeedbackKind kind,
            UUID playerId,
            UUID bodyId,
            double damage,
            Optional<BodyHitSourceHint> sourceHint
    ) {
        PlayerState player = transaction.players().player(playerId).orElse(null);
        // Unknown players and players who are not connected are skipped and return false, so they
        // never create buffered entries.
        if (player == null || player.presence() != PlayerPresence.CONNECTED) {
            return false;
        }
        feedbackBuffer(transaction).record(kind, playerId, bodyId, damage, transaction.context().gameTick(), sourceHint);
        return true;
    }

    private LinkedHashSet<UUID> damageDealerFeedbackRecipients(MatchTransaction<M> transaction, BodyHitFact fact) {
        LinkedHashSet<UUID> recipients = new LinkedHashSet<>();
        // The attacking player is inserted first, then the occupants of the attacking body's
        // group; a player who is both appears once because the set drops repeats.
        fact.attackerPlayerId().ifPresent(recipients::add);
        // If the attacker body has no owning actor, actorIdByBodyId yields empty, and only that
        // body's own occupants are used.
        fact.attackerBodyId()
                .ifPresent(bodyId -> recipients.addAll(connectedSegmentOccupants(
                        transaction,
                        transaction.actors().actorIdByBodyId(bodyId),
                        bodyId
                )));
        return recipients;
    }

    private LinkedHashSet<UUID> connectedSegmentOccupants(
            MatchTransaction<M> transaction,
            Optional<ActorId> actorId,
            UUID bodyId
    ) {
        LinkedHashSet<UUID> recipients = new LinkedHashSet<>();
        // Occupants are asked for each body at this level and game tick and merged in body order.
        // A player seated on two bodies of the group is kept once.
        for (UUID connectedBodyId : connectedActorBodyIds(transaction, actorId, bodyId)) {
            recipients.addAll(bodyOccupants.occupants(new BodyOccupantRequest(
                    transaction.core().levelId(),
                    connectedBodyId,
                    transaction.context().gameTick()
            )).playerIds());
        }
        return recipients;
    }

    // Bodies of the actor that are connected to the given body; falls back to the body alone when still active.
    private LinkedHashSet<UUID> connectedActorBodyIds(
            MatchTransaction<M> transaction,
            Optional<ActorId> actorId,
            UUID bodyId
    ) {
        // A body with no owning actor is taken on its own, with no lifecycle check.
        if (actorId.isEmpty()) {
            return new LinkedHashSet<>(Set.of(bodyId));
        }
        ActorState actor = transaction.actors().actor(actorId.get()).orElse(null);
        // A missing or deleted actor yields no bodies, so a hit on it has no TAKEN recipients.
        if (actor == null || actor.isDeleted()) {
            return new LinkedHashSet<>();
        }
        LinkedHashSet<UUID> activeBodyIds = activeActorBodyIds(actor);
        // Deleted bodies are removed before the topology snapshot is asked for the component. With
        // no snapshot or an empty component, the body alone is used only if it is still active, so
        // a hit on a deleted body of a live actor gives an empty set.
        return topologyState(transaction).actorConnectivity(actorId.get())
                .map(snapshot -> snapshot.componentContaining(bodyId, activeBodyIds))
                .filter(component -> !component.isEmpty())
                .orElseGet(() -> activeBodyIds.contains(bodyId)
                        ? new LinkedHashSet<>(Set.of(bodyId))
                        : new LinkedHashSet<>());
    }

    private static LinkedHashSet<UUID> activeActorBodyIds(ActorState actor) {
        LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        for (BodyState body : actor.bodies()) {
            // Every lifecycle other than DELETED counts as active here.
            if (body.lifecycle() != BodyLifecycle.DELETED) {
                bodyIds.add(body.bodyId());
            }
        }
        return bodyIds;
    }

    private static <M extends SharedBattleModeState> DamageFeedbackBuffer feedbackBuffer(MatchTransaction<M> transaction) {
        return transaction.mode().requireModule(DamageFeedbackStateModule.class).buffer();
    }

    private static <M extends SharedBattleModeState> BodyTopologyStateModule topologyState(MatchTransaction<M> transaction) {
        return transaction.mode().requireModule(BodyTopologyStateModule.class);
    }
}
