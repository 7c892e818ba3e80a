/*
 * Turns match facts and a periodic view scan into presentation effects: map pings sent body by
 * body through MapNotificationPort, and outline reveals sent through BodyOutlineRevealPort. Each
 * public entry point first requires the match phase to be RUNNING, then resolves the players and
 * actors involved from the MatchTransaction. It sorts the target actor into teams, using the
 * stable-team resolver when that gives a team and otherwise the teams of players mounted on its
 * bodies, and from that picks a color and a set of recipients. Shared helpers collect active
 * bodies, connected segments from BodyTopologyStateModule and team rosters. The processor keeps no
 * state between calls beyond its injected ports and the precomputed view-cone threshold, and each
 * handler reports counts of successful port calls in its ActionReport.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.fact.BodySpottedFact;
import com.brabefen.taov.arcade.runtime.fact.MunitionFiredFact;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.BodyHitResult;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyTopologyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmMarkerOptions;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmTags;
import com.brabefen.taov.arcade.runtime.match.port.BodyOutlineRevealPort;
import com.brabefen.taov.arcade.runtime.match.port.BodyOutlineRevealRequest;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.MapNotificationPort;
import com.brabefen.taov.arcade.runtime.match.port.MapNotificationRequest;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerSight;
import com.brabefen.taov.arcade.runtime.match.port.PlayerSightLookup;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.TeamState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * 身体标记规则。
 *
 * <p>这里消费“发现”“发射”和“命中”事实，把它们转换成地图标记和身体轮廓显影等表现效果。
 * 命中目标标记只由对应标签触发，且只发给攻击 actor 当前搭载的队伍。
 */
public final class BodyMarkingProcessor<M extends SharedBattleModeState> {

    /**
     * The three ping colors are chosen by spotPingColor and bodySpotColor: neutral when the target
     * has no team, friendly or enemy otherwise. The same values are reused as outline colors for
     * reveals.
     */
    private static final int SPOT_PING_NEUTRAL_COLOR = 0xFF_FF_FF_FF;
    private static final int SPOT_PING_ENEMY_COLOR = 0xFF_FF_50_40;
    private static final int SPOT_PING_FRIENDLY_COLOR = 0xFF_48_D9_78;
    /**
     * Radius sent with every map notification, for spot, munition-fire and hit pings alike; the
     * marker options' own radius is used only to pick nearby players for hit outlines.
     */
    private static final double SPOT_PING_RADIUS = 48.0D;
    /**
     * Lifetime of spot pings only; munition-fire and hit-target pings take their lifetime from the
     * tag's TdmMarkerOptions instead.
     */
    private static final int SPOT_PING_TTL_TICKS = 200;
    private static final int BODY_SPOT_OUTLINE_TTL_TICKS = 40;
    /**
     * The scan runs only on ticks where gameTick % 5 == 0, for example ticks 0, 5 and 10, and
     * returns ignored on all other ticks.
     */
    private static final int RELATION_REVEAL_SCAN_INTERVAL_TICKS = 5;
    /**
     * Longer than the 5-tick scan interval, so an outline from one scan still has time left when
     * the next scan can send it again for an actor that stays in view.
     */
    private static final int RELATION_REVEAL_TTL_TICKS = 10;
    /**
     * An untagged actor created at tick 1000 is first revealed as neutral at tick 1200; before
     * that the view scan skips it entirely.
     */
    private static final long NEUTRAL_REVEAL_CREATION_GRACE_TICKS = 200L;

    private final BodyPoseLookup bodyPoses;
    private final PlayerPoseLookup playerPoses;
    private final MapNotificationPort mapNotifications;
    private final BodyOutlineRevealPort bodyOutlines;
    /**
     * Gives a fixed team for an actor when it can; when it gives none, team membership is inferred
     * from mounted players by mountedTeamsOnBodyIds.
     */
    private final ActorStableTeamResolver<M> stableTeams;
    /**
     * Supplies each player's eye pose and look direction for the view scan; a player with no sight
     * is skipped by that scan.
     */
    private final PlayerSightLookup playerSight;
    /**
     * Cosine of the clamped half-angle; an anchor is inside the cone when its normalized dot
     * product is at least this value.
     */
    private final double relationRevealMinimumDot;

    /**
     * Uses no stable-team resolver, PlayerSightLookup.NONE and a 30 degree half-angle.
     */
    public BodyMarkingProcessor(
            final BodyPoseLookup bodyPoses,
            final PlayerPoseLookup playerPoses,
            final MapNotificationPort mapNotifications,
            final BodyOutlineRevealPort bodyOutlines
    ) {
        this(bodyPoses, playerPoses, mapNotifications, bodyOutlines, ActorStableTeamResolver.none(), PlayerSightLookup.NONE, 30.0D);
    }

    /**
     * Same as the full constructor with PlayerSightLookup.NONE and a 30 degree half-angle.
     */
    public BodyMarkingProcessor(
            final BodyPoseLookup bodyPoses,
            final PlayerPoseLookup playerPoses,
            final MapNotificationPort mapNotifications,
            final BodyOutlineRevealPort bodyOutlines,
            final ActorStableTeamResolver<M> stableTeams
    ) {
        this(bodyPoses, playerPoses, mapNotifications, bodyOutlines, stableTeams, PlayerSightLookup.NONE, 30.0D);
    }

