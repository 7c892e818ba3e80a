/*
 * Turns hit, kill, redeploy, objective and destroy events into score changes on the mode's
 * ScoringStateModule, and sends award or destroy notices to players as client UI events. Each
 * public method takes the current MatchTransaction, changes score state through a module it looks
 * up from the mode, and then emits feedback only to connected players. settleDestroyedActors walks
 * the ActorDamageStateModule and settles each destroyed actor once: it counts destroys, splits a
 * score pool across damage credits by weighted share, broadcasts a destroy notice and marks the
 * actor settled. Outcomes are returned as ActionReport values.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorDamageStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ScoringStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.ActorDamageState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmActorDestroyNotice;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmAwardNotice;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmAwardNoticeKind;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmDamageDisposition;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Mutates score state and emits score/award feedback owned by one mode state family. */
public final class ScoringProcessor<M extends SharedBattleModeState> {
    /**
     * The score module works out the delta from the hit's disposition and damage. The award notice
     * names the hit actor and body, and its kind comes from the disposition.
     */
    public ActionReport scoreActorHit(MatchTransaction<M> transaction, ActorDamageProcessor.ActorHitScoreRequest request) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(request, "request");
        double scoreDelta = scoringState(transaction).applyHitScore(
                request.playerId(),
                request.teamId(),
                request.disposition(),
                request.damage()
        );
        // A delta of exactly zero counts as no change, so the report is ignored and no notice is
        // sent.
        if (scoreDelta == 0.0) {
            return ActionReport.ignored("actor hit did not change score");
        }
        emitAwardFeedback(transaction, request.playerId(), new TdmAwardNotice(
                hitAwardKind(request.disposition()),
                scoreDelta,
                Optional.of(request.actorId()),
                Optional.of(request.bodyId()),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        ));
        return ActionReport.applied("actor hit score applied");
    }

    /**
     * The kill is recorded at the current tick before any team checks, so kills that earn no score
     * are still recorded.
     */
    public ActionReport recordPlayerKill(MatchTransaction<M> transaction, PlayerKillResult result) {
        Objects.requireNonNull(transaction, "transaction");
        if (result == null || !result.result().isApplied()) {
            return ActionReport.ignored("player kill was not applied");
        }
        scoringState(transaction).recordKill(result, transaction.context().gameTick());
        // A kill with no killer, an unknown team on either side, or a killer on the victim's own
        // team gets no award notice.
        if (result.killerPlayerId().isEmpty()
                || result.killerTeamId().isEmpty()
                || result.victimTeamId().isEmpty()
                || result.killerTeamId().get().equals(result.victimTeamId().get())) {
            return ActionReport.applied("player kill recorded without score");
        }
        boolean emitted = emitAwardFeedback(transaction, result.killerPlayerId().orElseThrow(), new TdmAwardNotice(
                TdmAwardNoticeKind.KILL_SCORE,
                scoringState(transaction).playerKillScore(),
                Optional.empty(),
                Optional.empty(),
                Optional.of(result.victimPlayerId()),
                Optional.empty(),
                Optional.empty()
        ));
        // The score is applied in both cases; the text only reports whether a connected killer
        // received the notice.
        return emitted
                ? ActionReport.applied("player kill score and feedback applied")
                : ActionReport.applied("player kill score applied");
    }

    /**
     * The player's team is penalized by the configured redeploy penalty, and the notice names the
     * player as its subject.
     */
    public ActionReport applyRedeployPenalty(
            MatchTransaction<M> transaction,
            PlayerLifecycleProcessor.RedeployPenaltyRequest request
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(request, "request");
        ScoringStateModule scoring = scoringState(transaction);
        scoring.penalizeTeam(request.teamId(), scoring.redeployPenaltyScore());
        // The notice carries the negated penalty, so a penalty of 5 is shown as -5.
        emitAwardFeedback(transaction, request.playerId(), new TdmAwardNotice(
                TdmAwardNoticeKind.REDEPLOY_PENALTY,
                -scoring.redeployPenaltyScore(),
                Optional.empty(),
                Optional.empty(),
                Optional.of(request.playerId()),
                Optional.empty(),
                Optional.empty()
        ));
        return ActionReport.applied("redeploy penalty applied");
    }

    public ActionReport awardPersonalObjectiveScore(
            MatchTransaction<M> transaction,
            UUID playerId,
            double scoreDelta,
            TdmAwardNoticeKind kind
    ) {
        Objects.requireNonNull(transaction, "transaction");
        // Only finite, strictly positive deltas are accepted; null player, NaN, infinity, zero and
        // negatives are all ignored.
        if (playerId == null || !Double.isFinite(scoreDelta) || scoreDelta <= 0.0) {
            return ActionReport.ignored("objective score request is empty");
        }
        scoringState(transaction).awardPersonalScore(playerId, scoreDelta);
        emitAwardFeedback(transaction, playerId, new TdmAwardNotice(
                personalObjectiveKind(kind),
                scoreDelta,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        ));
        return ActionReport.applied("personal objective score applied");
    }

    public DestroySettlementResult settleDestroyedActors(MatchTransaction<M> transaction) {
        Objects.requireNonNull(transaction, "transaction");
        ArrayList<ActorId> settledActorIds = new ArrayList<>();
        for (Map.Entry<ActorId, ActorDamageState> entry : damageState(transaction).actorDamageById().entrySet()) {
            ActorId actorId = entry.getKey();
            ActorDamageState damage = entry.getValue();
            // Skipping actors that are alive or already settled means repeated calls settle each
            // destroyed actor only once.
            if (!damage.destroyed() || damage.destroySettled()) {
                continue;
            }
            // Counting, scoring and the notice all run before markDestroySettled records the tick.
            recordDestroyCount(transaction, damage);
            distributeDestroyScore(transaction, damage);
            emitDestroyNotice(transaction, damage);
            damage.markDestroySettled(transaction.context().gameTick());
            settledActorIds.add(actorId);
        }
        // An empty pass returns an ignored report with an empty id list.
        if (settledActorIds.isEmpty()) {
            return new DestroySettlementResult(ActionReport.ignored("no destroyed actors settled"), List.of());
        }
        return new DestroySettlementResult(
                ActionReport.applied("settled " + settledActorIds.size() + " destroyed actor(s)"),
                settledActorIds
        );
    }

    /**
     * Each credit's share is its damage times its disposition weight, divided by the weighted
     * total. For example, a credited total of 100 and a credit of 60 damage at weight 1 give a
     * ratio of 0.6, so a pool of 50 awards 30.
     */
    private void distributeDestroyScore(MatchTransaction<M> transaction, ActorDamageState damage) {
        ScoringStateModule scoring = scoringState(transaction);
        double credited = damage.weightedDestroyCreditDamage(scoring.mixedDestroyCreditMultiplier());
        // Returning here keeps the ratio division below from running with a zero or negative
        // divisor.
        if (credited <= 0.0) {
            return;
        }
        double pool = damage.destroyScorePool(
                scoring.destroyScoreMultiplier(),
                scoring.mixedDestroyCreditMultiplier()
        );
        // A pool that is NaN, infinite or not positive awards nothing.
        if (!Double.isFinite(pool) || pool <= 0.0) {
            return;
        }
        for (ActorDamageState.DamageCredit credit : damage.damageCredits()) {
            double weight = ActorDamageState.destroyCreditWeight(
                    credit.disposition(),
                    scoring.mixedDestroyCreditMultiplier()
            );
            // Credits with zero weight or no damage get neither score nor a notice.
            if (weight <= 0.0 || credit.damage() <= 0.0) {
                continue;
            }
            double contribution = credit.damage() * weight;
            double contributionRatio = contribution / credited;
            double score = pool * contributionRatio;
            scoring.awardScore(credit.playerId(), credit.teamId(), score);
            emitAwardFeedback(transaction, credit.playerId(), new TdmAwardNotice(
                    TdmAwardNoticeKind.DESTROY_CREDIT,
                    score,
                    Optional.of(damage.actorId()),
                    Optional.empty(),
                    Optional.empty(),
                    Optional.of(contributionRatio),
                    Optional.of(credit.damage())
            ));
        }
    }

    /**
     * Each attributed player gets +1 for a hostile destroy, 0 for neutral or mixed, and -1 for
     * friendly. Without an attribution, no counts change.
     */
    private void recordDestroyCount(MatchTransaction<M> transaction, ActorDamageState damage) {
        ScoringStateModule scoring = scoringState(transaction);
        damage.destroyAttribution().ifPresent(attribution -> attribution.players().forEach(credit -> {
            int delta = switch (credit.disposition()) {
                case HOSTILE -> 1;
                case NEUTRAL, MIXED -> 0;
                case FRIENDLY -> -1;
            };
            scoring.recordDestroy(credit.playerId(), delta);
        }));
    }

    /**
     * If the destroyed actor is no longer found, no notice goes out. The notice names up to two
     * source actors, highest damage first; sources that can no longer be found are dropped, so
     * fewer than two can appear. It goes to every connected player.
     */
    private void emitDestroyNotice(MatchTransaction<M> transaction, ActorDamageState damage) {
        ActorState destroyed = transaction.actors().actor(damage.actorId()).orElse(null);
        if (destroyed == null) {
            return;
        }
        TdmActorDestroyNotice notice = new TdmActorDestroyNotice(
                mention(transaction, destroyed),
                damage.damageBySourceActor().entrySet().stream()
                        .sorted(Map.Entry.<ActorId, Double>comparingByValue().reversed())
                        .limit(2L)
                        .map(entry -> transaction.actors().actor(entry.getKey()).map(actor -> mention(transaction, actor)))
                        .flatMap(Optional::stream)
                        .toList()
        );
        for (PlayerState player : transaction.players().players()) {
            if (player.presence() == PlayerPresence.CONNECTED) {
                transaction.emit(new ClientUiEventDomainEvent(player.playerId(), TdmUiEvents.ACTOR_DESTROYED.envelope(
                        transaction.context().gameTick(),
                        notice
                )));
            }
        }
    }

    /**
     * Candidates are the players mounted on any of the actor's bodies, with duplicates removed. If
     * there are none, it falls back to actor.recentMountedPlayerIds called with the tick and 100.
     */
    private static <M extends SharedBattleModeState> TdmActorDestroyNotice.ActorMention mention(
            MatchTransaction<M> transaction,
            ActorState actor
    ) {
        long tick = transaction.context().gameTick();
        LinkedHashSet<UUID> candidates = new LinkedHashSet<>();
        actor.bodies().forEach(body -> candidates.addAll(body.mountSnapshot().mountedPlayers()));
        if (candidates.isEmpty()) {
            candidates.addAll(actor.recentMountedPlayerIds(tick, 100L));
        }
        // Pick one candidate, stable for a given actor and tick.
        UUID representative = candidates.stream()
                .sorted()
                .skip(Math.floorMod(actor.actorId().value().hashCode() ^ Long.hashCode(tick), Math.max(1, candidates.size())))
                .findFirst()
                .orElse(null);
        // The team comes from the representative's player state and is empty if there is no
        // representative, the player is unknown or the player has no team.
        return new TdmActorDestroyNotice.ActorMention(
                actor.blueprintDisplayName(),
                Optional.ofNullable(representative),
                representative == null
                        ? Optional.empty()
                        : transaction.players().player(representative).flatMap(PlayerState::teamId)
        );
    }

    /**
     * Returns false for unknown or non-connected recipients. Only recordPlayerKill uses the return
     * value.
     */
    private boolean emitAwardFeedback(MatchTransaction<M> transaction, UUID recipientPlayerId, TdmAwardNotice notice) {
        PlayerState player = transaction.players().player(recipientPlayerId).orElse(null);
        if (player == null || player.presence() != PlayerPresence.CONNECTED) {
            return false;
        }
        transaction.emit(new ClientUiEventDomainEvent(recipientPlayerId, TdmUiEvents.AWARD_NOTICE.envelope(
                transaction.context().gameTick(),
                notice
        )));
        return true;
    }

    /**
     * Neutral hits are reported as objective score, not hit score.
     */
    private static TdmAwardNoticeKind hitAwardKind(TdmDamageDisposition disposition) {
        return switch (disposition) {
            case HOSTILE -> TdmAwardNoticeKind.HIT_SCORE;
            case NEUTRAL -> TdmAwardNoticeKind.OBJECTIVE_SCORE;
            case FRIENDLY -> TdmAwardNoticeKind.FRIENDLY_FIRE_PENALTY;
            case MIXED -> TdmAwardNoticeKind.MIXED_HIT_SCORE;
        };
    }

    /**
     * Only CONQUER_SCORE and DEFENSE_SCORE pass through unchanged; any other kind, including null,
     * becomes OBJECTIVE_SCORE.
     */
    private static TdmAwardNoticeKind personalObjectiveKind(TdmAwardNoticeKind kind) {
        return switch (kind == null ? TdmAwardNoticeKind.OBJECTIVE_SCORE : kind) {
            case CONQUER_SCORE -> TdmAwardNoticeKind.CONQUER_SCORE;
            case DEFENSE_SCORE -> TdmAwardNoticeKind.DEFENSE_SCORE;
            default -> TdmAwardNoticeKind.OBJECTIVE_SCORE;
        };
    }

    private static <M extends SharedBattleModeState> ScoringStateModule scoringState(MatchTransaction<M> transaction) {
        return transaction.mode().requireModule(ScoringStateModule.class);
    }

    private static <M extends SharedBattleModeState> ActorDamageStateModule damageState(MatchTransaction<M> transaction) {
        return transaction.mode().requireModule(ActorDamageStateModule.class);
    }

    public record DestroySettlementResult(ActionReport report, List<ActorId> settledActorIds) {
        public DestroySettlementResult {
            Objects.requireNonNull(report, "report");
            // A null list becomes empty, and the stored list is an unmodifiable copy.
            settledActorIds = settledActorIds == null ? List.of() : List.copyOf(settledActorIds);
            settledActorIds.forEach(actorId -> Objects.requireNonNull(actorId, "actorId"));
        }
    }
}
