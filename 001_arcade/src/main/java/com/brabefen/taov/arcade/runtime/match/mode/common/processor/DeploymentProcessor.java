/*
 * Checks and carries out requests to deploy a player's blueprint actor and mount it, or to mount
 * an existing actor, during a match. It also keeps the per-tick deployment bookkeeping. The
 * command form of deployAndMount resolves the player, team, role, blueprint and a static or
 * dynamic deploy area into a DeployAndMountRequest. The request form then works out orientation
 * and placement, claims quota, may clear a victim actor, and runs the deployment attempt. When the
 * mount step fails for a reason that looks temporary, a PendingDeployMount is stored in the
 * DeploymentStateModule, and retryPendingDeployMounts retries it on later ticks until it succeeds,
 * is dropped, or times out. refreshDynamicDeployAreas reads dynamic areas from loaded bodies and
 * ages out stale ones.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.arcade.DeployAreaLease;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementRequest;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementResult;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementService;
import com.brabefen.taov.arcade.runtime.arcade.DeployRotationTags;
import com.brabefen.taov.arcade.runtime.command.DeployAndMountCommand;
import com.brabefen.taov.arcade.runtime.command.MountCommand;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.ability.DeployAndMountAttempt;
import com.brabefen.taov.arcade.runtime.match.ability.DeployAndMountAttemptStatus;
import com.brabefen.taov.arcade.runtime.match.ability.DeployAndMountPlan;
import com.brabefen.taov.arcade.runtime.match.ability.DeploymentAbility;
import com.brabefen.taov.arcade.runtime.match.ability.MountByTagPlan;
import com.brabefen.taov.arcade.runtime.match.ability.MountPlan;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerRosterAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorTeamAccessRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.DeployCompatibilityRules;
import com.brabefen.taov.arcade.runtime.match.mode.common.DynamicDeployAreaTeamAccess;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorQuotaStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.DeploymentStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingDeployMount;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmTags;
import com.brabefen.taov.arcade.runtime.match.port.DynamicDeployAreaProvider;
import com.brabefen.taov.arcade.runtime.match.port.DynamicDeployAreaRequest;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.TeamState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;

public final class DeploymentProcessor<M extends SharedBattleModeState> {
    /**
     * Added to the current game tick to get a pending mount's expireTick; a pending created at
     * tick 100 expires at tick 120, and any retry at tick 120 or later gives up and marks the
     * player alive.
     */
    private static final long PENDING_DEPLOY_MOUNT_TTL_TICKS = 20;
    /**
     * Passed with the current game tick to the state's expiry step on every refresh of dynamic
     * deploy areas.
     */
    private static final long DYNAMIC_DEPLOY_AREA_TTL_TICKS = 60;
    private final PlayerRosterAbility<M> roster;
    private final DeploymentAbility<M> deployment;
    private final DeployPlacementService deployPlacement;
    private final DynamicDeployAreaProvider dynamicDeployAreas;
    /**
     * Optional and may be null; without it, prepareQuota reports quota as disabled, so no victim
     * actor is ever cleared.
     */
    private final CleanupAbility<M> cleanup;
    /**
     * Optional and may be null; the quota helpers below check it before each call.
     */
    private final ActorQuotaProcessor<M> actorQuota;
    /**
     * Never null after construction, because the main constructor replaces null with allowAll.
     */
    private final DeploymentAccessPolicy<M> accessPolicy;

    /**
     * Minimal form with no cleanup or quota collaborators and an allow-all access policy, so quota
     * and eviction steps are skipped for every deployment.
     */
    public DeploymentProcessor(
            PlayerRosterAbility<M> roster,
            DeploymentAbility<M> deployment,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas
    ) {
        this(roster, deployment, deployPlacement, dynamicDeployAreas, null, null,
                DeploymentAccessPolicy.allowAll());
    }

    /**
     * Adds cleanup and quota support but keeps the allow-all access policy.
     */
    public DeploymentProcessor(
            PlayerRosterAbility<M> roster,
            DeploymentAbility<M> deployment,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            CleanupAbility<M> cleanup,
            ActorQuotaProcessor<M> actorQuota
    ) {
        this(roster, deployment, deployPlacement, dynamicDeployAreas, cleanup, actorQuota,
                DeploymentAccessPolicy.allowAll());
    }

    /**
     * The first four collaborators are required and fail fast with their own name as the message;
     * cleanup and actorQuota may be null.
     */
    public DeploymentProcessor(
            PlayerRosterAbility<M> roster,
            DeploymentAbility<M> deployment,
            DeployPlacementService deployPlacement,
            DynamicDeployAreaProvider dynamicDeployAreas,
            CleanupAbility<M> cleanup,
            ActorQuotaProcessor<M> actorQuota,
            DeploymentAccessPolicy<M> accessPolicy
    ) {
        this.roster = Objects.requireNonNull(roster, "roster");
        this.deployment = Objects.requireNonNull(deployment, "deployment");
        this.deployPlacement = Objects.requireNonNull(deployPlacement, "deployPlacement");
        this.dynamicDeployAreas = Objects.requireNonNull(dynamicDeployAreas, "dynamicDeployAreas");
        this.cleanup = cleanup;
        this.actorQuota = actorQuota;
        this.accessPolicy = accessPolicy == null
                ? DeploymentAccessPolicy.allowAll()
                : accessPolicy;
    }

    /**
     * Asks the provider for leases only for LOADED bodies, keyed by level id and body id, skips
     * null or empty lease lists, and counts every lease it hands to the state. For example, 2
     * leases found and 1 area expired gives "refreshed 2 dynamic deploy area(s), expired 1".
     */
    public ActionReport refreshDynamicDeployAreas(MatchTransaction<M> transaction) {
        int refreshed = 0;
        String levelId = transaction.core().levelId();
        DeploymentStateModule state = deploymentState(transaction);
        for (ActorState actor : transaction.actors().actors()) {
            for (BodyState body : actor.bodies()) {
                if (body.lifecycle() != BodyLifecycle.LOADED) {
                    continue;
                }
                List<DeployAreaLease> leases = dynamicDeployAreas.activeDeployAreas(
                        new DynamicDeployAreaRequest(levelId, body.bodyId())
                );
                if (leases == null || leases.isEmpty()) {
                    continue;
                }
                for (DeployAreaLease lease : leases) {
                    state.dynamicDeployArea(new DynamicDeployAreaState(lease));
                    refreshed++;
                }
            }
        }
        // Expiry runs on every call, even when no lease was found, so areas stop being offered
        // once they are no longer refreshed.
        int expired = state.expireDynamicDeployAreas(
                transaction.context().gameTick(),
                DYNAMIC_DEPLOY_AREA_TTL_TICKS
        );
        // The report is ignored only when this call neither refreshed nor expired anything.
        if (refreshed == 0 && expired == 0) {
            return ActionReport.ignored("no dynamic deploy areas");
        }
        return ActionReport.applied("refreshed " + refreshed + " dynamic deploy area(s), expired " + expired);
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure with a no-actor result:
     * known player, not alive, no pending mount, team, role, known team, blueprint entry on that
     * team, then the deploy area. Only when all pass does it hand a full request to the request
     * overload.
     */
    public DeployAndMountProcessResult deployAndMount(
            MatchTransaction<M> transaction,
            DeployAndMountCommand command
    ) {
        PlayerState player = transaction.players().player(command.playerId()).orElse(null);
        if (player == null) {
            return DeployAndMountProcessResult.noActor(
                    ActionReport.rejected("unknown player " + command.playerId())
            );
        }
        if (player.lifeState() == PlayerLifeState.ALIVE) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected("player is already alive"));
        }
        // Blocks a new deploy while an earlier deployed actor for this player is still waiting for
        // its auto mount to be retried.
        if (deploymentState(transaction).pendingDeployMount(command.playerId()).isPresent()) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected("player has pending deploy mount"));
        }
        TeamId teamId = player.teamId().orElse(null);
        if (teamId == null) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected("player has no team"));
        }
        RoleId roleId = player.roleId().orElse(null);
        if (roleId == null) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected("player has no role"));
        }
        TeamState team = transaction.teams().team(teamId).orElse(null);
        if (team == null) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected("unknown team " + teamId.value()));
        }
        // The blueprint is looked up through the player's team, so an entry id that is valid for
        // another team is rejected here.
        BlueprintConfig blueprint = team.blueprintEntry(command.blueprintEntryId()).orElse(null);
        if (blueprint == null) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                    "blueprint is not available for team " + teamId.value()
            ));
        }
        // Static arena areas are looked up first, and the dynamic state only when no static area
        // matches. dynamicArea stays null for static areas, which selects the team-tag check below
        // and the identity orientation later.
        DynamicDeployAreaState dynamicArea = null;
        ArenaAreaState area = transaction.arena().area(command.deployAreaId()).orElse(null);
        if (area == null) {
            dynamicArea = deploymentState(transaction)
                    .dynamicDeployArea(command.deployAreaId())
                    .orElse(null);
            if (dynamicArea == null) {
                return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                        "unknown deploy area " + command.deployAreaId().value()
                ));
            }
            // Dynamic areas must pass both the team access rule and the access policy, and then be
            // projected into an ArenaAreaState; an empty projection means the area exists but
            // cannot be used right now.
            if (!DynamicDeployAreaTeamAccess.allows(transaction.state(), dynamicArea, teamId)) {
                return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                        "dynamic deploy area belongs to another team"
                ));
            }
            ActionReport access = accessPolicy.allowDynamicDeploy(transaction, teamId, dynamicArea);
            if (!access.isApplied()) {
                return DeployAndMountProcessResult.noActor(access);
            }
            area = DynamicDeployAreaProjection.areaState(dynamicArea).orElse(null);
            if (area == null) {
                return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                        "deploy area is not currently available " + command.deployAreaId().value()
                ));
            }
        }
        // Static areas must carry the team tag; dynamic areas were already checked for team access
        if (!area.hasTag(TdmTags.DEPLOY_AREA)
                || (dynamicArea == null && !area.hasTag(TdmTags.team(teamId)))) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                    "deploy area is not available for team " + teamId.value()
            ));
        }
        // Area tags and blueprint tags must be compatible, for example when an area only accepts
        // certain blueprint kinds.
        if (!DeployCompatibilityRules.allows(area.tags(), blueprint.tags())) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                    "blueprint is not allowed in deploy area " + area.areaId().value()
            ));
        }
        // The teleport target falls back to the deploy pose. An area with only a deploy pose uses
        // it for both, while an area with a teleport target but no deploy pose passes this check
        // and is rejected by the next one.
        WorldPose teleportTarget = area.teleportTarget().or(area::deployPose).orElse(null);
        if (teleportTarget == null) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected("deploy area has no teleport target"));
        }
        WorldPose preferredDeployPose = area.deployPose().orElse(null);
        if (preferredDeployPose == null) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected("deploy area has no deploy pose"));
        }
        // Optional.ofNullable turns the null dynamicArea of static areas into an empty Optional
        // for the request.
        return deployAndMount(
                transaction,
                new DeployAndMountRequest(
                        command.playerId(),
                        command.blueprintEntryId(),
                        blueprint.blueprintId(),
                        area,
                        Optional.ofNullable(dynamicArea),
                        preferredDeployPose,
                        teleportTarget,
                        blueprint.tags(),
                        blueprint.tagParams(),
                        teamId,
                        roleId
                )
        );
    }

    /**
     * Same player checks as deployAndMount, except that the role only has to be present. Then the
     * actor, team restriction, access policy, body, slot and occupancy are checked in turn, and
     * the mount itself is delegated to mountExisting. This method never marks the player alive
     * itself.
     */
    public ActionReport mount(
            MatchTransaction<M> transaction,
            MountCommand command
    ) {
        PlayerState player = transaction.players().player(command.playerId()).orElse(null);
        if (player == null) {
            return ActionReport.rejected("unknown player " + command.playerId());
        }
        if (player.lifeState() == PlayerLifeState.ALIVE) {
            return ActionReport.rejected("player is already alive");
        }
        if (deploymentState(transaction).pendingDeployMount(command.playerId()).isPresent()) {
            return ActionReport.rejected("player has pending deploy mount");
        }
        TeamId teamId = player.teamId().orElse(null);
        if (teamId == null) {
            return ActionReport.rejected("player has no team");
        }
        if (player.roleId().isEmpty()) {
            return ActionReport.rejected("player has no role");
        }
        ActorState actor = transaction.actors().actor(command.actorId()).orElse(null);
        if (actor == null) {
            return ActionReport.rejected("unknown actor " + command.actorId().value());
        }
        if (actor.isDeleted()) {
            return ActionReport.rejected("actor is deleted");
        }
        // Team restriction is judged from the mode, the actor and the full set of team ids in the
        // match.
        if (!ActorTeamAccessRules.allows(transaction.mode(), actor, teamId, transaction.teams().teams().keySet())) {
            return ActionReport.rejected("actor is restricted to another team");
        }
        ActionReport access = accessPolicy.allowMount(transaction, teamId, command.actorId());
        if (!access.isApplied()) {
            return access;
        }
        // The body must belong to the named actor, so a body id from another actor is rejected
        // even if it exists.
        BodyState body = actor.body(command.bodyId()).orElse(null);
        if (body == null) {
            return ActionReport.rejected("body does not belong to actor " + command.bodyId());
        }
        if (body.lifecycle() != BodyLifecycle.LOADED) {
            return ActionReport.rejected("body is not loaded");
        }
        // The slot is checked against the body's current mount snapshot using the command's mount
        // id.
        if (!body.mountSnapshot().hasAvailableSlot(command.mountId())) {
            return ActionReport.rejected("mount slot is not available");
        }
        // Refuses to seat a player in an actor that already carries an occupant from another team.
        if (transaction.state().actorOccupancy().hasEnemyOccupant(command.actorId(), teamId)) {
            return ActionReport.rejected("actor has enemy occupant");
        }
        return deployment.mountExisting(
                transaction,
                new MountPlan(
                        command.playerId(),
                        command.actorId(),
                        command.bodyId(),
                        command.mountId()
                )
        );
    }

    /**
     * Can also be called directly with a prepared request. The order is: team restriction on
     * blueprint tags, base orientation, rotation tags, placement, actor id, quota and eviction,
     * then the deployment attempt. Quota is then completed or released, and the outcome decides
     * between done, pending retry and alive without mount.
     */
    public DeployAndMountProcessResult deployAndMount(
            MatchTransaction<M> transaction,
            DeployAndMountRequest request
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(request, "request");
        // The blueprint's own tags are checked against the requesting team, with that team given
        // both as the owner and as the requester.
        if (!ActorTeamAccessRules.allows(
                transaction.mode(),
                request.actorTags(),
                Optional.of(request.teamId()),
                request.teamId(),
                transaction.teams().teams().keySet()
        )) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                    "blueprint is restricted to another team"
            ));
        }
        // Static areas start from the identity rotation, and dynamic areas from the projected
        // orientation of their host body; an empty projection means the host body is not currently
        // usable.
        Quaterniond bodyOrientation = new Quaterniond();
        if (request.dynamicArea().isPresent()) {
            bodyOrientation = DynamicDeployAreaProjection.bodyOrientation(
                    request.dynamicArea().orElseThrow()
            ).orElse(null);
            if (bodyOrientation == null) {
                return DeployAndMountProcessResult.noActor(ActionReport.rejected(
                        "dynamic deploy area is not currently available " + request.area().areaId().value()
                ));
            }
        }
        Quaterniond deployOrientation;
        // Area and actor rotation tags are combined with the base orientation, and an
        // IllegalArgumentException from bad tags becomes a rejection that carries its message.
        try {
            deployOrientation = DeployRotationTags.compose(
                    bodyOrientation,
                    request.area().tags(),
                    request.actorTags()
            );
        } catch (IllegalArgumentException exception) {
            return DeployAndMountProcessResult.noActor(ActionReport.rejected(exception.getMessage()));
        }
        // For dynamic areas, the host actor's own bodies are excluded from the placement checks so
        // that the body carrying the area does not block its own deploy spot; static areas exclude
        // nothing.
        DeployPlacementResult placement = deployPlacement.resolve(new DeployPlacementRequest(
                request.blueprintId(),
                request.area(),
                request.preferredDeployPose(),
                deployOrientation,
                request.dynamicArea()
                        .map(area -> ignoredActorBodyIds(transaction, area))
                        .orElse(Set.of())
        ));
        // A placement that is not applied is turned into a report with the same outcome, so a
        // failed placement stays failed rather than rejected.
        if (!placement.isApplied()) {
            return DeployAndMountProcessResult.noActor(deployPlacementFailure(placement));
        }
        // An applied placement is expected to carry a pose; orElseThrow raises
        // NoSuchElementException if it does not.
        WorldPose deployPose = placement.pose().orElseThrow();
        // This actor id keys both the quota claim and the deployment plan, so the claim can be
        // completed or released for the same actor later.
        ActorId actorId = deploymentState(transaction).nextActorId();
        ActorQuotaProcessor.DeploymentQuotaResult quota =
                prepareQuota(transaction, request, actorId);
        // Only rejected or failed quota stops the deploy; ignored, as when quota is disabled, and
        // applied both go on.
        if (quota.report().isRejected() || quota.report().isFailed()) {
            return DeployAndMountProcessResult.noActor(quota.report());
        }
        // A victim chosen by quota is cleared before deploying. If clearing is rejected or fails,
        // the claim and the eviction are both released, so no reservation is left behind.
        if (quota.victimActorId().isPresent()) {
            ActionReport cleanupResult = cleanup.clearActorBodies(
                    transaction,
                    quota.victimActorId().orElseThrow()
            );
            if (cleanupResult.isRejected() || cleanupResult.isFailed()) {
                releaseQuota(transaction, actorId, quota.victimActorId().orElse(null));
                return DeployAndMountProcessResult.noActor(cleanupResult);
            }
        }
        DeployAndMountAttempt attempt = deployment.tryDeployAndMount(
                transaction,
                new DeployAndMountPlan(
                        request.playerId(),
                        actorId,
                        request.blueprintId(),
                        deployPose,
                        deployOrientation,
                        request.teleportTarget(),
                        request.actorTags(),
                        request.actorTagParams(),
                        Set.of(TdmTags.DRIVER_MOUNT)
                )
        );
        // FAILED gives back the claim and the eviction. Every other status, MOUNT_FAILED included,
        // means an actor now exists, so the claim is completed as deployed and the victim's
        // eviction is released.
        if (attempt.status() == DeployAndMountAttemptStatus.FAILED) {
            releaseQuota(transaction, actorId, quota.victimActorId().orElse(null));
        } else {
            completeQuota(transaction, actorId, true);
            quota.victimActorId().ifPresent(victim -> actorQuota.releaseEviction(
                    transaction,
                    victim
            ));
        }
        // Every status except MOUNT_FAILED returns the attempt's own report together with its
        // actor id.
        if (attempt.status() != DeployAndMountAttemptStatus.MOUNT_FAILED) {
            return DeployAndMountProcessResult.withActor(attempt.result(), attempt.actorId());
        }
        // A retryable, temporary mount failure marks the player as deploying and stores a pending
        // entry with the actor's bodies and mount tags, due at the current tick plus 20.
        if (attempt.canRetryMount() && isTemporaryMountFailure(attempt.result())) {
            ActionReport deploying = roster.markDeploying(transaction, request.playerId());
            if (!deploying.isApplied()) {
                return DeployAndMountProcessResult.withActor(deploying, attempt.actorId());
            }
            deploymentState(transaction).pendingDeployMount(new PendingDeployMount(
                    request.playerId(),
                    attempt.actorId(),
                    attempt.bodyIds(),
                    attempt.mountTags(),
                    request.teamId(),
                    request.roleId(),
                    transaction.context().gameTick() + PENDING_DEPLOY_MOUNT_TTL_TICKS
            ));
            return DeployAndMountProcessResult.withActor(
                    ActionReport.applied("auto mount pending: " + attempt.result().message()),
                    attempt.actorId()
            );
        }
        // A permanent mount failure keeps the deployed actor and marks the player alive without a
        // mount.
        ActionReport alive = roster.markAlive(transaction, request.playerId());
        if (!alive.isApplied()) {
            return DeployAndMountProcessResult.withActor(alive, attempt.actorId());
        }
        return DeployAndMountProcessResult.withActor(
                ActionReport.applied("mount failed: " + attempt.result().message() + "; actor retained and player marked alive"),
                attempt.actorId()
        );
    }

    /**
     * Retries every stored pending mount in turn and stops at the first rejected or failed report.
     * Otherwise it returns the last report, or "no pending deploy mounts" when there are none.
     */
    public ActionReport retryPendingDeployMounts(MatchTransaction<M> transaction) {
        ActionReport last = ActionReport.ignored("no pending deploy mounts");
        for (PendingDeployMount pending : deploymentState(transaction).pendingDeployMounts()) {
            last = retryPendingDeployMount(transaction, pending);
            if (last.isRejected() || last.isFailed()) {
                return last;
            }
        }
        return last;
    }

    /**
     * A pending entry is dropped with an ignored report when its player is gone, already alive,
     * has changed team or role, or when its actor is missing or deleted. Ignored reports let the
     * outer loop go on to the next entry.
     */
    private ActionReport retryPendingDeployMount(
            MatchTransaction<M> transaction,
            PendingDeployMount pending
    ) {
        DeploymentStateModule state = deploymentState(transaction);
        PlayerState player = transaction.players().player(pending.playerId()).orElse(null);
        if (player == null) {
            state.removePendingDeployMount(pending.playerId());
            return ActionReport.ignored("pending deploy player is gone");
        }
        if (player.lifeState() == PlayerLifeState.ALIVE) {
            state.removePendingDeployMount(pending.playerId());
            return ActionReport.ignored("pending deploy player is already alive");
        }
        // filter on an empty Optional stays empty, so a player who has lost their team or role is
        // dropped as well.
        if (player.teamId().filter(pending.teamId()::equals).isEmpty()
                || player.roleId().filter(pending.roleId()::equals).isEmpty()) {
            state.removePendingDeployMount(pending.playerId());
            return ActionReport.ignored("pending deploy player changed team or role");
        }
        ActorState actor = transaction.actors().actor(pending.actorId()).orElse(null);
        if (actor == null || actor.isDeleted()) {
            state.removePendingDeployMount(pending.playerId());
            return ActionReport.ignored("pending deploy actor is unavailable");
        }
        // Tries the stored candidate bodies for a mount that carries the required tags, marking
        // the player alive on success.
        ActionReport retry = deployment.mountFirstMatchingAndMarkAlive(
                transaction,
                new MountByTagPlan(
                        pending.playerId(),
                        pending.actorId(),
                        pending.candidateBodyIds(),
                        pending.requiredTags()
                )
        );
        if (retry.isApplied()) {
            state.removePendingDeployMount(pending.playerId());
            return ActionReport.applied("pending auto mount completed");
        }
        // A pending created at tick 100 has expireTick 120: a temporary failure at tick 119 stays
        // pending, while at tick 120 the entry is dropped and the player marked alive. A
        // non-temporary failure gives up at once.
        boolean expired = transaction.context().gameTick() >= pending.expireTick();
        if (expired || !isTemporaryMountFailure(retry)) {
            state.removePendingDeployMount(pending.playerId());
            ActionReport alive = roster.markAlive(transaction, pending.playerId());
            if (!alive.isApplied()) {
                return alive;
            }
            String prefix = expired ? "auto mount timed out: " : "auto mount failed: ";
            return ActionReport.applied(prefix + retry.message() + "; player marked alive");
        }
        // Ignored rather than rejected, so the loop goes on and the entry is tried again next
        // call.
        return ActionReport.ignored("auto mount still pending: " + retry.message());
    }

    // Bodies of the actor hosting the dynamic area, excluded from placement checks
    private Set<UUID> ignoredActorBodyIds(
            MatchTransaction<M> transaction,
            DynamicDeployAreaState dynamicArea
    ) {
        // The host actor is found through the area's body id; if there is none, nothing is
        // excluded. Deleted bodies are skipped, and the result is an unmodifiable copy.
        ActorState actor = transaction.actors().actorByBodyId(dynamicArea.bodyId().id()).orElse(null);
        if (actor == null) {
            return Set.of();
        }
        LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        for (BodyState body : actor.bodies()) {
            if (body.lifecycle() == BodyLifecycle.DELETED) {
                continue;
            }
            bodyIds.add(body.bodyId());
        }
        return Set.copyOf(bodyIds);
    }

    /**
     * Quota is skipped, with an allowed result and an ignored report, when quota or cleanup is
     * absent or the mode has no ActorQuotaStateModule; otherwise the team, new actor id and
     * blueprint tags decide the claim and any victim.
     */
    private ActorQuotaProcessor.DeploymentQuotaResult prepareQuota(
            MatchTransaction<M> transaction,
            DeployAndMountRequest request,
            ActorId actorId
    ) {
        if (actorQuota == null
                || cleanup == null
                || !transaction.mode().hasModule(ActorQuotaStateModule.class)) {
            return ActorQuotaProcessor.DeploymentQuotaResult.allowed(
                    ActionReport.ignored("actor quota disabled")
            );
        }
        return actorQuota.prepareDeployment(
                transaction,
                request.teamId(),
                actorId,
                request.actorTags(),
                request.actorTagParams()
        );
    }

    /**
     * Completes the claim for a deployed actor; it does nothing when quota is absent or the mode
     * has no quota module.
     */
    private void completeQuota(
            MatchTransaction<M> transaction,
            ActorId actorId,
            boolean deployed
    ) {
        if (actorQuota == null || !transaction.mode().hasModule(ActorQuotaStateModule.class)) {
            return;
        }
        actorQuota.completeDeployment(transaction, actorId, deployed);
    }

    /**
     * Gives back the claim for the new actor id and, when one was chosen, the victim's eviction,
     * under the same guard as completeQuota.
     */
    private void releaseQuota(
            MatchTransaction<M> transaction,
            ActorId actorId,
            ActorId victimActorId
    ) {
        if (actorQuota == null || !transaction.mode().hasModule(ActorQuotaStateModule.class)) {
            return;
        }
        actorQuota.releaseDeploymentClaim(transaction, actorId);
        if (victimActorId != null) {
            actorQuota.releaseEviction(transaction, victimActorId);
        }
    }

    /**
     * Every public operation here reads or writes deployment state through this module, including
     * pending mounts, dynamic areas and actor ids.
     */
    private static <M extends SharedBattleModeState> DeploymentStateModule deploymentState(
            MatchTransaction<M> transaction
    ) {
        return transaction.mode().requireModule(DeploymentStateModule.class);
    }

    /**
     * A blank message is replaced with a default. Outcomes map one to one, and the APPLIED branch
     * only makes the switch exhaustive, since callers pass non-applied results.
     */
    private static ActionReport deployPlacementFailure(
            DeployPlacementResult result
    ) {
        String message = result.message().isBlank()
                ? "deploy placement failed"
                : result.message();
        return switch (result.outcome()) {
            case APPLIED -> ActionReport.applied(message);
            case IGNORED -> ActionReport.ignored(message);
            case REJECTED -> ActionReport.rejected(message);
            case FAILED -> ActionReport.failed(message);
        };
    }

    // Mount failures that may succeed on a later tick
    private static boolean isTemporaryMountFailure(ActionReport result) {
        // Matching is by substring on a lowercased message using Locale.ROOT, so "No available
        // mount on body" counts as temporary; any other message is treated as permanent.
        String message = result.message().toLowerCase(Locale.ROOT);
        return message.contains("no available mount")
                || message.contains("unknown or unavailable mount")
                || message.contains("world position is unavailable")
                || message.contains("mount target block is missing");
    }

    /**
     * Normalizes nullable inputs: a null dynamicArea becomes empty, and the tag sets and parameter
     * maps become unmodifiable copies or empty ones. Every other component is required.
     */
    public record DeployAndMountRequest(
            UUID playerId,
            BlueprintEntryId blueprintEntryId,
            BlueprintId blueprintId,
            ArenaAreaState area,
            Optional<DynamicDeployAreaState> dynamicArea,
            WorldPose preferredDeployPose,
            WorldPose teleportTarget,
            Set<ArcadeTag> actorTags,
            Map<ArcadeTag, JsonObject> actorTagParams,
            TeamId teamId,
            RoleId roleId
    ) {
        public DeployAndMountRequest {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(blueprintEntryId, "blueprintEntryId");
            Objects.requireNonNull(blueprintId, "blueprintId");
            Objects.requireNonNull(area, "area");
            dynamicArea = dynamicArea == null ? Optional.empty() : dynamicArea;
            Objects.requireNonNull(preferredDeployPose, "preferredDeployPose");
            Objects.requireNonNull(teleportTarget, "teleportTarget");
            actorTags = actorTags == null ? Set.of() : Set.copyOf(actorTags);
            actorTagParams = actorTagParams == null ? Map.of() : Map.copyOf(actorTagParams);
            Objects.requireNonNull(teamId, "teamId");
            Objects.requireNonNull(roleId, "roleId");
        }
    }

    /**
     * noActor is used for each rejection before an actor is deployed, and withActor for every
     * report after the deployment attempt, so actorId is present exactly when an attempt result
     * was returned.
     */
    public record DeployAndMountProcessResult(
            ActionReport report,
            Optional<ActorId> actorId
    ) {
        public DeployAndMountProcessResult {
            Objects.requireNonNull(report, "report");
            actorId = actorId == null ? Optional.empty() : actorId;
        }

        public static DeployAndMountProcessResult noActor(ActionReport report) {
            return new DeployAndMountProcessResult(report, Optional.empty());
        }

        public static DeployAndMountProcessResult withActor(ActionReport report, ActorId actorId) {
            return new DeployAndMountProcessResult(report, Optional.of(Objects.requireNonNull(actorId, "actorId")));
        }
    }
}
