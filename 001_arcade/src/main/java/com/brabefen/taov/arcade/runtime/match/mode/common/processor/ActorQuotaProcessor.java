/*
 * Enforces per-team caps on how many actors of a quota type may be deployed. prepareDeployment
 * reads the type from the actor's quota tag parameters and counts actors already holding slots
 * plus open deployment claims. It then claims a free slot, reserves the eviction of the oldest
 * idle actor of that type to make room, or rejects the deployment. completeDeployment registers or
 * releases the claim afterwards, and expireClaims retires claims by tick. All quota state lives in
 * the mode's ActorQuotaStateModule, which each call fetches from the transaction, so the processor
 * itself holds only the claim timeout.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorQuotaType;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorQuotaStateModule;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ActorQuotaProcessor<M extends SharedBattleModeState> {
    /**
     * Offset added to the current game tick to form a claim's deadline; it is never negative after
     * construction.
     */
    private final long claimTimeoutTicks;

    public ActorQuotaProcessor(long claimTimeoutTicks) {
        // Negative timeouts clamp to zero, so -5 becomes 0 and a claim's deadline equals the tick
        // it was made on.
        this.claimTimeoutTicks = Math.max(0L, claimTimeoutTicks);
    }

    /**
     * Returns empty when the quota tag is absent, but throws when the tag is present without a
     * primitive type parameter, so a misconfigured tag fails instead of quietly disabling the
     * quota.
     */
    public Optional<ActorQuotaType> quotaType(Set<ArcadeTag> tags, Map<ArcadeTag, JsonObject> tagParams) {
        if (tags == null || !tags.contains(ArcadeMatchTags.ACTOR_QUOTA)) {
            return Optional.empty();
        }
        JsonObject params = tagParams == null ? null : tagParams.get(ArcadeMatchTags.ACTOR_QUOTA);
        if (params == null || !params.has("type") || !params.get("type").isJsonPrimitive()) {
            throw new IllegalArgumentException("actor quota tag requires type");
        }
        return Optional.of(ActorQuotaType.parse(params.get("type").getAsString()));
    }

    /**
     * Zero or negative limits throw, so a returned limit is always at least 1.
     */
    public int quotaLimit(JsonObject params) {
        if (params == null || !params.has("limit") || !params.get("limit").isJsonPrimitive()) {
            throw new IllegalArgumentException("actor quota tag requires limit");
        }
        int limit = params.get("limit").getAsInt();
        if (limit <= 0) {
            throw new IllegalArgumentException("actor quota limit must be positive");
        }
        return limit;
    }

    public DeploymentQuotaResult prepareDeployment(
            MatchTransaction<M> transaction,
            TeamId teamId,
            ActorId actorId,
            Set<ArcadeTag> actorTags,
            Map<ArcadeTag, JsonObject> actorTagParams
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(teamId, "teamId");
        Objects.requireNonNull(actorId, "actorId");
        // Untagged actors and types with no team limit pass without a claim, so a later
        // completeDeployment finds no claim and registers nothing.
        Optional<ActorQuotaType> type = quotaType(actorTags, actorTagParams);
        if (type.isEmpty()) {
            return DeploymentQuotaResult.allowed(ActionReport.ignored("actor has no quota"));
        }
        ActorQuotaStateModule state = quotaState(transaction);
        Optional<Integer> limit = state.limit(teamId, type.get());
        if (limit.isEmpty()) {
            return DeploymentQuotaResult.allowed(ActionReport.ignored("quota type is unlimited for team"));
        }
        // Example: limit 3 with two counted actors and one open claim gives occupied 3, which is
        // not below 3, so the code moves on to replacement.
        int occupied = occupiedCount(transaction, teamId, type.get());
        if (occupied < limit.get()) {
            // The claim is counted by later calls before the actor exists, so further deployments
            // for the same team see the slot as taken.
            state.claimDeployment(actorId, teamId, type.get(), transaction.context().gameTick() + claimTimeoutTicks);
            return DeploymentQuotaResult.allowed(ActionReport.applied("quota slot claimed"));
        }
        // The victim search is not filtered by team: any counted actor of this type with no
        // mounted players qualifies.
        Optional<ActorState> victim = replacementVictim(transaction, type.get());
        if (victim.isEmpty()) {
            return DeploymentQuotaResult.rejected(ActionReport.rejected("actor quota is full"));
        }
        ActorId victimId = victim.get().actorId();
        // Reserving the eviction drops the victim from countsForQuota at once, and the new claim
        // takes its slot; the victim id is returned in the result.
        state.reserveEviction(victimId, teamId, type.get(), transaction.context().gameTick());
        state.claimDeployment(actorId, teamId, type.get(), transaction.context().gameTick() + claimTimeoutTicks);
        return DeploymentQuotaResult.withVictim(ActionReport.applied("quota replacement reserved"), victimId);
    }

    /**
     * A failed deployment frees the claim. A successful one registers the actor under the claim's
     * type and keeps the claim, so the actor stays out of the actor loop in occupiedCount and is
     * counted once, through the claims loop.
     */
    public ActionReport completeDeployment(MatchTransaction<M> transaction, ActorId actorId, boolean deployed) {
        ActorQuotaStateModule state = quotaState(transaction);
        if (!deployed) {
            state.releaseClaim(actorId);
            return ActionReport.applied("quota claim released");
        }
        state.deploymentClaim(actorId).ifPresent(claim -> state.registerActor(actorId, claim.type()));
        return ActionReport.applied("quota claim retained");
    }

    public ActionReport releaseDeploymentClaim(MatchTransaction<M> transaction, ActorId actorId) {
        quotaState(transaction).releaseClaim(actorId);
        return ActionReport.applied("quota claim released");
    }

    public ActionReport releaseEviction(MatchTransaction<M> transaction, ActorId actorId) {
        quotaState(transaction).releaseEviction(actorId);
        return ActionReport.applied("quota eviction released");
    }

    /**
     * Passes the current tick to the state module and reports how many claims it expired; zero
     * yields an ignored report.
     */
    public ActionReport expireClaims(MatchTransaction<M> transaction) {
        int expired = quotaState(transaction).expireClaims(transaction.context().gameTick());
        return expired == 0
                ? ActionReport.ignored("no quota claims expired")
                : ActionReport.applied("expired " + expired + " quota claim(s)");
    }

    /**
     * An actor mounted by no team counts against every team, while one mounted only by other teams
     * does not; open claims are counted only for this team and type.
     */
    private int occupiedCount(MatchTransaction<M> transaction, TeamId teamId, ActorQuotaType type) {
        int count = 0;
        ActorQuotaStateModule quota = quotaState(transaction);
        for (ActorState actor : transaction.actors().actors()) {
            if (!countsForQuota(quota, actor, type)) {
                continue;
            }
            Set<TeamId> mountedTeams = transaction.state().actorOccupancy().mountedTeams(actor.actorId());
            boolean unoccupied = mountedTeams.isEmpty();
            if (mountedTeams.contains(teamId) || unoccupied) {
                count++;
            }
        }
        for (ActorQuotaStateModule.DeploymentClaim claim : quota.deploymentClaims().values()) {
            if (claim.teamId().equals(teamId) && claim.type().equals(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Among counted actors with no mounted players, picks the smallest createdTick, with ties
     * broken by actor id value, so the oldest idle actor is replaced first.
     */
    private Optional<ActorState> replacementVictim(MatchTransaction<M> transaction, ActorQuotaType type) {
        ActorQuotaStateModule quota = quotaState(transaction);
        return transaction.actors().actors().stream()
                .filter(actor -> countsForQuota(quota, actor, type))
                .filter(actor -> transaction.state().actorOccupancy().mountedPlayers(actor.actorId()).isEmpty())
                .min(Comparator.comparingLong(ActorState::createdTick)
                        .thenComparing(actor -> actor.actorId().value()));
    }

    /**
     * An actor counts only if it exists, is not deleted, is not reserved for eviction, has no open
     * claim, is registered under this exact type, and has at least one body that is not DELETED.
     */
    private boolean countsForQuota(ActorQuotaStateModule quota, ActorState actor, ActorQuotaType type) {
        if (actor == null || actor.isDeleted() || quota.hasEvictionReservation(actor.actorId())) {
            return false;
        }
        // Claimed actors are left to the claims loop in occupiedCount so that they are not counted
        // twice.
        if (quota.deploymentClaim(actor.actorId()).isPresent()) {
            return false;
        }
        if (quota.actorType(actor.actorId()).filter(type::equals).isEmpty()) {
            return false;
        }
        if (actor.bodies().isEmpty()) {
            return false;
        }
        for (BodyState body : actor.bodies()) {
            if (body.lifecycle() != BodyLifecycle.DELETED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The module is looked up again on every call, so the processor keeps no quota state of its
     * own.
     */
    private static <M extends SharedBattleModeState> ActorQuotaStateModule quotaState(
            MatchTransaction<M> transaction
    ) {
        return transaction.mode().requireModule(ActorQuotaStateModule.class);
    }

    /**
     * Normalises a null victim to empty; allowed and rejected build the same shape and differ only
     * in their report.
     */
    public record DeploymentQuotaResult(ActionReport report, Optional<ActorId> victimActorId) {
        public DeploymentQuotaResult {
            report = Objects.requireNonNull(report, "report");
            victimActorId = victimActorId == null ? Optional.empty() : victimActorId;
        }

        public static DeploymentQuotaResult allowed(ActionReport report) {
            return new DeploymentQuotaResult(report, Optional.empty());
        }

        public static DeploymentQuotaResult rejected(ActionReport report) {
            return new DeploymentQuotaResult(report, Optional.empty());
        }

        public static DeploymentQuotaResult withVictim(ActionReport report, ActorId victimActorId) {
            return new DeploymentQuotaResult(report, Optional.of(Objects.requireNonNull(victimActorId, "victimActorId")));
        }
    }
}
