/*
 * Keeps the per-match state for a team battle mode: a set of state modules (deployment, actor
 * damage, actor cleanup, action area, body topology, damage feedback, clock, result, team balance
 * and scoring) installed once in the constructor, behind the SharedBattleModeState interface. Most
 * interface methods look up the matching module and pass the call through. The tuning values it
 * keeps itself are cleaned up when it is built, and the damage-ratio and warmup values are handed
 * to the damage module on each call. It also keeps its own ending timer, which starts the first
 * time a scoring call leaves a winner where there was none, and it works out each actor's cleanup
 * delay from its damage state.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackBuffer;
import com.brabefen.taov.arcade.runtime.match.mode.common.PlayerKillStats;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActionAreaStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorCleanupStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorDamageStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyDestroyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.BodyTopologyStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.DamageFeedbackStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.DeploymentStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.MatchClockStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.MatchResultStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ScoringStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.TeamBalanceStateModule;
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

/**
 * The constructors form a chain of overloads, each filling one more argument with a DEFAULT_
 * constant, and all of them end in the fifteen-argument constructor. State added after
 * construction lives in the installed modules, apart from the deployment lock flag and the ending
 * start tick held here.
 */
public class TdmModeState extends ModularMatchModeState implements SharedBattleModeState {
    /**
     * Default length of the ending phase in ticks, counted from the tick passed to beginEnding;
     * endingElapsed compares against it.
     */
    public static final long DEFAULT_ENDING_DURATION_TICKS = 200L;
    /**
     * Default number of ticks an unoccupied, intact actor waits before cleanup. cleanupTicksFor
     * also scales it by the wreck multiplier for wrecked actors.
     */
    public static final long DEFAULT_UNOCCUPIED_ACTOR_CLEANUP_TICKS = 1200L;
    public static final double DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO = 0.35D;
    /**
     * Same value as the explode ratio; the class keeps one ratio, and wreckDamageMassRatio returns
     * it as well.
     */
    public static final double DEFAULT_WRECK_DAMAGE_MASS_RATIO = DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO;
    /**
     * Wrecked actors by default get about a third of the unoccupied cleanup time; see
     * cleanupTicksFor for the floor and the minimum of one tick.
     */
    public static final double DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER = 1.0D / 3.0D;
    public static final double DEFAULT_PLAYER_KILL_SCORE = 1.0D;
    public static final double DEFAULT_DESTROY_SCORE_MULTIPLIER = 1.0D;
    public static final double DEFAULT_REDEPLOY_PENALTY_SCORE = 1.0D;
    public static final double DEFAULT_MIXED_HIT_SCORE_MULTIPLIER = 0.1D;
    public static final double DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER = 0.5D;
    public static final double DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER = 0.1D;
    /**
     * Default ticks before a destroyed actor is cleaned up. A configured zero is kept in the field
     * but is raised to one tick in cleanupTicksFor.
     */
    public static final long DEFAULT_DESTROYED_ACTOR_CLEANUP_DELAY_TICKS = 20L;
    /**
     * Default action area grace in ticks, passed straight into ActionAreaStateModule without
     * clamping.
     */
    public static final int DEFAULT_ACTION_AREA_GRACE_TICKS = 200;
    public static final double DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER = 12.0D;
    public static final long DEFAULT_INITIAL_MASS_WARMUP_TICKS = 10L;
    /**
     * No constructor takes a match duration, so every instance hands this same value to
     * MatchClockStateModule.
     */
    public static final long DEFAULT_MATCH_DURATION_TICKS = 0L;