    public BodyMarkingProcessor(
            final BodyPoseLookup bodyPoses,
            final PlayerPoseLookup playerPoses,
            final MapNotificationPort mapNotifications,
            final BodyOutlineRevealPort bodyOutlines,
            final ActorStableTeamResolver<M> stableTeams,
            final PlayerSightLookup playerSight,
            final double relationRevealHalfAngleDegrees
    ) {
        this.bodyPoses = Objects.requireNonNull(bodyPoses, "bodyPoses");
        this.playerPoses = Objects.requireNonNull(playerPoses, "playerPoses");
        this.mapNotifications = Objects.requireNonNull(mapNotifications, "mapNotifications");
        this.bodyOutlines = Objects.requireNonNull(bodyOutlines, "bodyOutlines");
        this.stableTeams = Objects.requireNonNull(stableTeams, "stableTeams");
        this.playerSight = Objects.requireNonNull(playerSight, "playerSight");
        // Clamping to [0, 180] keeps the cosine falling steadily as the angle grows: 30 gives
        // about 0.866, 180 gives -1 so every direction passes, and 0 gives 1 so only targets
        // straight ahead pass.
        final double halfAngle = Math.max(0.0D, Math.min(180.0D, relationRevealHalfAngleDegrees));
        this.relationRevealMinimumDot = Math.cos(Math.toRadians(halfAngle));
    }

    /**
     * 视角显影我方与中立 actor。
     *
     * <p>每隔固定 tick 扫描一次，对每个在线存活且有队伍的玩家，把锚点身体落在其视锥内的
     * 我方 actor 和中立 actor 以短时轮廓显示给该玩家。
     */
    public ActionReport revealLookedAtFriendlyAndNeutralActors(final MatchTransaction<M> tx) {
        if (tx.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }
        // The tick check comes before any lookups, so scans off the interval cost nothing.
        if (tx.context().gameTick() % RELATION_REVEAL_SCAN_INTERVAL_TICKS != 0L) {
            return ActionReport.ignored("actor relation reveal scan is not due");
        }

        int revealedPlayers = 0;
        int revealedBodies = 0;
        for (final PlayerState player : tx.players().players()) {
            // Only connected, alive players with a team can receive relation reveals; their team
            // id is needed later to decide what counts as friendly.
            if (player.presence() != PlayerPresence.CONNECTED
                    || player.lifeState() != PlayerLifeState.ALIVE
                    || player.teamId().isEmpty()) {
                continue;
            }
            final Optional<PlayerSight> sight = playerSight.sight(player.playerId());
            if (sight.isEmpty()) {
                continue;
            }

            final PlayerSight view = sight.orElseThrow();
            // Linked sets drop duplicate body ids and keep actor iteration order for the reveal
            // requests.
            final LinkedHashSet<UUID> friendlyBodies = new LinkedHashSet<>();
            final LinkedHashSet<UUID> neutralBodies = new LinkedHashSet<>();

            for (final ActorState actor : tx.actors().actors()) {
                // Only the actor's anchor body decides visibility, but every active body of the
                // actor is revealed once the anchor is in view.
                if (actor.isDeleted() || !isAnchorInsideViewCone(tx, actor, view)) {
                    continue;
                }
                final LinkedHashSet<UUID> activeBodies = activeActorBodyIds(actor);
                if (activeBodies.isEmpty()) {
                    continue;
                }

                // Teams are taken over all active bodies of the actor here, not over one connected
                // segment.
                final Set<TeamId> actorTeams = targetTeams(tx, actor, activeBodies);
                // 中立 actor 必须先经过创建宽限，之后仍无队伍才按中立显影。
                if (actorTeams.isEmpty() && neutralRevealGraceElapsed(tx, actor)) {
                    neutralBodies.addAll(activeBodies);
                } else if (actorTeams.size() == 1 && actorTeams.contains(player.teamId().orElseThrow())) {
                    friendlyBodies.addAll(activeBodies);
                }
                // 敌方或多队伍混乘的 actor 不显影。
            }

            // Friendly and neutral bodies go out as separate requests because each batch carries
            // its own color; the sum counts bodies, not requests.
            final int playerBodyCount = revealRelationBatch(tx, player.playerId(), friendlyBodies, SPOT_PING_FRIENDLY_COLOR)
                    + revealRelationBatch(tx, player.playerId(), neutralBodies, SPOT_PING_NEUTRAL_COLOR);
            if (playerBodyCount > 0) {
                revealedPlayers++;
                revealedBodies += playerBodyCount;
            }
        }

        // The report is applied when at least one player got at least one successful reveal.
        return revealedPlayers == 0
                ? ActionReport.ignored("no friendly or neutral actors inside player view cones")
                : ActionReport.applied("actor relations revealed players=" + revealedPlayers
                        + ", bodies=" + revealedBodies);
    }

