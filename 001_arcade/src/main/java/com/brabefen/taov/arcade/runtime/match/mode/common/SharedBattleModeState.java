/*
 * Declares the state contract shared by battle modes: tuning values, per-team and per-player
 * scoring, per-player deploy and action-area bookkeeping, pending body and actor work keyed by id,
 * actor damage and cleanup tracking, and the ending phase. Most groups pair an Optional lookup
 * with a whole-map or list view, a mutator, and a removal or expiry call. Tick parameters are long
 * throughout. Team scores are doubles, in the same Map<TeamId, Double> shape that
 * MatchResultSupport reads, and per-player totals are PlayerKillStats.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackBuffer;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.ActorDamageState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorExplosion;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorInitialMass;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingDeployMount;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmActorConnectivityState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmDamageDisposition;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmKillFeedEntry;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

public interface SharedBattleModeState extends MatchModeState {
    /**
     * Argument-free configuration values. The scoring factors are doubles and the durations are
     * tick counts; actionAreaGraceTicks is the only int among them.
     */
    double scoreLimit();
    long endingDurationTicks();
    long unoccupiedActorCleanupTicks();
    double actorExplodeDamageMassRatio();
    double wreckCleanupTickMultiplier();
    long destroyedActorCleanupDelayTicks();
    double playerKillScore();
    double destroyScoreMultiplier();
    double redeployPenaltyScore();
    double mixedHitScoreMultiplier();
    double friendlyFirePenaltyMultiplier();
    double mixedDestroyCreditMultiplier();
    int actionAreaGraceTicks();
    double destroyedActorExplosionPower();
    long initialMassWarmupTicks();
    boolean lockDeploymentTeamActors();
    /**
     * The getter and setter share a name: the no-argument form returns an Optional, and the
     * one-argument form takes the geometry.
     */
    Optional<BoxAreaGeometry> actionMainArea();
    void actionMainArea(BoxAreaGeometry geometry);
    double score(TeamId teamId);
    Map<TeamId, Double> scoreByTeam();
    PlayerKillStats playerStats(UUID playerId);
    Map<UUID, PlayerKillStats> playerStatsById();
    /**
     * Per-player grace counter. The OptionalInt form can report that there is no entry, while the
     * OrDefault form and decrement both yield a plain int.
     */
    OptionalInt actionAreaGraceTicks(UUID playerId);
    int actionAreaGraceTicksOrDefault(UUID playerId);
    void resetActionAreaGraceTicks(UUID playerId);
    int decrementActionAreaGraceTicks(UUID playerId);
    Optional<ArenaAreaId> deployRoom(UUID playerId);
    Map<UUID, ArenaAreaId> deployRoomByPlayer();
    void deployRoom(UUID playerId, ArenaAreaId areaId);
    Optional<PendingDeployMount> pendingDeployMount(UUID playerId);
    Map<UUID, PendingDeployMount> pendingDeployMountsByPlayer();
    List<PendingDeployMount> pendingDeployMounts();
    void pendingDeployMount(PendingDeployMount pending);
    void removePendingDeployMount(UUID playerId);
    /**
     * A pending split records a source body, the resulting body ids and a tick. This expiry call,
     * like the other expire methods, takes the current tick and a maximum age in ticks and returns
     * an int.
     */
    void pendingBodySplit(UUID sourceBodyId, List<UUID> bodyIds, long tick);
    Map<UUID, List<UUID>> pendingBodySplitsBySource();
    void removePendingBodySplitSource(UUID previousBodyId);
    int expirePendingBodySplits(long nowTick, long maxAgeTicks);
    void pendingBodyLifecycle(UUID bodyId, BodyLifecycle lifecycle, WorldPose lastKnownPose, long tick);
    /**
     * With a wildcard element type, callers can read the entries only as Object.
     */
    List<?> pendingBodyLifecycles();
    void removePendingBodyLifecycle(UUID bodyId);
    int expirePendingBodyLifecycles(long nowTick, long maxAgeTicks);
    Optional<DynamicDeployAreaState> dynamicDeployArea(ArenaAreaId areaId);
    List<DynamicDeployAreaState> dynamicDeployAreas();
    void dynamicDeployArea(DynamicDeployAreaState area);
    int expireDynamicDeployAreas(long nowTick, long maxAgeTicks);
    OptionalLong unoccupiedSinceTick(ActorId actorId);
    Map<ActorId, Long> unoccupiedSinceTickByActor();
    long markActorUnoccupied(ActorId actorId, long tick);
    void clearActorUnoccupied(ActorId actorId);
    Optional<ActorDamageState> actorDamage(ActorId actorId);
    Map<ActorId, ActorDamageState> actorDamageById();
    Optional<PendingActorInitialMass> pendingActorInitialMass(ActorId actorId);
    List<PendingActorInitialMass> pendingActorInitialMasses();
    /**
     * Initial-mass warmup is driven by actor id and tick: begin, observe a current mass, then
     * complete. Completion returns an OptionalDouble, so it may yield no value.
     */
    void beginActorInitialMassWarmup(ActorId actorId, long tick);
    void observePendingActorInitialMass(ActorId actorId, double currentMass, long tick);
    OptionalDouble completePendingActorInitialMass(ActorId actorId, long tick);
    void removePendingActorInitialMass(ActorId actorId);
    Optional<TdmActorConnectivityState> actorConnectivity(ActorId actorId);
    Map<ActorId, TdmActorConnectivityState> actorConnectivityById();
    void actorConnectivity(ActorId actorId, List<Set<UUID>> blockGroups, long tick);
    void clearActorConnectivity(ActorId actorId);
    List<PendingActorExplosion> pendingActorExplosions();
    void pendingActorExplosion(PendingActorExplosion request);
    void removePendingActorExplosion(ActorId actorId);
    void rememberActorInitialMass(ActorId actorId, double mass);
    /**
     * Each damage-recording variant returns the resulting ActorDamageState. The hit variant also
     * carries the attacker, the attacker's team and the damage disposition.
     */
    ActorDamageState recordActorDamage(ActorId actorId, double current, long tick);
    ActorDamageState recordActorHitDamage(ActorId actorId, UUID attacker, TeamId attackerTeamId, TdmDamageDisposition disposition, double previousMass, long tick);
    ActorDamageState recordActorStructuralDamage(ActorId actorId, double previousMass, long tick);
    boolean actorWrecked(ActorId actorId);
    boolean actorDestroyed(ActorId actorId);
    long cleanupTicksFor(ActorId actorId);
    /**
     * Ending phase: endingStartedTick is an OptionalLong, beginEnding takes the start tick, and
     * endingElapsed takes the current tick.
     */
    Optional<TeamId> winnerTeamId();
    OptionalLong endingStartedTick();
    void beginEnding(long tick);
    boolean endingElapsed(long nowTick);
    List<TdmKillFeedEntry> killFeed();
    DamageFeedbackBuffer damageFeedback();
    void ensureTeam(TeamId teamId);
    void ensurePlayer(UUID playerId);
    ActorId nextActorId();
    void recordKill(PlayerKillResult result, long tick);
    /**
     * awardScore takes a fallback team along with the player, and penalties come as separate team
     * and player calls.
     */
    void awardScore(UUID playerId, TeamId fallbackTeamId, double score, long tick);
    void awardTeamScore(TeamId teamId, double score, long tick);
    void penalizeTeam(TeamId teamId, double score);
    void penalizePlayer(UUID playerId, double score);
}