    /**
     * Each of these final fields is clamped or replaced by a default in the canonical constructor,
     * so readers can rely on the ranges set there.
     */
    private final long endingDurationTicks;
    private final long unoccupiedActorCleanupTicks;
    private final double actorExplodeDamageMassRatio;
    private final double wreckCleanupTickMultiplier;
    private final long destroyedActorCleanupDelayTicks;
    private final double destroyedActorExplosionPower;
    private final long initialMassWarmupTicks;
    /**
     * Not set by any constructor, so it starts false. It is a plain mutable flag with no module
     * behind it, changed only through the setter overload.
     */
    private boolean lockDeploymentTeamActors;
    /**
     * Negative means the ending has not begun. beginEnding stores a value of zero or more, and
     * endingStartedTick and endingElapsed both test the sign.
     */
    private long endingStartedTick = -1L;

    /**
     * The int scoreLimit overloads reach the double-based chain through the three-argument form,
     * where the int widens to double without loss.
     */
    public TdmModeState(int scoreLimit) {
        this(scoreLimit, DEFAULT_ENDING_DURATION_TICKS, DEFAULT_UNOCCUPIED_ACTOR_CLEANUP_TICKS);
    }

    public TdmModeState(int scoreLimit, long endingDurationTicks) {
        this(scoreLimit, endingDurationTicks, DEFAULT_UNOCCUPIED_ACTOR_CLEANUP_TICKS);
    }

    /**
     * Adds the unoccupied cleanup delay and fills the explode ratio and wreck multiplier with
     * their defaults before moving onto the double chain.
     */
    public TdmModeState(int scoreLimit, long endingDurationTicks, long unoccupiedActorCleanupTicks) {
        this(
                scoreLimit,
                endingDurationTicks,
                unoccupiedActorCleanupTicks,
                DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO,
                DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER
        );
    }

    /**
     * Entry point for a fractional score limit. It leaves the cleanup delay, the three scoring
     * values and the three mixed/friendly-fire multipliers at their defaults.
     */
    public TdmModeState(
            double scoreLimit,
            long endingDurationTicks,
            long unoccupiedActorCleanupTicks,
            double actorExplodeDamageMassRatio,
            double wreckCleanupTickMultiplier
    ) {
        this(
                scoreLimit,
                endingDurationTicks,
                unoccupiedActorCleanupTicks,
                actorExplodeDamageMassRatio,
                wreckCleanupTickMultiplier,
                DEFAULT_DESTROYED_ACTOR_CLEANUP_DELAY_TICKS,
                DEFAULT_PLAYER_KILL_SCORE,
                DEFAULT_DESTROY_SCORE_MULTIPLIER,
                DEFAULT_REDEPLOY_PENALTY_SCORE,
                DEFAULT_MIXED_HIT_SCORE_MULTIPLIER,
                DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER,
                DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER
        );
    }

    /**
     * Same as the five-argument form plus an explicit destroyed-actor cleanup delay. The long
     * sixth parameter is what tells it apart from the eight-argument overload.
     */
    public TdmModeState(
            double scoreLimit,
            long endingDurationTicks,
            long unoccupiedActorCleanupTicks,
            double actorExplodeDamageMassRatio,
            double wreckCleanupTickMultiplier,
            long destroyedActorCleanupDelayTicks
    ) {
        this(
                scoreLimit,
                endingDurationTicks,
                unoccupiedActorCleanupTicks,
                actorExplodeDamageMassRatio,
                wreckCleanupTickMultiplier,
                destroyedActorCleanupDelayTicks,
                DEFAULT_PLAYER_KILL_SCORE,
                DEFAULT_DESTROY_SCORE_MULTIPLIER,
                DEFAULT_REDEPLOY_PENALTY_SCORE,
                DEFAULT_MIXED_HIT_SCORE_MULTIPLIER,
                DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER,
                DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER
        );
    }