    /**
     * Checks only the anchor body's pose, and only when it is in the same level as the viewer's
     * eye.
     */
    private boolean isAnchorInsideViewCone(
            final MatchTransaction<M> tx,
            final ActorState actor,
            final PlayerSight sight
    ) {
        final Optional<WorldPose> anchorPose = bodyPoses.pose(tx.core().levelId(), actor.anchorBodyId());
        if (anchorPose.isEmpty() || !anchorPose.orElseThrow().levelId().equals(sight.eyePose().levelId())) {
            return false;
        }

        final WorldPose target = anchorPose.orElseThrow();
        final double dx = target.x() - sight.eyePose().x();
        final double dy = target.y() - sight.eyePose().y();
        final double dz = target.z() - sight.eyePose().z();
        final double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero or non-finite distance would divide by zero or produce NaN below, so such anchors
        // are treated as outside the cone.
        if (!Double.isFinite(distance) || distance <= 1.0e-9D) {
            return false;
        }

        // 显影判定只使用本 tick 的视线方向，与视锥半角的余弦比较。
        final double dot = (dx * sight.lookX() + dy * sight.lookY() + dz * sight.lookZ()) / distance;
        return dot >= relationRevealMinimumDot;
    }

    /**
     * Sends one reveal to a single player and returns the number of bodies revealed, or 0 when the
     * batch is empty or the port fails.
     */
    private int revealRelationBatch(
            final MatchTransaction<M> tx,
            final UUID playerId,
            final Set<UUID> bodyIds,
            final int color
    ) {
        if (bodyIds.isEmpty()) {
            return 0;
        }

        final PortResult result = bodyOutlines.reveal(new BodyOutlineRevealRequest(
                tx.core().levelId(), Set.of(playerId), bodyIds, color, RELATION_REVEAL_TTL_TICKS));
        return result.successful() ? bodyIds.size() : 0;
    }

    /**
     * A newly created actor with no team waits NEUTRAL_REVEAL_CREATION_GRACE_TICKS before it
     * counts as neutral for the view scan.
     */
    private static <M extends SharedBattleModeState> boolean neutralRevealGraceElapsed(
            final MatchTransaction<M> tx,
            final ActorState actor
    ) {
        return tx.context().gameTick() >= actor.createdTick() + NEUTRAL_REVEAL_CREATION_GRACE_TICKS;
    }

    public ActionReport handleBodySpotted(
            final MatchTransaction<M> tx,
            final BodySpottedFact fact
    ) {
        if (tx.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }

        // Unlike the view scan, the spotter does not have to be alive here, only connected and on
        // a team.
        final PlayerState spotter = tx.players().player(fact.playerId()).orElse(null);
        if (spotter == null || spotter.presence() != PlayerPresence.CONNECTED || spotter.teamId().isEmpty()) {
            return ActionReport.ignored("spotter has no active team");
        }

        final TeamId spotterTeamId = spotter.teamId().orElseThrow();
        final Optional<ActorId> targetActorId = tx.actors().actorIdByBodyId(fact.bodyId());
        if (targetActorId.isEmpty()) {
            return ActionReport.ignored("spotted body is not part of this match");
        }
        final ActorState targetActor = tx.actors().actor(targetActorId.get()).orElse(null);
        if (targetActor == null || targetActor.isDeleted()) {
            return ActionReport.ignored("spotted actor is not active");
        }
        // Only the connected segment holding the spotted body is considered, so detached pieces of
        // the same actor are neither classified nor outlined.
        final LinkedHashSet<UUID> spottedBodyIds = connectedActorBodyIds(tx, targetActorId, fact.bodyId());
        if (spottedBodyIds.isEmpty()) {
            return ActionReport.ignored("spotted body has no active connected segment");
        }

        // Hostile means the target has at least one team other than the spotter's. A hostile spot
        // is shared with the spotter's whole team; any other spot goes only to the spotter's own
        // mounted actors and to the spotter as an outline.
        final Set<TeamId> targetTeams = targetTeams(tx, targetActor, spottedBodyIds);
        final boolean hostileTarget = hostileTo(spotterTeamId, targetTeams);
        final int color = bodySpotColor(spotterTeamId, targetTeams);
        // For a hostile target, every actor with an occupant from the spotter's team gets the ping
        // on each of its active bodies; the count is of bodies, not players.
        final int mapNotifications = hostileTarget
                ? notifyTeamMaps(tx, spotterTeamId, fact, color)
                : notifyPlayerMaps(tx, fact.playerId(), fact, color);
        final int outlined = hostileTarget
                ? revealTeamOutlines(
                        tx,
                        spotterTeamId,
                        spottedBodyIds,
                        color,
                        BODY_SPOT_OUTLINE_TTL_TICKS
                )
                : revealPlayerOutlines(
                        tx,
                        fact.playerId(),
                        spottedBodyIds,
                        color,
                        BODY_SPOT_OUTLINE_TTL_TICKS
                );
        // Returns ignored when both the map pings and the outlines reach nobody, for example when
        // the spotter is mounted on nothing and the outline port fails.
        if (mapNotifications == 0 && outlined == 0) {
            return ActionReport.ignored("no body spot recipients notified");
        }
        return ActionReport.applied("body spot notified maps=" + mapNotifications + ", outlines=" + outlined);
    }

