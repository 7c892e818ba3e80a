/*
 * Keeps the mutable state of a capture match by installing a set of state modules and forwarding
 * the shared battle interface to them. The constructor first clamps or replaces the configured
 * numbers, then registers each module under its class so later accessors can fetch it with
 * requireModule. Only the ending, cleanup, explosion and warmup settings stay as fields here, and
 * they are passed into module calls when needed. The score-changing methods watch for the first
 * appearance of a winner and then start the ending phase, which endingElapsed measures against
 * endingDurationTicks. winnerTeamId gives a stored match conclusion precedence over the
 * score-limit winner.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackBuffer;
import com.brabefen.taov.arcade.runtime.match.mode.common.MatchConclusion;
import com.brabefen.taov.arcade.runtime.match.mode.common.PlayerKillStats;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActionAreaStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorCleanupStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorDamageStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorQuotaStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyDestroyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyTopologyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.DamageFeedbackStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.DeploymentStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.MatchClockStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.MatchResultStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ScoringStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.TeamBalanceStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.ActorDamageState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorExplosion;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorInitialMass;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingBodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingDeployMount;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmActorConnectivityState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmDamageDisposition;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmKillFeedEntry;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.ModularMatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

public final class CaptureModeState extends ModularMatchModeState implements SharedBattleModeState {
    /**
     * Default settings. The constructor uses several of them as fallbacks when a configured ratio,
     * power or score value is not positive, or not finite.
     */
    public static final long DEFAULT_ENDING_DURATION_TICKS = 200;
    public static final long DEFAULT_UNOCCUPIED_ACTOR_CLEANUP_TICKS = 1200;
    public static final double DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO = 0.35;
    /**
     * Wreck damage uses the same ratio as actor explosion; wreckDamageMassRatio reads the explode
     * ratio rather than a separate field.
     */
    public static final double DEFAULT_WRECK_DAMAGE_MASS_RATIO = DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO;
    /**
     * Wrecked actors are cleaned up after this fraction of the unoccupied delay, for example 1200
     * ticks times 1/3 gives 400 ticks in cleanupTicksFor.
     */
    public static final double DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER = 1.0 / 3.0;
    public static final double DEFAULT_PLAYER_KILL_SCORE = 1.0;
    public static final double DEFAULT_DESTROY_SCORE_MULTIPLIER = 1.0;
    public static final double DEFAULT_REDEPLOY_PENALTY_SCORE = 1.0;
    public static final double DEFAULT_MIXED_HIT_SCORE_MULTIPLIER = 0.1;
    public static final double DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER = 0.5;
    public static final double DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER = 0.1;
    public static final long DEFAULT_DESTROYED_ACTOR_CLEANUP_DELAY_TICKS = 20;
    public static final int DEFAULT_ACTION_AREA_GRACE_TICKS = 200;
    public static final double DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER = 12.0;
    public static final long DEFAULT_INITIAL_MASS_WARMUP_TICKS = 10;
    public static final long DEFAULT_MATCH_DURATION_TICKS = 0;
    public static final long DEFAULT_CAPTURE_DURATION_TICKS = 200;
    public static final long DEFAULT_CAPTURE_SCORE_INTERVAL_TICKS = 20;
    public static final double DEFAULT_CAPTURE_SCORE_PER_INTERVAL = 1.0;
    public static final long DEFAULT_PLAYER_CAPTURE_SCORE_INTERVAL_TICKS = 20;
    public static final double DEFAULT_PLAYER_CAPTURE_SCORE_PER_INTERVAL = 1.0;
    public static final long DEFAULT_PLAYER_DEFENSE_SCORE_INTERVAL_TICKS = 100;
    public static final double DEFAULT_PLAYER_DEFENSE_SCORE_PER_INTERVAL = 0.25;
    public static final int DEFAULT_MAX_CAPTURE_PLAYERS = 4;

    private final long endingDurationTicks;
    private final long unoccupiedActorCleanupTicks;
    private final double actorExplodeDamageMassRatio;
    private final double wreckCleanupTickMultiplier;
    private final long destroyedActorCleanupDelayTicks;
    private final double destroyedActorExplosionPower;
    private final long initialMassWarmupTicks;
    /**
     * Starts false, and only the setter below changes it.
     */
    private boolean lockDeploymentTeamActors;
    /**
     * A value of -1 means the ending has not begun. beginEnding sets it once, to a non-negative
     * tick.
     */
    private long endingStartedTick = -1L;

    public CaptureModeState(
            double scoreLimit,
            long endingDurationTicks,
            long unoccupiedActorCleanupTicks,
            double actorExplodeDamageMassRatio,
            double wreckCleanupTickMultiplier,
            long destroyedActorCleanupDelayTicks,
            double playerKillScore,
            double destroyScoreMultiplier,
            double redeployPenaltyScore,
            double mixedHitScoreMultiplier,
            double friendlyFirePenaltyMultiplier,
            double mixedDestroyCreditMultiplier,
            int actionAreaGraceTicks,
            double destroyedActorExplosionPower,
            long initialMassWarmupTicks,
            long matchDurationTicks,
            long captureDurationTicks,
            long captureScoreIntervalTicks,
            double captureScorePerInterval,
            long playerCaptureScoreIntervalTicks,
            double playerCaptureScorePerInterval,
            long playerDefenseScoreIntervalTicks,
            double playerDefenseScorePerInterval,
            int maxCapturePlayers
    ) {
        // A negative duration becomes 0, so endingElapsed can turn true on the same tick the
        // ending began.
        this.endingDurationTicks = Math.max(0L, endingDurationTicks);
        // Kept at least 1 because cleanupTicksFor returns it directly for intact actors and
        // multiplies it for wrecked ones.
        this.unoccupiedActorCleanupTicks = Math.max(1L, unoccupiedActorCleanupTicks);
        // A ratio of zero or less, NaN or infinity falls back to 0.35. Every damage and
        // initial-mass call below passes this sanitized value to the damage module.
        this.actorExplodeDamageMassRatio = positiveOrDefault(
                actorExplodeDamageMassRatio,
                DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO
        );
        // A non-positive or non-finite multiplier falls back to 1/3.
        this.wreckCleanupTickMultiplier = positiveOrDefault(
                wreckCleanupTickMultiplier,
                DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER
        );
        // Clamped only to 0 here; cleanupTicksFor raises it to at least 1 when used.
        this.destroyedActorCleanupDelayTicks = Math.max(0L, destroyedActorCleanupDelayTicks);
        this.destroyedActorExplosionPower = positiveOrDefault(
                destroyedActorExplosionPower,
                DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER
        );
        // The warmup length is supplied by beginActorInitialMassWarmup, so callers pass only the
        // start tick.
        this.initialMassWarmupTicks = Math.max(0L, initialMassWarmupTicks);
        // Every private module accessor and delegating method depends on the module being
        // registered here under its class. The deployment module also produces actor ids through
        // nextActorId.
        installModule(DeploymentStateModule.class, new DeploymentStateModule("capture-actor-"));
        installModule(ActorDamageStateModule.class, new ActorDamageStateModule());
        installModule(ActorCleanupStateModule.class, new ActorCleanupStateModule());
        // The grace tick count is passed as given, without the clamping applied to the other tick
        // settings.
        installModule(ActionAreaStateModule.class, new ActionAreaStateModule(actionAreaGraceTicks));
        installModule(BodyTopologyStateModule.class, new BodyTopologyStateModule());
        installModule(BodyDestroyStateModule.class, new BodyDestroyStateModule());
        installModule(DamageFeedbackStateModule.class, new DamageFeedbackStateModule());
        installModule(ActorQuotaStateModule.class, new ActorQuotaStateModule());
        // Every capture interval and the capture duration are forced to at least 1 tick, so a
        // configured 0 becomes 1. Each per-interval score falls back to its default unless it is
        // positive and finite, and the player cap is at least 1.
        installModule(
                CapturePointStateModule.class,
                new CapturePointStateModule(
                        Math.max(1L, captureDurationTicks),
                        Math.max(1L, captureScoreIntervalTicks),
                        positiveOrDefault(captureScorePerInterval, DEFAULT_CAPTURE_SCORE_PER_INTERVAL),
                        Math.max(1L, playerCaptureScoreIntervalTicks),
                        positiveOrDefault(playerCaptureScorePerInterval, DEFAULT_PLAYER_CAPTURE_SCORE_PER_INTERVAL),
                        Math.max(1L, playerDefenseScoreIntervalTicks),
                        positiveOrDefault(playerDefenseScorePerInterval, DEFAULT_PLAYER_DEFENSE_SCORE_PER_INTERVAL),
                        Math.max(1, maxCapturePlayers)
                )
        );
        // The match duration is passed unchanged, so the default of 0 reaches the clock module as
        // is.
        installModule(MatchClockStateModule.class, new MatchClockStateModule(matchDurationTicks));
        installModule(MatchResultStateModule.class, new MatchResultStateModule());
        installModule(TeamBalanceStateModule.class, new TeamBalanceStateModule());
        // The score limit falls back to 1.0 rather than a named constant. Kill, destroy and
        // redeploy scores must be positive. The three multipliers accept 0 but not negative
        // values, so 0 is kept while -0.2 or NaN becomes the default.
        installModule(ScoringStateModule.class, new ScoringStateModule(
                positiveOrDefault(scoreLimit, 1.0),
                positiveOrDefault(playerKillScore, DEFAULT_PLAYER_KILL_SCORE),
                positiveOrDefault(destroyScoreMultiplier, DEFAULT_DESTROY_SCORE_MULTIPLIER),
                positiveOrDefault(redeployPenaltyScore, DEFAULT_REDEPLOY_PENALTY_SCORE),
                nonNegativeOrDefault(mixedHitScoreMultiplier, DEFAULT_MIXED_HIT_SCORE_MULTIPLIER),
                nonNegativeOrDefault(friendlyFirePenaltyMultiplier, DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER),
                nonNegativeOrDefault(mixedDestroyCreditMultiplier, DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER)
        ));
    }

    /**
     * Read back from the scoring module, which holds the sanitized limit.
     */
    @Override
    public double scoreLimit() {
        return scoringState().scoreLimit();
    }

    @Override
    public long endingDurationTicks() {
        return endingDurationTicks;
    }

    @Override
    public long unoccupiedActorCleanupTicks() {
        return unoccupiedActorCleanupTicks;
    }

    /**
     * Alias kept for the wreck naming; it returns the same value as actorExplodeDamageMassRatio.
     */
    public double wreckDamageMassRatio() {
        return actorExplodeDamageMassRatio();
    }

    @Override
    public double actorExplodeDamageMassRatio() {
        return actorExplodeDamageMassRatio;
    }

    @Override
    public double wreckCleanupTickMultiplier() {
        return wreckCleanupTickMultiplier;
    }

    @Override
    public long destroyedActorCleanupDelayTicks() {
        return destroyedActorCleanupDelayTicks;
    }

    @Override
    public double playerKillScore() {
        return scoringState().playerKillScore();
    }

    @Override
    public double destroyScoreMultiplier() {
        return scoringState().destroyScoreMultiplier();
    }

    @Override
    public double redeployPenaltyScore() {
        return scoringState().redeployPenaltyScore();
    }

    @Override
    public double mixedHitScoreMultiplier() {
        return scoringState().mixedHitScoreMultiplier();
    }

    @Override
    public double friendlyFirePenaltyMultiplier() {
        return scoringState().friendlyFirePenaltyMultiplier();
    }

    @Override
    public double mixedDestroyCreditMultiplier() {
        return scoringState().mixedDestroyCreditMultiplier();
    }

    /**
     * Read from the action area module, which received the raw constructor argument.
     */
    @Override
    public int actionAreaGraceTicks() {
        return actionAreaState().graceTicks();
    }

    @Override
    public double destroyedActorExplosionPower() {
        return destroyedActorExplosionPower;
    }

    @Override
    public long initialMassWarmupTicks() {
        return initialMassWarmupTicks;
    }

    @Override
    public boolean lockDeploymentTeamActors() {
        return lockDeploymentTeamActors;
    }

    /**
     * Overloads the interface getter as a setter; nothing else in this class writes the flag.
     */
    public void lockDeploymentTeamActors(boolean lockDeploymentTeamActors) {
        this.lockDeploymentTeamActors = lockDeploymentTeamActors;
    }

    /**
     * Each helper looks the module up on every call instead of caching it in a field.
     */
    private DeploymentStateModule deploymentState() {
        return requireModule(DeploymentStateModule.class);
    }

    private ActorDamageStateModule actorDamageState() {
        return requireModule(ActorDamageStateModule.class);
    }

    private ActorCleanupStateModule actorCleanupState() {
        return requireModule(ActorCleanupStateModule.class);
    }

    private ActionAreaStateModule actionAreaState() {
        return requireModule(ActionAreaStateModule.class);
    }

    private BodyTopologyStateModule bodyTopologyState() {
        return requireModule(BodyTopologyStateModule.class);
    }

    private ScoringStateModule scoringState() {
        return requireModule(ScoringStateModule.class);
    }

    /**
     * The main action area is stored in the action area module, next to the per-player grace
     * counters.
     */
    @Override
    public Optional<BoxAreaGeometry> actionMainArea() {
        return actionAreaState().mainArea();
    }

    @Override
    public void actionMainArea(BoxAreaGeometry actionMainArea) {
        actionAreaState().mainArea(actionMainArea);
    }

    /**
     * Team scores, player stats, the kill feed and team or player registration are all held by the
     * scoring module.
     */
    @Override
    public double score(TeamId teamId) {
        return scoringState().score(teamId);
    }

    @Override
    public Map<TeamId, Double> scoreByTeam() {
        return scoringState().scoreByTeam();
    }

    @Override
    public PlayerKillStats playerStats(UUID playerId) {
        return scoringState().playerStats(playerId);
    }

    @Override
    public Map<UUID, PlayerKillStats> playerStatsById() {
        return scoringState().playerStatsById();
    }

    /**
     * The per-player grace counters below are kept in the action area module; this class only
     * forwards the calls.
     */
    @Override
    public OptionalInt actionAreaGraceTicks(UUID playerId) {
        return actionAreaState().graceTicks(playerId);
    }

    @Override
    public int actionAreaGraceTicksOrDefault(UUID playerId) {
        return actionAreaState().graceTicksOrDefault(playerId);
    }

    @Override
    public void resetActionAreaGraceTicks(UUID playerId) {
        actionAreaState().resetGraceTicks(playerId);
    }

    @Override
    public int decrementActionAreaGraceTicks(UUID playerId) {
        return actionAreaState().decrementGraceTicks(playerId);
    }

    /**
     * Deploy rooms, pending deploy mounts and dynamic deploy areas all live in the deployment
     * module.
     */
    @Override
    public Optional<ArenaAreaId> deployRoom(UUID playerId) {
        return deploymentState().deployRoom(playerId);
    }

    @Override
    public Map<UUID, ArenaAreaId> deployRoomByPlayer() {
        return deploymentState().deployRoomByPlayer();
    }

    @Override
    public void deployRoom(UUID playerId, ArenaAreaId areaId) {
        deploymentState().deployRoom(playerId, areaId);
    }

    @Override
    public Optional<PendingDeployMount> pendingDeployMount(UUID playerId) {
        return deploymentState().pendingDeployMount(playerId);
    }

    @Override
    public Map<UUID, PendingDeployMount> pendingDeployMountsByPlayer() {
        return deploymentState().pendingDeployMountsByPlayer();
    }

    @Override
    public List<PendingDeployMount> pendingDeployMounts() {
        return deploymentState().pendingDeployMounts();
    }

    @Override
    public void pendingDeployMount(PendingDeployMount pendingDeployMount) {
        deploymentState().pendingDeployMount(pendingDeployMount);
    }

    @Override
    public void removePendingDeployMount(UUID playerId) {
        deploymentState().removePendingDeployMount(playerId);
    }

    /**
     * Pending body splits and lifecycle records are kept in the body topology module, which also
     * holds actor connectivity. The expire methods pass the current tick and a time-to-live, and
     * return the module's count.
     */
    @Override
    public void pendingBodySplit(UUID sourceBodyId, List<UUID> newBodyIds, long gameTick) {
        bodyTopologyState().pendingBodySplit(sourceBodyId, newBodyIds, gameTick);
    }

    @Override
    public Map<UUID, List<UUID>> pendingBodySplitsBySource() {
        return bodyTopologyState().pendingBodySplitsBySource();
    }

    @Override
    public void removePendingBodySplitSource(UUID sourceBodyId) {
        bodyTopologyState().removePendingBodySplitSource(sourceBodyId);
    }

    @Override
    public int expirePendingBodySplits(long gameTick, long ttlTicks) {
        return bodyTopologyState().expirePendingBodySplits(gameTick, ttlTicks);
    }

    @Override
    public void pendingBodyLifecycle(UUID bodyId, BodyLifecycle lifecycle, WorldPose lastKnownPose, long gameTick) {
        bodyTopologyState().pendingBodyLifecycle(bodyId, lifecycle, lastKnownPose, gameTick);
    }

    @Override
    public List<PendingBodyLifecycle> pendingBodyLifecycles() {
        return bodyTopologyState().pendingBodyLifecycles();
    }

    @Override
    public void removePendingBodyLifecycle(UUID bodyId) {
        bodyTopologyState().removePendingBodyLifecycle(bodyId);
    }

    @Override
    public int expirePendingBodyLifecycles(long gameTick, long ttlTicks) {
        return bodyTopologyState().expirePendingBodyLifecycles(gameTick, ttlTicks);
    }

    @Override
    public Optional<DynamicDeployAreaState> dynamicDeployArea(ArenaAreaId runtimeAreaId) {
        return deploymentState().dynamicDeployArea(runtimeAreaId);
    }

    @Override
    public List<DynamicDeployAreaState> dynamicDeployAreas() {
        return deploymentState().dynamicDeployAreas();
    }

    @Override
    public void dynamicDeployArea(DynamicDeployAreaState area) {
        deploymentState().dynamicDeployArea(area);
    }

    @Override
    public int expireDynamicDeployAreas(long gameTick, long ttlTicks) {
        return deploymentState().expireDynamicDeployAreas(gameTick, ttlTicks);
    }

    /**
     * Unoccupied-since ticks and pending explosions are both held by the actor cleanup module.
     */
    @Override
    public OptionalLong unoccupiedSinceTick(ActorId actorId) {
        return actorCleanupState().unoccupiedSinceTick(actorId);
    }

    @Override
    public Map<ActorId, Long> unoccupiedSinceTickByActor() {
        return actorCleanupState().unoccupiedSinceTickByActor();
    }

    @Override
    public long markActorUnoccupied(ActorId actorId, long gameTick) {
        return actorCleanupState().markActorUnoccupied(actorId, gameTick);
    }

    @Override
    public void clearActorUnoccupied(ActorId actorId) {
        actorCleanupState().clearActorUnoccupied(actorId);
    }

    @Override
    public Optional<ActorDamageState> actorDamage(ActorId actorId) {
        return actorDamageState().actorDamage(actorId);
    }

    @Override
    public Map<ActorId, ActorDamageState> actorDamageById() {
        return actorDamageState().actorDamageById();
    }

    @Override
    public Optional<PendingActorInitialMass> pendingActorInitialMass(ActorId actorId) {
        return actorDamageState().pendingActorInitialMass(actorId);
    }

    @Override
    public List<PendingActorInitialMass> pendingActorInitialMasses() {
        return actorDamageState().pendingActorInitialMasses();
    }

    /**
     * Adds the configured warmup length, so callers supply only the actor and the current tick.
     */
    @Override
    public void beginActorInitialMassWarmup(ActorId actorId, long gameTick) {
        actorDamageState().beginActorInitialMassWarmup(actorId, gameTick, initialMassWarmupTicks);
    }

    @Override
    public void observePendingActorInitialMass(ActorId actorId, double mass, long gameTick) {
        actorDamageState().observePendingActorInitialMass(actorId, mass, gameTick);
    }

    /**
     * Completion passes the explode ratio along, so the module uses the same sanitized ratio as
     * the damage records.
     */
    @Override
    public OptionalDouble completePendingActorInitialMass(ActorId actorId, long gameTick) {
        return actorDamageState().completePendingActorInitialMass(actorId, gameTick, actorExplodeDamageMassRatio);
    }

    @Override
    public void removePendingActorInitialMass(ActorId actorId) {
        actorDamageState().removePendingActorInitialMass(actorId);
    }

    @Override
    public Optional<TdmActorConnectivityState> actorConnectivity(ActorId actorId) {
        return bodyTopologyState().actorConnectivity(actorId);
    }

    @Override
    public Map<ActorId, TdmActorConnectivityState> actorConnectivityById() {
        return bodyTopologyState().actorConnectivityById();
    }

    @Override
    public void actorConnectivity(ActorId actorId, List<Set<UUID>> components, long gameTick) {
        bodyTopologyState().actorConnectivity(actorId, components, gameTick);
    }

    @Override
    public void clearActorConnectivity(ActorId actorId) {
        bodyTopologyState().clearActorConnectivity(actorId);
    }

    @Override
    public List<PendingActorExplosion> pendingActorExplosions() {
        return actorCleanupState().pendingExplosions();
    }

    @Override
    public void pendingActorExplosion(PendingActorExplosion explosion) {
        actorCleanupState().pendingExplosion(explosion);
    }

    @Override
    public void removePendingActorExplosion(ActorId actorId) {
        actorCleanupState().removePendingExplosion(actorId);
    }

    /**
     * Remembering a known initial mass also hands over the explode ratio, in the same way as
     * completion after warmup.
     */
    @Override
    public void rememberActorInitialMass(ActorId actorId, double initialMass) {
        actorDamageState().rememberActorInitialMass(actorId, initialMass, actorExplodeDamageMassRatio);
    }

    @Override
    public ActorDamageState recordActorDamage(ActorId actorId, double damage, long gameTick) {
        return actorDamageState().recordActorDamage(actorId, damage, gameTick, actorExplodeDamageMassRatio);
    }

    @Override
    public ActorDamageState recordActorHitDamage(
            ActorId actorId,
            UUID playerId,
            TeamId teamId,
            TdmDamageDisposition disposition,
            double damage,
            long gameTick
    ) {
        // The attacking player and team must be non-null; the actor id is forwarded without a
        // check here.
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(teamId, "teamId");
        // A missing disposition is recorded as NEUTRAL rather than rejected.
        TdmDamageDisposition normalizedDisposition = disposition == null ? TdmDamageDisposition.NEUTRAL : disposition;
        return actorDamageState().recordActorHitDamage(
                actorId,
                playerId,
                teamId,
                normalizedDisposition,
                damage,
                gameTick,
                actorExplodeDamageMassRatio
        );
    }

    @Override
    public ActorDamageState recordActorStructuralDamage(ActorId actorId, double damage, long gameTick) {
        return actorDamageState().recordActorStructuralDamage(actorId, damage, gameTick, actorExplodeDamageMassRatio);
    }

    @Override
    public boolean actorWrecked(ActorId actorId) {
        return actorDamageState().actorWrecked(actorId);
    }

    @Override
    public boolean actorDestroyed(ActorId actorId) {
        return actorDamageState().actorDestroyed(actorId);
    }

    /**
     * Picks the cleanup delay from the actor's damage state. With the defaults, a destroyed actor
     * waits 20 ticks, an intact one 1200, and a wrecked one floor(1200 × 1/3) = 400.
     */
    @Override
    public long cleanupTicksFor(ActorId actorId) {
        // Destroyed is checked first, so a destroyed actor gets the short delay even if it also
        // counts as wrecked. A configured delay of 0 becomes 1.
        if (actorDestroyed(actorId)) {
            return Math.max(1L, destroyedActorCleanupDelayTicks);
        }
        // Actors that are neither destroyed nor wrecked get the full unoccupied delay.
        if (!actorWrecked(actorId)) {
            return unoccupiedActorCleanupTicks;
        }
        // Floor and a floor of 1 keep the result at least 1 tick. For example, 1200 × 0.0001 =
        // 0.12 floors to 0 and is raised to 1.
        return Math.max(1L, (long) Math.floor(unoccupiedActorCleanupTicks * wreckCleanupTickMultiplier));
    }

    @Override
    public Optional<TeamId> winnerTeamId() {
        // The time-limit result lives in MatchResultStateModule; without one the score limit decides.
        var conclusion = requireModule(MatchResultStateModule.class).conclusion();
        // When any conclusion is stored, the score winner is ignored. A conclusion that is not a
        // TeamVictory yields an empty result.
        return conclusion.isEmpty() ? scoringState().winnerTeamId() : conclusion
                .filter(MatchConclusion.TeamVictory.class::isInstance)
                .map(MatchConclusion.TeamVictory.class::cast)
                .map(MatchConclusion.TeamVictory::teamId);
    }

    @Override
    public OptionalLong endingStartedTick() {
        // Converts the -1 sentinel into an empty value.
        return endingStartedTick < 0L ? OptionalLong.empty() : OptionalLong.of(endingStartedTick);
    }

    @Override
    public void beginEnding(long gameTick) {
        // Only the first call takes effect, so repeated winner detections keep the original start
        // tick. A negative tick is clamped to 0 so it is not mistaken for the sentinel.
        if (endingStartedTick < 0L) {
            endingStartedTick = Math.max(0L, gameTick);
        }
    }

    @Override
    public boolean endingElapsed(long gameTick) {
        // False until the ending has begun. For example, an ending started at tick 500 with a
        // duration of 200 has elapsed from tick 700 on.
        return endingStartedTick >= 0L
                && Math.max(0L, gameTick) >= endingStartedTick + endingDurationTicks;
    }

    @Override
    public List<TdmKillFeedEntry> killFeed() {
        return scoringState().killFeed();
    }

    @Override
    public DamageFeedbackBuffer damageFeedback() {
        // The feedback buffer is owned by its own module; callers get that module's buffer object.
        return requireModule(DamageFeedbackStateModule.class).buffer();
    }

    @Override
    public void ensureTeam(TeamId teamId) {
        scoringState().ensureTeam(teamId);
    }

    @Override
    public void ensurePlayer(UUID playerId) {
        scoringState().ensurePlayer(playerId);
    }

    @Override
    public ActorId nextActorId() {
        // Ids come from the deployment module, which was built with the capture actor prefix.
        return deploymentState().nextActorId();
    }

    @Override
    public void recordKill(PlayerKillResult kill, long gameTick) {
        // The winner is captured before scoring, so the ending starts only on the call that first
        // produces one. The check uses the scoring module's winner, not a stored conclusion.
        boolean hadWinner = scoringState().winnerTeamId().isPresent();
        scoringState().recordKill(kill, gameTick);
        if (!hadWinner && scoringState().winnerTeamId().isPresent()) {
            beginEnding(gameTick);
        }
    }

    @Override
    public void awardScore(UUID playerId, TeamId teamId, double score, long gameTick) {
        // The game tick is used only to start the ending; the scoring module gets just the player,
        // team and amount.
        boolean hadWinner = scoringState().winnerTeamId().isPresent();
        scoringState().awardScore(playerId, teamId, score);
        if (!hadWinner && scoringState().winnerTeamId().isPresent()) {
            beginEnding(gameTick);
        }
    }

    @Override
    public void awardTeamScore(TeamId teamId, double score, long gameTick) {
        // Team-only awards use the same winner-transition check as player awards and kills.
        boolean hadWinner = scoringState().winnerTeamId().isPresent();
        scoringState().awardTeamScore(teamId, score);
        if (!hadWinner && scoringState().winnerTeamId().isPresent()) {
            beginEnding(gameTick);
        }
    }

    /**
     * The penalty methods do not check for a winner, so they never start the ending.
     */
    @Override
    public void penalizeTeam(TeamId teamId, double score) {
        scoringState().penalizeTeam(teamId, score);
    }

    @Override
    public void penalizePlayer(UUID playerId, double score) {
        scoringState().penalizePlayer(playerId, score);
    }

    /**
     * Rejects NaN, both infinities, zero and negative values. For example, -3.0 or 0.0 returns the
     * fallback, while 0.5 is kept.
     */
    private static double positiveOrDefault(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    /**
     * Like positiveOrDefault, but keeps zero, so a multiplier can switch a scoring effect off.
     */
    private static double nonNegativeOrDefault(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }
}