    /**
     * Lets callers set the kill score, destroy multiplier and redeploy penalty while the
     * destroyed-actor cleanup delay and the mixed/friendly-fire multipliers keep their defaults.
     */
    public TdmModeState(
            double scoreLimit,
            long endingDurationTicks,
            long unoccupiedActorCleanupTicks,
            double actorExplodeDamageMassRatio,
            double wreckCleanupTickMultiplier,
            double playerKillScore,
            double destroyScoreMultiplier,
            double redeployPenaltyScore
    ) {
        this(
                scoreLimit,
                endingDurationTicks,
                unoccupiedActorCleanupTicks,
                actorExplodeDamageMassRatio,
                wreckCleanupTickMultiplier,
                DEFAULT_DESTROYED_ACTOR_CLEANUP_DELAY_TICKS,
                playerKillScore,
                destroyScoreMultiplier,
                redeployPenaltyScore,
                DEFAULT_MIXED_HIT_SCORE_MULTIPLIER,
                DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER,
                DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER
        );
    }

    /**
     * Takes every scoring value and fills only the action area grace with its default.
     */
    public TdmModeState(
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
            double mixedDestroyCreditMultiplier
    ) {
        this(
                scoreLimit,
                endingDurationTicks,
                unoccupiedActorCleanupTicks,
                actorExplodeDamageMassRatio,
                wreckCleanupTickMultiplier,
                destroyedActorCleanupDelayTicks,
                playerKillScore,
                destroyScoreMultiplier,
                redeployPenaltyScore,
                mixedHitScoreMultiplier,
                friendlyFirePenaltyMultiplier,
                mixedDestroyCreditMultiplier,
                DEFAULT_ACTION_AREA_GRACE_TICKS
        );
    }

    /**
     * Adds the action area grace ticks and leaves the explosion power at its default.
     */
    public TdmModeState(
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
            int actionAreaGraceTicks
    ) {
        this(
                scoreLimit,
                endingDurationTicks,
                unoccupiedActorCleanupTicks,
                actorExplodeDamageMassRatio,
                wreckCleanupTickMultiplier,
                destroyedActorCleanupDelayTicks,
                playerKillScore,
                destroyScoreMultiplier,
                redeployPenaltyScore,
                mixedHitScoreMultiplier,
                friendlyFirePenaltyMultiplier,
                mixedDestroyCreditMultiplier,
                actionAreaGraceTicks,
                DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER
        );
    }

    /**
     * Adds the destroyed actor explosion power; only the initial mass warmup stays at its default.
     */
    public TdmModeState(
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
            double destroyedActorExplosionPower
    ) {
        this(
                scoreLimit,
                endingDurationTicks,
                unoccupiedActorCleanupTicks,
                actorExplodeDamageMassRatio,
                wreckCleanupTickMultiplier,
                destroyedActorCleanupDelayTicks,
                playerKillScore,
                destroyScoreMultiplier,
                redeployPenaltyScore,
                mixedHitScoreMultiplier,
                friendlyFirePenaltyMultiplier,
                mixedDestroyCreditMultiplier,
                actionAreaGraceTicks,
                destroyedActorExplosionPower,
                DEFAULT_INITIAL_MASS_WARMUP_TICKS
        );
    }