    public ActionReport handleMunitionFired(
            final MatchTransaction<M> tx,
            final MunitionFiredFact fact
    ) {
        if (tx.state().core().phase() != MatchPhase.RUNNING) {
            return ActionReport.ignored("match is not running");
        }

        // The firing actor is found from the fired body id; a body that does not belong to any
        // actor in the match stops processing here.
        final ActorState sourceActor = tx.actors().actorByBodyId(fact.fireBodyId()).orElse(null);
        if (sourceActor == null || sourceActor.isDeleted()) {
            return ActionReport.ignored("munition source body is outside match");
        }
        // The silent tag overrides every other fire-notification tag on the actor.
        if (sourceActor.hasTag(TdmTags.FIRE_SILENT)) {
            return ActionReport.ignored("munition fire is silent");
        }

        int tacticalMapNotifications = 0;
        // Tactical-map pings go to every team that has no player mounted on the firing actor.
        if (sourceActor.hasTag(TdmTags.FIRE_NOTIFY_TACTICAL_MAP)) {
            final TdmMarkerOptions options = markerOptions(sourceActor, TdmTags.FIRE_NOTIFY_TACTICAL_MAP);
            tacticalMapNotifications = notifyOpponentTeamMaps(tx, sourceActor, fact, options);
        }
        // The radar tag causes no port call in this method, but having it alone is enough to make
        // the report applied.
        final boolean radarPlaceholder = sourceActor.hasTag(TdmTags.FIRE_NOTIFY_RADAR);
        int hudOutlines = 0;
        // HUD outlines show all active bodies of the firing actor to every connected player of the
        // opposing teams, with no distance limit.
        if (sourceActor.hasTag(TdmTags.FIRE_NOTIFY_HUD)) {
            final TdmMarkerOptions options = markerOptions(sourceActor, TdmTags.FIRE_NOTIFY_HUD);
            hudOutlines = revealMunitionFireOutlines(tx, sourceActor, options);
        }
        // Returns ignored when no tag produced an effect, including when tags are present but
        // every port call failed or no team matched.
        if (tacticalMapNotifications == 0 && !radarPlaceholder && hudOutlines == 0) {
            return ActionReport.ignored("munition fire has no notification tags");
        }
        return ActionReport.applied("munition fire notified tacticalMap=" + tacticalMapNotifications
                + ", radarPlaceholder=" + radarPlaceholder + ", hudOutlines=" + hudOutlines);
    }

    /**
     * Called after a hit has been resolved; the result argument decides whether the hit counts,
     * and the fact supplies the attacker and target body ids.
     */
    public ActionReport markHitTarget(
            final MatchTransaction<M> tx,
            final BodyHitFact fact,
            final BodyHitResult result
    ) {
        // 只有已生效且带攻击者身体的命中才会标记目标。
        if (result == null || !result.result().isApplied() || fact.attackerBodyId().isEmpty()) {
            return ActionReport.ignored("body hit has no attacker actor marker");
        }

        // The attacker actor is found from the attacker body, so hits whose attacker body is not
        // part of any actor stop here.
        final ActorState attackerActor = fact.attackerBodyId().flatMap(tx.actors()::actorByBodyId).orElse(null);
        if (attackerActor == null || attackerActor.isDeleted()) {
            return ActionReport.ignored("body hit attacker actor is outside match");
        }
        final ActorState targetActor = tx.actors().actorByBodyId(fact.targetBodyId()).orElse(null);
        if (targetActor == null || targetActor.isDeleted()) {
            return ActionReport.ignored("body hit target actor is unavailable");
        }
        // The silent check comes after both actors are resolved, so a missing actor is reported
        // before silence.
        if (attackerActor.hasTag(TdmTags.HIT_MARK_TARGET_SILENT)) {
            return ActionReport.ignored("body hit target marking is silent");
        }

        int tacticalMapNotifications = 0;
        if (attackerActor.hasTag(TdmTags.HIT_MARK_TARGET_TACTICAL_MAP)) {
            final TdmMarkerOptions options = markerOptions(attackerActor, TdmTags.HIT_MARK_TARGET_TACTICAL_MAP);
            // Map pings are placed at the hit body's pose and sent to actors that carry the
            // attacker's mounted teams.
            tacticalMapNotifications = notifyHitTargetTeamMaps(tx, attackerActor, targetActor.actorId(), fact.targetBodyId(), options);
        }
        final boolean radarPlaceholder = attackerActor.hasTag(TdmTags.HIT_MARK_TARGET_RADAR);
        int hudOutlines = 0;
        if (attackerActor.hasTag(TdmTags.HIT_MARK_TARGET_HUD)) {
            final TdmMarkerOptions options = markerOptions(attackerActor, TdmTags.HIT_MARK_TARGET_HUD);
            // Outlines go only to attacker-team players who are near the hit body.
            hudOutlines = revealHitTargetOutlines(tx, attackerActor, targetActor, fact.targetBodyId(), options);
        }
        if (tacticalMapNotifications == 0 && !radarPlaceholder && hudOutlines == 0) {
            return ActionReport.ignored("body hit has no target marker tags");
        }
        return ActionReport.applied("body hit target marked tacticalMap=" + tacticalMapNotifications
                + ", radarPlaceholder=" + radarPlaceholder + ", hudOutlines=" + hudOutlines);
    }

