/*
 * Brings a player into play in a fixed order: check the player, team and role, apply the role's
 * loadout, spawn the actor, register it for tracking, teleport the player, mount a tagged body,
 * and mark the player alive. Each step stops the run at the first report that is not applied. A
 * failed spawn or a failed registration clears the spawned bodies through CleanupAbility. Later
 * failures leave the actor registered. mountExisting reapplies the loadout and mounts a known
 * body. mountFirstMatchingAndMarkAlive only mounts and marks the player alive. All steps share the
 * caller's transaction.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawnRequest;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawnResult;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawner;
import com.brabefen.taov.arcade.runtime.match.port.LoadoutApplier;
import com.brabefen.taov.arcade.runtime.match.port.LoadoutRequest;
import com.brabefen.taov.arcade.runtime.match.port.Mounter;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.port.TeleportRequest;
import com.brabefen.taov.arcade.runtime.match.port.Teleporter;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.TeamState;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class DeploymentAbility<M extends MatchModeState> {

    private final ActorSpawner actorSpawner;
    private final Teleporter teleporter;
    private final LoadoutApplier loadoutApplier;
    private final PlayerRosterAbility<M> roster;
    private final ActorTrackingAbility<M> actorTracking;
    private final MountAbility<M> mountAbility;
    private final CleanupAbility<M> cleanup;

    public DeploymentAbility(
            ActorSpawner actorSpawner,
            Teleporter teleporter,
            Mounter mounter,
            LoadoutApplier loadoutApplier,
            PlayerRosterAbility<M> roster,
            ActorTrackingAbility<M> actorTracking,
            CleanupAbility<M> cleanup
    ) {
        this.actorSpawner = Objects.requireNonNull(actorSpawner, "actorSpawner");
        this.teleporter = Objects.requireNonNull(teleporter, "teleporter");
        this.loadoutApplier = Objects.requireNonNull(loadoutApplier, "loadoutApplier");
        this.roster = Objects.requireNonNull(roster, "roster");
        this.actorTracking = Objects.requireNonNull(actorTracking, "actorTracking");
        // MountAbility is built here around the Mounter rather than injected, and the Mounter is
        // not kept in a field of its own.
        this.mountAbility = new MountAbility<>(Objects.requireNonNull(mounter, "mounter"));
        this.cleanup = Objects.requireNonNull(cleanup, "cleanup");
    }

    /**
     * Collapses an attempt into one report. FAILED and MOUNTED return the attempt's report
     * unchanged. MOUNT_FAILED is turned into an applied report once markAlive succeeds, with a
     * message such as "mount failed: <mounter message>; actor retained and player marked alive".
     */
    public ActionReport deployAndMount(
            MatchTransaction<M> transaction,
            DeployAndMountPlan plan
    ) {
        DeployAndMountAttempt attempt = tryDeployAndMount(transaction, plan);
        if (attempt.status() != DeployAndMountAttemptStatus.MOUNT_FAILED) {
            return attempt.result();
        }

        // A failed mount keeps the spawned actor; the player is still counted as deployed.
        ActionReport alive = roster.markAlive(transaction, plan.playerId());
        if (!alive.isApplied()) {
            return alive;
        }
        return ActionReport.applied("mount failed: " + attempt.result().message() + "; actor retained and player marked alive");
    }

    /**
     * Validation failures are reported as rejected, and port failures as failed. Later checks are
     * not reached, so a player who has no team and is already alive is reported as having no team.
     */
    public DeployAndMountAttempt tryDeployAndMount(
            MatchTransaction<M> transaction,
            DeployAndMountPlan plan
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(plan, "plan");

        PlayerState player = transaction.players().player(plan.playerId()).orElse(null);
        if (player == null) {
            return failedAttempt(plan, ActionReport.rejected("unknown player " + plan.playerId()));
        }
        if (player.teamId().isEmpty()) {
            return failedAttempt(plan, ActionReport.rejected("player has no team"));
        }
        RoleId roleId = player.roleId().orElse(null);
        if (roleId == null) {
            return failedAttempt(plan, ActionReport.rejected("player has no role"));
        }
        // orElseThrow cannot throw here because the empty-team case returned above.
        TeamState team = transaction.teams().team(player.teamId().orElseThrow()).orElse(null);
        if (team == null || !team.hasRole(roleId)) {
            return failedAttempt(plan, ActionReport.rejected("role is not available for player's team"));
        }
        if (player.lifeState() == PlayerLifeState.ALIVE) {
            return failedAttempt(plan, ActionReport.rejected("player is already alive"));
        }

        // The loadout is applied before spawning, so its failure leaves nothing to clean up. Later
        // failures do not undo the loadout.
        ActionReport loadout = applyLoadout(plan.playerId(), roleId, team);
        if (!loadout.isApplied()) {
            return failedAttempt(plan, loadout);
        }

        ActorSpawnResult spawn = actorSpawner.spawn(new ActorSpawnRequest(
                plan.playerId(),
                plan.actorId(),
                plan.blueprintId(),
                plan.deployPose(),
                plan.deployOrientation()
        ));
        // Nothing is registered yet, so every body the failed spawn produced is cleared. The
        // attempt carries no body ids.
        if (!spawn.successful()) {
            return failedAttempt(plan, cleanupUntrackedBodies(
                    transaction,
                    spawn.producedBodyIds(),
                    "actor spawn failed: " + spawn.message()
            ));
        }

        // Assumes a successful spawn reports an anchor body; if it does not, orElseThrow throws
        // NoSuchElementException out of this method.
        ActionReport register = actorTracking.registerActor(
                transaction,
                plan.actorId(),
                spawn.anchorBodyId().orElseThrow(),
                spawn.bodyIds(),
                plan.actorTags(),
                plan.actorTagParams(),
                player.teamId(),
                plan.blueprintId(),
                team.blueprintDisplayName(plan.blueprintId())
        );
        if (!register.isApplied()) {
            // Tracking did not accept the actor, so its bodies are cleared and the registration
            // message becomes the failure reason.
            return failedAttempt(plan, cleanupUntrackedBodies(transaction, spawn.bodyIds(), register.message()));
        }

        PortResult teleport = teleporter.teleport(new TeleportRequest(plan.playerId(), plan.teleportTarget()));
        if (!teleport.successful()) {
            // The actor stays registered, and the report from markDeploying is discarded. The
            // attempt carries the body ids but has status FAILED, so canRetryMount is false.
            roster.markDeploying(transaction, plan.playerId());
            return failedAttempt(plan, spawn.bodyIds(), ActionReport.failed("teleport failed: " + teleport.message() + "; actor retained"));
        }

        ActionReport mount = mountAbility.mountFirstMatching(
                transaction,
                new MountByTagPlan(plan.playerId(), plan.actorId(), spawn.bodyIds(), plan.mountTags())
        );
        // The player is not marked alive here; deployAndMount does that. The attempt carries
        // exactly the fields a MountByTagPlan needs, so mountFirstMatchingAndMarkAlive can retry
        // the mount.
        if (!mount.isApplied()) {
            return new DeployAndMountAttempt(
                    DeployAndMountAttemptStatus.MOUNT_FAILED,
                    ActionReport.failed(mount.message()),
                    plan.playerId(),
                    plan.actorId(),
                    spawn.bodyIds(),
                    plan.mountTags()
            );
        }

        // If markAlive fails after a successful mount, the attempt is FAILED with the body ids,
        // and the mount is not undone.
        ActionReport alive = roster.markAlive(transaction, plan.playerId());
        if (!alive.isApplied()) {
            return failedAttempt(plan, spawn.bodyIds(), alive);
        }
        return new DeployAndMountAttempt(
                DeployAndMountAttemptStatus.MOUNTED,
                ActionReport.applied(mount.message()),
                plan.playerId(),
                plan.actorId(),
                spawn.bodyIds(),
                plan.mountTags()
        );
    }

    /**
     * Runs the same role and team checks as a fresh deploy but with no ALIVE check. It checks the
     * role before the team, and a missing team collapses into the "role is not available"
     * rejection.
     */
    public ActionReport mountExisting(
            MatchTransaction<M> transaction,
            MountPlan plan
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(plan, "plan");

        PlayerState player = transaction.players().player(plan.playerId()).orElse(null);
        if (player == null) {
            return ActionReport.rejected("unknown player " + plan.playerId());
        }
        RoleId roleId = player.roleId().orElse(null);
        if (roleId == null) {
            return ActionReport.rejected("player has no role");
        }
        TeamState team = player.teamId()
                .flatMap(transaction.teams()::team)
                .orElse(null);
        if (team == null || !team.hasRole(roleId)) {
            return ActionReport.rejected("role is not available for player's team");
        }

        ActionReport loadout = applyLoadout(plan.playerId(), roleId, team);
        if (!loadout.isApplied()) {
            return loadout;
        }

        ActionReport mount = mountAbility.mount(transaction, plan);
        if (!mount.isApplied()) {
            return mount;
        }
        ActionReport alive = roster.markAlive(transaction, plan.playerId());
        if (!alive.isApplied()) {
            return alive;
        }
        return ActionReport.applied(mount.message());
    }

    /**
     * The loadout comes from the team's entry for the role. Success or failure of the port maps to
     * an applied or failed report carrying the port's message.
     */
    private ActionReport applyLoadout(UUID playerId, RoleId roleId, TeamState team) {
        PortResult loadout = loadoutApplier.apply(new LoadoutRequest(
                playerId,
                roleId,
                team.roleLoadout(roleId)
        ));
        if (!loadout.successful()) {
            return ActionReport.failed(loadout.message());
        }
        return ActionReport.applied(loadout.message());
    }

    /**
     * Does no roster, team or loadout checks beyond those in MountAbility; the player is marked
     * alive only if the mount applied.
     */
    public ActionReport mountFirstMatchingAndMarkAlive(
            MatchTransaction<M> transaction,
            MountByTagPlan plan
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(plan, "plan");

        ActionReport mount = mountAbility.mountFirstMatching(transaction, plan);
        if (!mount.isApplied()) {
            return mount;
        }
        ActionReport alive = roster.markAlive(transaction, plan.playerId());
        if (!alive.isApplied()) {
            return alive;
        }
        return ActionReport.applied(mount.message());
    }

    /**
     * Always returns failed. The cleanup message is appended only when cleanup was neither applied
     * nor ignored, for example "actor spawn failed: X; cleanup failed: Y".
     */
    private ActionReport cleanupUntrackedBodies(
            MatchTransaction<M> transaction,
            List<UUID> bodyIds,
            String reason
    ) {
        ActionReport cleanupResult = cleanup.clearBodies(transaction, bodyIds);
        if (!cleanupResult.isApplied() && !cleanupResult.isIgnored()) {
            return ActionReport.failed(reason + "; cleanup failed: " + cleanupResult.message());
        }
        return ActionReport.failed(reason);
    }

    /**
     * Used before any body is spawned, or when its bodies were just cleared, so the attempt
     * carries no body ids.
     */
    private DeployAndMountAttempt failedAttempt(DeployAndMountPlan plan, ActionReport result) {
        return failedAttempt(plan, List.of(), result);
    }

    private DeployAndMountAttempt failedAttempt(
            DeployAndMountPlan plan,
            List<UUID> bodyIds,
            ActionReport result
    ) {
        return new DeployAndMountAttempt(
                DeployAndMountAttemptStatus.FAILED,
                result,
                plan.playerId(),
                plan.actorId(),
                bodyIds,
                plan.mountTags()
        );
    }

}