    /**
     * Canonical constructor; every other overload ends here. Values are clamped or replaced by
     * defaults, never rejected, so callers can pass raw config numbers without the constructor
     * throwing.
     */
    public TdmModeState(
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
            long initialMassWarmupTicks
    ) {
        // Negative durations become zero, which lets endingElapsed report true on the same tick
        // beginEnding was called.
        this.endingDurationTicks = Math.max(0L, endingDurationTicks);
        // At least one tick, so an intact unoccupied actor is never given a zero delay, and the
        // wreck scaling in cleanupTicksFor has a positive base.
        this.unoccupiedActorCleanupTicks = Math.max(1L, unoccupiedActorCleanupTicks);
        // Zero, negative, NaN or infinite ratios fall back to 0.35; this ratio goes along with
        // every damage and initial-mass call to the damage module.
        this.actorExplodeDamageMassRatio = positiveOrDefault(
                actorExplodeDamageMassRatio,
                DEFAULT_ACTOR_EXPLODE_DAMAGE_MASS_RATIO
        );
        // Must be positive and finite. Values above 1 are kept, and those make wrecked actors wait
        // longer than intact ones.
        this.wreckCleanupTickMultiplier = positiveOrDefault(
                wreckCleanupTickMultiplier,
                DEFAULT_WRECK_CLEANUP_TICK_MULTIPLIER
        );
        // Zero is allowed here; cleanupTicksFor still raises it to one tick when answering.
        this.destroyedActorCleanupDelayTicks = Math.max(
                0L,
                destroyedActorCleanupDelayTicks
        );
        this.destroyedActorExplosionPower = positiveOrDefault(
                destroyedActorExplosionPower,
                DEFAULT_DESTROYED_ACTOR_EXPLOSION_POWER
        );
        // Zero is kept and passed to the damage module as the warmup length in
        // beginActorInitialMassWarmup.
        this.initialMassWarmupTicks = Math.max(0L, initialMassWarmupTicks);
        // Each module is registered under its class key, and the private accessors below fetch it
        // again by that key on every call.
        installModule(DeploymentStateModule.class, new DeploymentStateModule());
        installModule(ActorDamageStateModule.class, new ActorDamageStateModule());
        installModule(ActorCleanupStateModule.class, new ActorCleanupStateModule());
        // The grace value reaches the module exactly as given; actionAreaGraceTicks() reads it
        // back from the module, not from a field here.
        installModule(ActionAreaStateModule.class, new ActionAreaStateModule(actionAreaGraceTicks));
        installModule(BodyTopologyStateModule.class, new BodyTopologyStateModule());
        installModule(BodyDestroyStateModule.class, new BodyDestroyStateModule());
        installModule(DamageFeedbackStateModule.class, new DamageFeedbackStateModule());
        installModule(MatchClockStateModule.class, new MatchClockStateModule(DEFAULT_MATCH_DURATION_TICKS));
        installModule(MatchResultStateModule.class, new MatchResultStateModule());
        installModule(TeamBalanceStateModule.class, new TeamBalanceStateModule());
        // Scoring values are cleaned before the module sees them. The score limit falls back to
        // DEFAULT_PLAYER_KILL_SCORE, so a limit of 0 or -5 becomes 1.0. The three multipliers
        // accept zero, while the limit, kill score, destroy multiplier and redeploy penalty must
        // be above zero.
        installModule(ScoringStateModule.class, new ScoringStateModule(
                positiveOrDefault(scoreLimit, DEFAULT_PLAYER_KILL_SCORE),
                positiveOrDefault(playerKillScore, DEFAULT_PLAYER_KILL_SCORE),
                positiveOrDefault(destroyScoreMultiplier, DEFAULT_DESTROY_SCORE_MULTIPLIER),
                positiveOrDefault(redeployPenaltyScore, DEFAULT_REDEPLOY_PENALTY_SCORE),
                nonNegativeOrDefault(mixedHitScoreMultiplier, DEFAULT_MIXED_HIT_SCORE_MULTIPLIER),
                nonNegativeOrDefault(friendlyFirePenaltyMultiplier, DEFAULT_FRIENDLY_FIRE_PENALTY_MULTIPLIER),
                nonNegativeOrDefault(mixedDestroyCreditMultiplier, DEFAULT_MIXED_DESTROY_CREDIT_MULTIPLIER)
        ));
    }

    /**
     * Reads the cleaned limit held by the scoring module, so it can differ from the constructor
     * argument, for example 1.0 in place of 0.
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
     * Returns the same ratio as actorExplodeDamageMassRatio; no separate wreck ratio is stored.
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

    /**
     * Read side of the deployment lock; the flag stays false until the setter below is called.
     */
    @Override
    public boolean lockDeploymentTeamActors() {
        return lockDeploymentTeamActors;
    }

    public void lockDeploymentTeamActors(boolean lockDeploymentTeamActors) {
        this.lockDeploymentTeamActors = lockDeploymentTeamActors;
    }

    /**
     * Fetch-by-class accessors for the modules installed in the constructor. The module instance
     * is not cached in a field.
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
     * Action area calls pass straight through; the main area and each player's grace counter live
     * in ActionAreaStateModule.
     */
    @Override
    public Optional<BoxAreaGeometry> actionMainArea() {
        return actionAreaState().mainArea();
    }