    /**
     * Outlines every active body of the target actor, but colors it from the teams of the hit
     * body's connected segment only. The result is the number of players reached across all
     * attacker teams.
     */
    private int revealHitTargetOutlines(
            final MatchTransaction<M> tx,
            final ActorState attackerActor,
            final ActorState targetActor,
            final UUID deliveredTargetBodyId,
            final TdmMarkerOptions options
    ) {
        // Recipients come only from teams mounted on the attacker actor; an attacker with nobody
        // mounted marks nothing.
        final Set<TeamId> attackerTeams = tx.state().actorOccupancy().mountedTeams(attackerActor.actorId());
        if (attackerTeams.isEmpty()) {
            return 0;
        }
        final LinkedHashSet<UUID> bodyIds = activeActorBodyIds(targetActor);
        if (bodyIds.isEmpty()) {
            return 0;
        }
        // The hit body's pose is the center for the nearby-player radius test.
        final Optional<WorldPose> targetPose = bodyPoses.pose(tx.core().levelId(), deliveredTargetBodyId);
        if (targetPose.isEmpty()) {
            return 0;
        }
        final Set<TeamId> targetTeams = targetTeams(
                tx,
                targetActor,
                connectedActorBodyIds(tx, Optional.of(targetActor.actorId()), deliveredTargetBodyId)
        );

        // 命中轮廓只发给攻击 actor 搭载队伍中、位于命中身体周围标记半径内的玩家。
        int revealed = 0;
        for (final TeamId teamId : attackerTeams) {
            revealed += revealNearbyTeamOutlines(
                    tx,
                    teamId,
                    bodyIds,
                    spotPingColor(teamId, targetTeams),
                    options.ttlTicks(),
                    targetPose.orElseThrow(),
                    options.radius()
            );
        }
        return revealed;
    }

    /**
     * Shows the firing actor's active bodies to every team not mounted on it, always in the enemy
     * color, and returns the number of players reached.
     */
    private int revealMunitionFireOutlines(
            final MatchTransaction<M> tx,
            final ActorState sourceActor,
            final TdmMarkerOptions options
    ) {
        final Set<TeamId> sourceTeams = tx.state().actorOccupancy().mountedTeams(sourceActor.actorId());
        if (sourceTeams.isEmpty()) {
            return 0;
        }
        final LinkedHashSet<UUID> bodyIds = activeActorBodyIds(sourceActor);
        if (bodyIds.isEmpty()) {
            return 0;
        }

        int revealed = 0;
        // Iterates the match's team list, so a team with no connected players contributes 0.
        for (final TeamState team : tx.teams().teams().values()) {
            if (sourceTeams.contains(team.teamId())) {
                continue;
            }
            revealed += revealTeamOutlines(tx, team.teamId(), bodyIds, SPOT_PING_ENEMY_COLOR, options.ttlTicks());
        }
        return revealed;
    }

    /**
     * Sends one reveal to all connected players of a team and returns that player count on
     * success, or 0 when nobody is connected, the body set is empty, or the port fails.
     */
    private int revealTeamOutlines(
            final MatchTransaction<M> tx,
            final TeamId teamId,
            final Set<UUID> bodyIds,
            final int color,
            final int ttlTicks
    ) {
        // Connected players count even when they are dead or spectating, since no life-state check
        // is made.
        final LinkedHashSet<UUID> playerIds = connectedTeamPlayers(tx, teamId);
        if (playerIds.isEmpty() || bodyIds.isEmpty()) {
            return 0;
        }
        final PortResult result = bodyOutlines.reveal(new BodyOutlineRevealRequest(
                tx.core().levelId(),
                playerIds,
                bodyIds,
                color,
                ttlTicks
        ));
        return result.successful() ? playerIds.size() : 0;
    }

    /**
     * Same as revealTeamOutlines, but only players within the radius of the center receive the
     * reveal.
     */
    private int revealNearbyTeamOutlines(
            final MatchTransaction<M> tx,
            final TeamId teamId,
            final Set<UUID> bodyIds,
            final int color,
            final int ttlTicks,
            final WorldPose center,
            final double radius
    ) {
        final LinkedHashSet<UUID> playerIds = connectedTeamPlayersNear(tx, teamId, center, radius);
        if (playerIds.isEmpty() || bodyIds.isEmpty()) {
            return 0;
        }
        final PortResult result = bodyOutlines.reveal(new BodyOutlineRevealRequest(
                tx.core().levelId(),
                playerIds,
                bodyIds,
                color,
                ttlTicks
        ));
        return result.successful() ? playerIds.size() : 0;
    }

