/*
 * Enforces action-area boundaries during a running match in two passes: one for alive, connected,
 * team-assigned players and one for actors that nobody occupies. Each pass runs a grace countdown,
 * kept per player or per actor in the mode's ActionAreaStateModule, while an entity is outside
 * every area it may use, and resets the countdown once it is back inside. When a player's
 * countdown runs out, the player is killed through the combat ability; when an actor's runs out,
 * its bodies are cleared through the cleanup ability. Membership is judged in the XZ plane against
 * the mode's main area and against arena areas tagged as action areas, filtered by team tags and
 * action-capability tags.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CombatAbility;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActionAreaStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmTags;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerRequest;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPoseLookup;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

public final class ActionAreaProcessor<M extends SharedBattleModeState> {
    private final CombatAbility<M> combat;
    private final CleanupAbility<M> cleanup;
    /**
     * Player poses are looked up by player id alone and then checked against the match level,
     * while body poses are looked up within the match level by the actor's anchor body.
     */
    private final PlayerPoseLookup playerPoses;
    private final BodyPoseLookup bodyPoses;

    public ActionAreaProcessor(
            CombatAbility<M> combat,
            CleanupAbility<M> cleanup,
            PlayerPoseLookup playerPoses,
            BodyPoseLookup bodyPoses
    ) {
        // Every collaborator is required up front, so a missing one fails at construction rather
        // than partway through a tick.
        this.combat = Objects.requireNonNull(combat, "combat");
        this.cleanup = Objects.requireNonNull(cleanup, "cleanup");
        this.playerPoses = Objects.requireNonNull(playerPoses, "playerPoses");
        this.bodyPoses = Objects.requireNonNull(bodyPoses, "bodyPoses");
    }

    /**
     * Runs one tick of the player pass and returns ignored when nothing counted, or applied with
     * the counts. It stops at the first kill that is not applied and returns that kill's report,
     * so players later in the list are not processed this tick.
     */
    public ActionReport trackActionAreaBoundaries(MatchTransaction<M> transaction) {
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }
        if (!hasActionAreaConfig(transaction)) {
            return ActionReport.ignored("no action area configured");
        }
        int outside = 0;
        int reset = 0;
        int killed = 0;
        for (PlayerState player : transaction.players().players()) {
            if (player.presence() == PlayerPresence.CONNECTED
                    && player.lifeState() == PlayerLifeState.ALIVE
                    && !player.teamId().isEmpty()
                    && isInTeamActionArea(transaction, player)) {
                // Reading the countdown before resetting it means only players whose countdown had
                // started, that is players coming back inside, are counted as resets.
                OptionalInt previous = actionAreaState(transaction).graceTicks(player.playerId());
                actionAreaState(transaction).resetGraceTicks(player.playerId());
                if (previous.isPresent()) {
                    reset++;
                }
            } else if (player.presence() == PlayerPresence.CONNECTED
                    && player.lifeState() == PlayerLifeState.ALIVE
                    && !player.teamId().isEmpty()
            ) {
                // Outside the area: count down the grace period, then kill the player once it runs out
                outside++;
                // The countdown expires at zero or below: a decrement that leaves 1 lets the
                // player live this tick, and the tick whose decrement leaves 0 triggers the kill.
                int remaining = actionAreaState(transaction).decrementGraceTicks(player.playerId());
                if (remaining > 0) {
                    continue;
                }
                PlayerKillResult kill = combat.killPlayer(transaction, new KillPlayerRequest(player.playerId(), Optional.empty()));
                // The pending deploy mount is dropped before the kill result is checked, so it is
                // removed even when the kill is not applied.
                transaction.mode().removePendingDeployMount(player.playerId());
                if (kill.result().isApplied()) {
                    killed++;
                } else {
                    return kill.result();
                }
            } else {
                // Disconnected, dead or teamless players have their countdown reset without being
                // counted.
                actionAreaState(transaction).resetGraceTicks(player.playerId());
            }
        }
        // A player who is inside with no countdown running adds to no counter, so a tick where
        // everyone stays inside reports ignored.
        if (outside == 0 && reset == 0 && killed == 0) {
            return ActionReport.ignored("all players in action area");
        }
        return ActionReport.applied("action area outside=" + outside + ", reset=" + reset + ", killed=" + killed);
    }

    /**
     * Runs one tick of the actor pass. Deleted, destroyed or occupied actors only have their
     * countdown reset. A cleanup report that is rejected or failed ends the pass and is returned,
     * while any other cleanup report counts as cleaned.
     */
    public ActionReport trackUnoccupiedActorActionAreaBoundaries(MatchTransaction<M> transaction) {
        if (transaction.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }
        if (!hasActionAreaConfig(transaction)) {
            return ActionReport.ignored("no action area configured");
        }

        int outside = 0;
        int reset = 0;
        int cleaned = 0;
        for (ActorState actor : transaction.actors().actors()) {
            ActorId actorId = actor.actorId();
            if (
                    actor.isDeleted() ||
                    transaction.mode().actorDestroyed(actorId) ||
                    isActorOccupied(actor)
            ) {
                actionAreaState(transaction).resetActorGraceTicks(actorId);
                continue;
            }
            // An actor whose anchor body has no pose counts as outside and counts down just like
            // one that left the area.
            Optional<WorldPose> pose = bodyPoses.pose(transaction.core().levelId(), actor.anchorBodyId());
            if (pose.isPresent() && isInActorActionArea(transaction, actor, pose.get())) {
                if (actionAreaState(transaction).actorGraceTicks(actorId).isPresent()) {
                    reset++;
                }
                actionAreaState(transaction).resetActorGraceTicks(actorId);
                continue;
            }

            outside++;
            int remaining = actionAreaState(transaction).decrementActorGraceTicks(actorId);
            if (remaining > 0) {
                continue;
            }
            ActionReport cleanupResult = cleanup.clearActorBodies(transaction, actorId);
            if (cleanupResult.isRejected() || cleanupResult.isFailed()) {
                return cleanupResult;
            }
            // The actor's expired countdown is reset after cleanup, so it is not left behind in
            // the module.
            actionAreaState(transaction).resetActorGraceTicks(actorId);
            cleaned++;
        }

        if (outside == 0 && reset == 0 && cleaned == 0) {
            return ActionReport.ignored("all unoccupied actors in action area");
        }
        return ActionReport.applied("actor action area outside=" + outside + ", reset=" + reset + ", cleaned=" + cleaned);
    }

    /**
     * Either a mode-level main area or at least one arena area tagged as an action area is enough
     * to enable both passes.
     */
    private boolean hasActionAreaConfig(MatchTransaction<M> transaction) {
        return transaction.mode().actionMainArea().isPresent()
                || !transaction.arena().areasWithTag(TdmTags.ACTION_AREA).isEmpty();
    }

    /**
     * A player with no pose, or on another level, is not inside, so their countdown runs. Standing
     * in another team's area overrides everything else. Next, the main area admits a player
     * without any capability check. Otherwise a containing tagged box must carry no team tag, or
     * must carry the player's own team tag, and its capability tags must be met by the actors the
     * player is mounted in.
     */
    private boolean isInTeamActionArea(MatchTransaction<M> transaction, PlayerState player) {
        Optional<TeamId> teamId = player.teamId();
        if (teamId.isEmpty()) {
            return false;
        }
        Optional<WorldPose> pose = playerPoses.pose(player.playerId());
        if (pose.isEmpty() || !transaction.core().levelId().equals(pose.get().levelId())) {
            return false;
        }
        WorldPose value = pose.get();
        ArcadeTag ownTeamTag = TdmTags.team(teamId.get());
        // Another team's action area takes precedence over the shared main area
        if (isInOtherTeamActionArea(transaction, ownTeamTag, value)) {
            return false;
        }
        if (transaction.mode().actionMainArea().filter(area -> containsXz(area, value)).isPresent()) {
            return true;
        }
        return transaction.arena().areasWithTag(TdmTags.ACTION_AREA).stream()
                .filter(area -> containsXz(area.area().filter(BoxAreaGeometry.class::isInstance).map(BoxAreaGeometry.class::cast).orElse(null), value))
                .anyMatch(area -> {
                    Set<ArcadeTag> teamTags = teamTags(transaction);
                    var hasTeamTag = teamTags.stream().anyMatch(area::hasTag);
                    return hasTeamTag && !area.hasTag(ownTeamTag)
                            ? false
                            : actionCapabilitiesAllow(playerActionCapabilities(transaction, player), area);
                });
    }

    /**
     * Unlike the player check, an actor without a deployment team is admitted only by action areas
     * that carry no team tag at all. Its capabilities come from its own tags rather than from what
     * it is mounted in.
     */
    private boolean isInActorActionArea(MatchTransaction<M> transaction, ActorState actor, WorldPose pose) {
        if (!transaction.core().levelId().equals(pose.levelId())) {
            return false;
        }
        Optional<TeamId> teamId = actor.deploymentTeamId();
        if (teamId.isPresent() && isInOtherTeamActionArea(transaction, TdmTags.team(teamId.get()), pose)) {
            return false;
        }
        if (transaction.mode().actionMainArea().filter(area -> containsXz(area, pose)).isPresent()) {
            return true;
        }
        return transaction.arena().areasWithTag(TdmTags.ACTION_AREA).stream()
                .filter(area -> containsXz(area.area().filter(BoxAreaGeometry.class::isInstance).map(BoxAreaGeometry.class::cast).orElse(null), pose))
                .anyMatch(area -> {
                    var hasTeamTag = teamTags(transaction).stream().anyMatch(area::hasTag);
                    return (!hasTeamTag || teamId.map(id -> area.hasTag(TdmTags.team(id))).orElse(false))
                            && actionCapabilitiesAllow(actor.tags(), area);
                });
    }

    /**
     * An area requires the action-capability tags it carries, and any single match is enough. For
     * example, an area tagged with capabilities A and B admits a set holding only B, while an area
     * with no capability tags admits any set, including an empty one.
     */
    private static boolean actionCapabilitiesAllow(Set<ArcadeTag> capabilities, ArenaAreaState area) {
        Set<ArcadeTag> required = area.tags().stream()
                .filter(ArcadeMatchTags::isActionCapability)
                .collect(Collectors.toUnmodifiableSet());
        return required.isEmpty() || capabilities.stream().anyMatch(required::contains);
    }

    /**
     * Takes the union of the tags of every actor that has any body listing the player as mounted,
     * whatever the body's lifecycle. A player on foot gets an empty set and passes only areas
     * without capability tags.
     */
    private static Set<ArcadeTag> playerActionCapabilities(MatchTransaction<? extends SharedBattleModeState> transaction, PlayerState player) {
        return transaction.actors().actors().stream()
                .filter(actor -> actor.bodies().stream().anyMatch(body -> body.mountSnapshot().mountedPlayers().contains(player.playerId())))
                .flatMap(actor -> actor.tags().stream())
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * teamTags builds a new set on each call, so removing the own tag here changes nothing
     * elsewhere. An area tagged with both the own team and another team still counts as another
     * team's area.
     */
    private boolean isInOtherTeamActionArea(MatchTransaction<M> transaction, ArcadeTag ownTeamTag, WorldPose pose) {
        Set<ArcadeTag> otherTeamTags = teamTags(transaction);
        otherTeamTags.remove(ownTeamTag);
        return transaction.arena().areasWithTag(TdmTags.ACTION_AREA).stream()
                .filter(area -> otherTeamTags.stream().anyMatch(area::hasTag))
                .map(ArenaAreaState::area)
                .flatMap(Optional::stream)
                .filter(BoxAreaGeometry.class::isInstance)
                .map(BoxAreaGeometry.class::cast)
                .anyMatch(area -> containsXz(area, pose));
    }

    /**
     * Height is ignored and the bounds are inclusive: with minX 0 and maxX 10, x = 10 is inside
     * and x = 11 is not.
     */
    private static boolean containsXz(BoxAreaGeometry area, WorldPose pose) {
        return area != null
                && pose.x() >= area.minX()
                && pose.x() <= area.maxX()
                && pose.z() >= area.minZ()
                && pose.z() <= area.maxZ();
    }

    /**
     * Produces one tag per team in the match, returned as a fresh mutable set that callers may
     * change.
     */
    private static Set<ArcadeTag> teamTags(MatchTransaction<? extends SharedBattleModeState> transaction) {
        LinkedHashSet<ArcadeTag> tags = new LinkedHashSet<>();
        transaction.teams().teams().keySet().forEach(teamId -> tags.add(TdmTags.team(teamId)));
        return tags;
    }

    /**
     * The player and actor grace countdowns are both kept in this mode module, which is looked up
     * again on every use.
     */
    private static ActionAreaStateModule actionAreaState(MatchTransaction<? extends SharedBattleModeState> transaction) {
        return transaction.mode().requireModule(ActionAreaStateModule.class);
    }

    /**
     * Only loaded bodies count, so an actor whose mounted bodies are all not LOADED is treated as
     * unoccupied and can be cleaned up.
     */
    private static boolean isActorOccupied(ActorState actor) {
        return actor.bodies().stream().anyMatch(body -> body.lifecycle() == BodyLifecycle.LOADED
                && !body.mountSnapshot().mountedPlayers().isEmpty());
    }
}