    @Override
    public void actionMainArea(BoxAreaGeometry actionMainArea) {
        actionAreaState().mainArea(actionMainArea);
    }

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

    /**
     * Returns what the module reports after decrementing; the clamping and defaulting of
     * per-player counters happen in the module.
     */
    @Override
    public int decrementActionAreaGraceTicks(UUID playerId) {
        return actionAreaState().decrementGraceTicks(playerId);
    }

    /**
     * Deploy rooms, pending mounts, dynamic deploy areas and actor id allocation all share the one
     * DeploymentStateModule instance.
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
     * Pending body splits and lifecycle entries are stored with the given tick. The expire methods
     * take both the current tick and a ttl and return the module's count.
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
     * Unoccupied-since tracking is kept in ActorCleanupStateModule, together with the pending
     * explosions further down.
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
     * Adds this state's warmup length, set at construction, to the caller's actor and tick.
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
     * Completing the warmup passes the explode ratio along with it. The module receives the ratio
     * on every call instead of keeping its own copy.
     */
    @Override
    public OptionalDouble completePendingActorInitialMass(ActorId actorId, long gameTick) {
        return actorDamageState().completePendingActorInitialMass(
                actorId,
                gameTick,
                actorExplodeDamageMassRatio
        );
    }

    @Override
    public void removePendingActorInitialMass(ActorId actorId) {
        actorDamageState().removePendingActorInitialMass(actorId);
    }

    /**
     * Connectivity is stored per actor as a list of UUID component sets, together with the tick it
     * was recorded.
     */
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
     * Like the damage calls below, this forwards actorExplodeDamageMassRatio, so every damage path
     * in the module uses the same ratio fixed at construction.
     */
    @Override
    public void rememberActorInitialMass(ActorId actorId, double initialMass) {
        actorDamageState().rememberActorInitialMass(
                actorId,
                initialMass,
                actorExplodeDamageMassRatio
        );
    }

    @Override
    public ActorDamageState recordActorDamage(ActorId actorId, double damage, long gameTick) {
        return actorDamageState().recordActorDamage(
                actorId,
                damage,
                gameTick,
                actorExplodeDamageMassRatio
        );
    }