    /**
     * Returns 1 for one successful single-player reveal; a null player or an empty or null body
     * set returns 0 without calling the port.
     */
    private int revealPlayerOutlines(
            final MatchTransaction<M> tx,
            final UUID playerId,
            final Set<UUID> bodyIds,
            final int color,
            final int ttlTicks
    ) {
        if (playerId == null || bodyIds == null || bodyIds.isEmpty()) {
            return 0;
        }
        final PortResult result = bodyOutlines.reveal(new BodyOutlineRevealRequest(
                tx.core().levelId(),
                Set.of(playerId),
                bodyIds,
                color,
                ttlTicks
        ));
        return result.successful() ? 1 : 0;
    }

    private LinkedHashSet<UUID> connectedTeamPlayers(
            final MatchTransaction<M> tx,
            final TeamId teamId
    ) {
        final LinkedHashSet<UUID> playerIds = new LinkedHashSet<>();
        for (final PlayerState player : tx.players().players()) {
            if (player.presence() != PlayerPresence.CONNECTED
                    || player.teamId().filter(teamId::equals).isEmpty()) {
                continue;
            }
            playerIds.add(player.playerId());
        }
        return playerIds;
    }

    /**
     * Selects connected team players whose pose is in the center's level and within the radius,
     * comparing squared distances so no square root is needed.
     */
    private LinkedHashSet<UUID> connectedTeamPlayersNear(
            final MatchTransaction<M> tx,
            final TeamId teamId,
            final WorldPose center,
            final double radius
    ) {
        final LinkedHashSet<UUID> playerIds = new LinkedHashSet<>();
        // Example: radius 48 gives 2304; a player offset by (30, 0, 40) has 900 + 1600 = 2500, so
        // that player is left out.
        final double radiusSquared = radius * radius;
        for (final PlayerState player : tx.players().players()) {
            if (player.presence() != PlayerPresence.CONNECTED
                    || player.teamId().filter(teamId::equals).isEmpty()) {
                continue;
            }
            final Optional<WorldPose> pose = playerPoses.pose(player.playerId());
            // Players without a known pose, or in another level, are never counted as nearby.
            if (pose.isEmpty() || !pose.get().levelId().equals(center.levelId())) {
                continue;
            }
            final double dx = pose.get().x() - center.x();
            final double dy = pose.get().y() - center.y();
            final double dz = pose.get().z() - center.z();
            if (dx * dx + dy * dy + dz * dz <= radiusSquared) {
                playerIds.add(player.playerId());
            }
        }
        return playerIds;
    }

    /**
     * Sends hit-target pings to every attacker team and returns the total number of bodies that
     * accepted a ping.
     */
    private int notifyHitTargetTeamMaps(
            final MatchTransaction<M> tx,
            final ActorState attackerActor,
            final ActorId targetActorId,
            final UUID deliveredTargetBodyId,
            final TdmMarkerOptions options
    ) {
        final Optional<WorldPose> pose = bodyPoses.pose(tx.core().levelId(), deliveredTargetBodyId);
        if (pose.isEmpty()) {
            return 0;
        }
        final Set<TeamId> attackerTeams = tx.state().actorOccupancy().mountedTeams(attackerActor.actorId());
        if (attackerTeams.isEmpty()) {
            return 0;
        }
        // The target is looked up again by id and re-checked, since this helper takes only the
        // actor id.
        final ActorState targetActor = tx.actors().actor(targetActorId).orElse(null);
        if (targetActor == null || targetActor.isDeleted()) {
            return 0;
        }
        final Set<TeamId> targetTeams = targetTeams(
                tx,
                targetActor,
                connectedActorBodyIds(tx, Optional.of(targetActorId), deliveredTargetBodyId)
        );

        // 命中地图标记只投送给搭载攻击者的队伍。
        int notified = 0;
        // The slot is built from the hit body id, so every hit on the same body uses the same slot
        // string.
        final String slot = "tdm:body_hit_target:" + deliveredTargetBodyId;
        for (final TeamId teamId : attackerTeams) {
            // Only x and z of the pose are sent, since the map request takes a horizontal
            // position.
            notified += notifyTeamMaps(
                    tx,
                    teamId,
                    slot,
                    pose.get().x(),
                    pose.get().z(),
                    spotPingColor(teamId, targetTeams),
                    SPOT_PING_RADIUS,
                    options.ttlTicks()
            );
        }
        return notified;
    }

    /**
     * When the actor has no parameters for the tag, null is handed to TdmMarkerOptions.parse.
     */
    private TdmMarkerOptions markerOptions(
            final ActorState actor,
            final ArcadeTag tag
    ) {
        final JsonObject params = actor.tagParams(tag).orElse(null);
        return TdmMarkerOptions.parse(params);
    }

    /**
     * Returns either a one-element set holding the stable team, or the teams of players mounted on
     * the given bodies, which may be empty (neutral) or hold several teams.
     */
    private Set<TeamId> targetTeams(
            final MatchTransaction<M> tx,
            final ActorState actor,
            final Set<UUID> bodyIds
    ) {
        // 优先使用稳定的队伍归属；没有时按这些身体上搭载玩家所在的队伍判断。
        final Optional<TeamId> stableTeam = stableTeams.resolve(tx, actor);
        return stableTeam
                .map(Set::of)
                .orElseGet(() -> mountedTeamsOnBodyIds(tx, bodyIds));
    }

    /**
     * Pings the fire position for every team not mounted on the firing actor, using one slot per
     * fired body, and returns the number of bodies that accepted a ping.
     */
    private int notifyOpponentTeamMaps(
            final MatchTransaction<M> tx,
            final ActorState sourceActor,
            final MunitionFiredFact fact,
            final TdmMarkerOptions options
    ) {
        final Set<TeamId> sourceTeams = tx.state().actorOccupancy().mountedTeams(sourceActor.actorId());
        if (sourceTeams.isEmpty()) {
            return 0;
        }
        int notified = 0;
        final String slot = "tdm:munition_fire:" + fact.fireBodyId();
        for (final TeamState team : tx.teams().teams().values()) {
            if (sourceTeams.contains(team.teamId())) {
                continue;
            }
            notified += notifyTeamMaps(
                    tx,
                    team.teamId(),
                    slot,
                    fact.firePose().x(),
                    fact.firePose().z(),
                    SPOT_PING_ENEMY_COLOR,
                    SPOT_PING_RADIUS,
                    options.ttlTicks()
            );
        }
        return notified;
    }

    /**
     * Friendly wins whenever the spotter's team is among the targets. Example: targets {A, B} seen
     * by team A give the friendly color here, but the enemy color in bodySpotColor.
     */
    private static int spotPingColor(final TeamId spotterTeamId, final Set<TeamId> targetTeams) {
        if (targetTeams.isEmpty()) {
            return SPOT_PING_NEUTRAL_COLOR;
        }
        if (targetTeams.contains(spotterTeamId)) {
            return SPOT_PING_FRIENDLY_COLOR;
        }
        return SPOT_PING_ENEMY_COLOR;
    }

    /**
     * Enemy wins whenever any target team differs from the spotter's team, so a target shared by
     * the spotter's team and another team counts as enemy.
     */
    private static int bodySpotColor(final TeamId spotterTeamId, final Set<TeamId> targetTeams) {
        if (targetTeams.isEmpty()) {
            return SPOT_PING_NEUTRAL_COLOR;
        }
        if (hostileTo(spotterTeamId, targetTeams)) {
            return SPOT_PING_ENEMY_COLOR;
        }
        return SPOT_PING_FRIENDLY_COLOR;
    }

    /**
     * A null or empty target set is never hostile, so teamless targets take the neutral path in
     * handleBodySpotted.
     */
    private static boolean hostileTo(final TeamId teamId, final Set<TeamId> targetTeams) {
        return targetTeams != null && targetTeams.stream().anyMatch(targetTeam -> !targetTeam.equals(teamId));
    }

    /**
     * Spot pings use one slot per spotted body, sit at the spot pose, and use the fixed spot
     * radius and lifetime.
     */
    private int notifyTeamMaps(
            final MatchTransaction<M> tx,
            final TeamId teamId,
            final BodySpottedFact fact,
            final int color
    ) {
        return notifyTeamMaps(
                tx,
                teamId,
                "tdm:spot:" + fact.bodyId(),
                fact.spotPose().x(),
                fact.spotPose().z(),
                color,
                SPOT_PING_RADIUS,
                SPOT_PING_TTL_TICKS
        );
    }

    /**
     * Sends the spot ping only to actors on which the spotter is mounted on an active body.
     */
    private int notifyPlayerMaps(
            final MatchTransaction<M> tx,
            final UUID playerId,
            final BodySpottedFact fact,
            final int color
    ) {
        return notifyActorMaps(
                tx,
                mountedActorIds(tx, playerId),
                "tdm:spot:" + fact.bodyId(),
                fact.spotPose().x(),
                fact.spotPose().z(),
                color,
                SPOT_PING_RADIUS,
                SPOT_PING_TTL_TICKS
        );
    }

    /**
     * Sends one map notification per active body of every actor that has an occupant from the
     * team, and counts bodies that accepted it, not players.
     */
    private int notifyTeamMaps(
            final MatchTransaction<M> tx,
            final TeamId teamId,
            final String slot,
            final double x,
            final double z,
            final int color,
            final double radius,
            final int ttlTicks
    ) {
        // 只通知有该队友军占用者的 actor，逐个身体下发地图标记。
        int notified = 0;
        for (final ActorState actor : tx.actors().actors()) {
            if (actor.isDeleted() || !tx.state().actorOccupancy().hasFriendlyOccupant(actor.actorId(), teamId)) {
                continue;
            }
            for (final BodyState body : actor.bodies()) {
                if (body.lifecycle() == BodyLifecycle.DELETED) {
                    continue;
                }
                final PortResult result = mapNotifications.notify(new MapNotificationRequest(
                        tx.core().levelId(),
                        body.bodyId(),
                        slot,
                        x,
                        z,
                        color,
                        radius,
                        ttlTicks
                ));
                if (result.successful()) {
                    notified++;
                }
            }
        }
        return notified;
    }