    /**
     * Hit damage names the player and team doing the damage; the disposition decides how the
     * module classifies the hit.
     */
    @Override
    public ActorDamageState recordActorHitDamage(
            ActorId actorId,
            UUID playerId,
            TeamId teamId,
            TdmDamageDisposition disposition,
            double damage,
            long gameTick
    ) {
        // Both checks throw before the damage module is touched, so a null player or team leaves
        // actor damage unchanged.
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(teamId, "teamId");
        // A null disposition is treated as NEUTRAL and never reaches the module.
        TdmDamageDisposition normalizedDisposition = disposition == null
                ? TdmDamageDisposition.NEUTRAL
                : disposition;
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

    /**
     * Damage without a player or team behind it; it takes the same ratio as the other damage
     * paths.
     */
    @Override
    public ActorDamageState recordActorStructuralDamage(ActorId actorId, double damage, long gameTick) {
        return actorDamageState().recordActorStructuralDamage(
                actorId,
                damage,
                gameTick,
                actorExplodeDamageMassRatio
        );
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
     * The checks run in order: destroyed is tested first, so an actor that is both wrecked and
     * destroyed gets the short destroyed delay. Intact actors get the full unoccupied delay, and
     * wrecked ones a scaled share of it.
     */
    @Override
    public long cleanupTicksFor(ActorId actorId) {
        if (actorDestroyed(actorId)) {
            // The default of 20 gives 20 ticks; a configured zero gives 1.
            return Math.max(1L, destroyedActorCleanupDelayTicks);
        }
        if (!actorWrecked(actorId)) {
            return unoccupiedActorCleanupTicks;
        }
        // Example: 1200 ticks with a multiplier of 0.25 gives 300. A multiplier of 0.0001 gives
        // floor(0.12) = 0, which is raised to 1. Java's double-to-long cast saturates, so very
        // large products end at Long.MAX_VALUE.
        return Math.max(1L, (long) Math.floor(unoccupiedActorCleanupTicks * wreckCleanupTickMultiplier));
    }

    /**
     * The winner comes from the scoring module. The score methods below check it before and after
     * each update to detect when a winner first appears.
     */
    @Override
    public Optional<TeamId> winnerTeamId() {
        return scoringState().winnerTeamId();
    }

    /**
     * Turns the -1 sentinel into an empty value so callers never see the negative marker.
     */
    @Override
    public OptionalLong endingStartedTick() {
        return endingStartedTick < 0L ? OptionalLong.empty() : OptionalLong.of(endingStartedTick);
    }

    /**
     * Only the first call counts; later calls leave the stored tick alone, so repeated scoring
     * after a win cannot push the ending back.
     */
    @Override
    public void beginEnding(long gameTick) {
        if (endingStartedTick < 0L) {
            // Negative ticks are stored as 0 so the value cannot be mistaken for the not-started
            // sentinel.
            endingStartedTick = Math.max(0L, gameTick);
        }
    }

    /**
     * False until beginEnding runs. Example: started at tick 1000 with the default 200-tick
     * duration, it is false at 1199 and true from 1200 on. Negative gameTick values count as 0.
     */
    @Override
    public boolean endingElapsed(long gameTick) {
        return endingStartedTick >= 0L
                && Math.max(0L, gameTick) >= endingStartedTick + endingDurationTicks;
    }

    @Override
    public List<TdmKillFeedEntry> killFeed() {
        return scoringState().killFeed();
    }

    /**
     * Each call returns whatever buffer the feedback module holds; nothing is copied here.
     */
    @Override
    public DamageFeedbackBuffer damageFeedback() {
        return requireModule(DamageFeedbackStateModule.class).buffer();
    }

    /**
     * ensureTeam and ensurePlayer only forward to scoring, so registering a team or player has no
     * effect on the deployment module.
     */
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
        return deploymentState().nextActorId();
    }

    /**
     * The winner is read before the kill is recorded, so the ending starts only on the kill that
     * produces the first winner, at that kill's tick.
     */
    @Override
    public void recordKill(PlayerKillResult kill, long gameTick) {
        boolean hadWinner = scoringState().winnerTeamId().isPresent();
        scoringState().recordKill(kill, gameTick);
        if (!hadWinner && scoringState().winnerTeamId().isPresent()) {
            beginEnding(gameTick);
        }
    }

    /**
     * Same winner check as recordKill: beginEnding fires only when this award moves the match from
     * no winner to a winner.
     */
    @Override
    public void awardScore(UUID playerId, TeamId teamId, double score, long gameTick) {
        boolean hadWinner = scoringState().winnerTeamId().isPresent();
        scoringState().awardScore(playerId, teamId, score);
        if (!hadWinner && scoringState().winnerTeamId().isPresent()) {
            beginEnding(gameTick);
        }
    }

    /**
     * Team-only award; the first-winner check and the ending start work as in awardScore.
     */
    @Override
    public void awardTeamScore(TeamId teamId, double score, long gameTick) {
        boolean hadWinner = scoringState().winnerTeamId().isPresent();
        scoringState().awardTeamScore(teamId, score);
        if (!hadWinner && scoringState().winnerTeamId().isPresent()) {
            beginEnding(gameTick);
        }
    }

    /**
     * Penalties carry no tick and skip the winner check, so they never start the ending
     * themselves.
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
     * Rejects NaN, both infinities, zero and negatives; for example 0.0 or Double.NaN returns the
     * fallback, while 2.5 is kept.
     */
    private static double positiveOrDefault(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * Like positiveOrDefault but keeps 0.0, so a zero multiplier can be configured while negatives
     * and non-finite values fall back.
     */
    private static double nonNegativeOrDefault(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