    /**
     * Same per-body sending as notifyTeamMaps, but over a fixed set of actor ids; ids that no
     * longer resolve or are deleted are skipped.
     */
    private int notifyActorMaps(
            final MatchTransaction<M> tx,
            final Set<ActorId> actorIds,
            final String slot,
            final double x,
            final double z,
            final int color,
            final double radius,
            final int ttlTicks
    ) {
        int notified = 0;
        for (final ActorId actorId : actorIds) {
            final ActorState actor = tx.actors().actor(actorId).orElse(null);
            if (actor == null || actor.isDeleted()) {
                continue;
            }
            for (final BodyState body : actor.bodies()) {
                if (body.lifecycle() == BodyLifecycle.DELETED) {
                    continue;
                }
                final PortResult result = mapNotifications.notify(new MapNotificationRequest(
                        tx.core().levelId(),
                        body.bodyId(),
                        slot,
                        x,
                        z,
                        color,
                        radius,
                        ttlTicks
                ));
                if (result.successful()) {
                    notified++;
                }
            }
        }
        return notified;
    }

    /**
     * Collects actors where the player is mounted on any active body; the inner loop stops at the
     * first match, so each actor is added once.
     */
    private LinkedHashSet<ActorId> mountedActorIds(
            final MatchTransaction<M> tx,
            final UUID playerId
    ) {
        final LinkedHashSet<ActorId> actorIds = new LinkedHashSet<>();
        if (playerId == null) {
            return actorIds;
        }
        for (final ActorState actor : tx.actors().actors()) {
            if (actor.isDeleted()) {
                continue;
            }
            for (final BodyState body : actor.bodies()) {
                if (body.lifecycle() != BodyLifecycle.DELETED
                        && body.mountSnapshot().mountedPlayers().contains(playerId)) {
                    actorIds.add(actor.actorId());
                    break;
                }
            }
        }
        return actorIds;
    }

    /**
     * Teams of players mounted on the connected segment that holds the body.
     */
    private Set<TeamId> mountedTeamsOnConnectedSegment(
            final MatchTransaction<M> tx,
            final ActorId actorId,
            final UUID bodyId
    ) {
        return mountedTeamsOnBodyIds(tx, connectedActorBodyIds(tx, Optional.of(actorId), bodyId));
    }

    /**
     * Body ids that do not resolve and mounted players without a team add nothing; the result is
     * an unmodifiable copy, so its order is not kept.
     */
    private Set<TeamId> mountedTeamsOnBodyIds(
            final MatchTransaction<M> tx,
            final Set<UUID> bodyIds
    ) {
        final LinkedHashSet<TeamId> teams = new LinkedHashSet<>();
        for (final UUID connectedBodyId : bodyIds) {
            tx.actors().body(connectedBodyId).ifPresent(body -> body.mountSnapshot().mountedPlayers().forEach(playerId ->
                    tx.players().player(playerId).flatMap(PlayerState::teamId).ifPresent(teams::add)));
        }
        return Set.copyOf(teams);
    }

    /**
     * Finds the active connected segment of an actor that holds the body. With no actor id, the
     * body is returned alone without checking whether it is active; a missing or deleted actor
     * gives an empty set.
     */
    private LinkedHashSet<UUID> connectedActorBodyIds(
            final MatchTransaction<M> tx,
            final Optional<ActorId> actorId,
            final UUID bodyId
    ) {
        if (actorId.isEmpty()) {
            return new LinkedHashSet<>(Set.of(bodyId));
        }
        final ActorState actor = tx.actors().actor(actorId.get()).orElse(null);
        if (actor == null || actor.isDeleted()) {
            return new LinkedHashSet<>();
        }
        final LinkedHashSet<UUID> activeBodyIds = activeActorBodyIds(actor);
        // 取连通域快照中包含该身体的活跃分量；没有可用分量时，只在该身体仍活跃时返回它自己。
        return tx.mode()
                .requireModule(BodyTopologyStateModule.class)
                .actorConnectivity(actorId.get())
                .map(snapshot -> snapshot.componentContaining(bodyId, activeBodyIds))
                .filter(component -> !component.isEmpty())
                .orElseGet(() -> activeBodyIds.contains(bodyId) ? new LinkedHashSet<>(Set.of(bodyId)) : new LinkedHashSet<>());
    }

    /**
     * Lists the ids of the actor's bodies that are not DELETED, in body order; every pose, outline
     * and team lookup in this class is built on this set.
     */
    private static LinkedHashSet<UUID> activeActorBodyIds(final ActorState actor) {
        final LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
        for (final BodyState body : actor.bodies()) {
            if (body.lifecycle() != BodyLifecycle.DELETED) {
                bodyIds.add(body.bodyId());
            }
        }
        return bodyIds;
    }
}
