/*
 * Stores quota limits for each team by actor type, the quota type each actor counts against, and
 * two per-actor markers: eviction reservations and time-limited deployment claims. Limits are only
 * set and read here; this module does no counting against them. Unregistering an actor removes its
 * type, reservation and claim together, while registering with a null type clears only the type.
 * Deployment claims lapse through expireClaims, which callers drive with the current tick.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.common.ActorQuotaType;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ActorQuotaStateModule implements MatchStateModule {
    private final LinkedHashMap<TeamId, LinkedHashMap<ActorQuotaType, Integer>> limitsByTeam = new LinkedHashMap<>();
    private final LinkedHashMap<ActorId, ActorQuotaType> quotaTypeByActor = new LinkedHashMap<>();
    private final LinkedHashMap<ActorId, EvictionReservation> evictionReservations = new LinkedHashMap<>();
    private final LinkedHashMap<ActorId, DeploymentClaim> deploymentClaims = new LinkedHashMap<>();

    public void limit(TeamId teamId, ActorQuotaType type, int limit) {
        Objects.requireNonNull(teamId, "teamId");
        Objects.requireNonNull(type, "type");
        // Zero and negative limits are rejected, so a stored limit is always at least 1; setting a
        // limit again overwrites the previous value.
        if (limit <= 0) {
            throw new IllegalArgumentException("quota limit must be positive");
        }
        limitsByTeam.computeIfAbsent(teamId, ignored -> new LinkedHashMap<>()).put(type, limit);
    }

    public Optional<Integer> limit(TeamId teamId, ActorQuotaType type) {
        Map<ActorQuotaType, Integer> limits = limitsByTeam.get(Objects.requireNonNull(teamId, "teamId"));
        // Empty means no limit is configured for that team or type.
        if (limits == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(limits.get(Objects.requireNonNull(type, "type")));
    }

    public Map<TeamId, Map<ActorQuotaType, Integer>> limitsByTeam() {
        // The outer map is a fresh copy, but each inner map is a read-only view that still
        // reflects later limit changes.
        LinkedHashMap<TeamId, Map<ActorQuotaType, Integer>> copy = new LinkedHashMap<>();
        limitsByTeam.forEach((teamId, limits) -> copy.put(teamId, Collections.unmodifiableMap(limits)));
        return Collections.unmodifiableMap(copy);
    }

    public void registerActor(ActorId actorId, ActorQuotaType type) {
        Objects.requireNonNull(actorId, "actorId");
        // A null type removes only the quota type; any reservation or claim for the actor stays.
        if (type == null) {
            quotaTypeByActor.remove(actorId);
            return;
        }
        quotaTypeByActor.put(actorId, type);
    }

    public void unregisterActor(ActorId actorId) {
        Objects.requireNonNull(actorId, "actorId");
        quotaTypeByActor.remove(actorId);
        evictionReservations.remove(actorId);
        deploymentClaims.remove(actorId);
    }

    public Optional<ActorQuotaType> actorType(ActorId actorId) {
        return Optional.ofNullable(quotaTypeByActor.get(Objects.requireNonNull(actorId, "actorId")));
    }

    public Map<ActorId, ActorQuotaType> actorTypes() {
        return Collections.unmodifiableMap(quotaTypeByActor);
    }

    public boolean hasEvictionReservation(ActorId actorId) {
        return evictionReservations.containsKey(Objects.requireNonNull(actorId, "actorId"));
    }

    public void reserveEviction(ActorId actorId, TeamId teamId, ActorQuotaType type, long gameTick) {
        Objects.requireNonNull(actorId, "actorId");
        // Replaces any earlier reservation for the actor; the record constructor rejects a null
        // team or type.
        evictionReservations.put(actorId, new EvictionReservation(actorId, teamId, type, gameTick));
    }

    public void releaseEviction(ActorId actorId) {
        evictionReservations.remove(Objects.requireNonNull(actorId, "actorId"));
    }

    public Optional<EvictionReservation> evictionReservation(ActorId actorId) {
        return Optional.ofNullable(evictionReservations.get(Objects.requireNonNull(actorId, "actorId")));
    }

    public Map<ActorId, EvictionReservation> evictionReservations() {
        return Collections.unmodifiableMap(evictionReservations);
    }

    public void claimDeployment(ActorId actorId, TeamId teamId, ActorQuotaType type, long expireTick) {
        Objects.requireNonNull(actorId, "actorId");
        // Overwrites any earlier claim, so claiming again moves the expiry.
        deploymentClaims.put(actorId, new DeploymentClaim(actorId, teamId, type, expireTick));
    }

    public void releaseClaim(ActorId actorId) {
        deploymentClaims.remove(Objects.requireNonNull(actorId, "actorId"));
    }

    public Optional<DeploymentClaim> deploymentClaim(ActorId actorId) {
        return Optional.ofNullable(deploymentClaims.get(Objects.requireNonNull(actorId, "actorId")));
    }

    public Map<ActorId, DeploymentClaim> deploymentClaims() {
        return Collections.unmodifiableMap(deploymentClaims);
    }

    public int expireClaims(long gameTick) {
        int before = deploymentClaims.size();
        // A claim expires on its expireTick itself: with expireTick 200 it survives tick 199 and
        // is removed at tick 200. The return value is the number of claims removed.
        deploymentClaims.values().removeIf(claim -> gameTick >= claim.expireTick());
        return before - deploymentClaims.size();
    }

    public record EvictionReservation(ActorId actorId, TeamId teamId, ActorQuotaType type, long gameTick) {
        public EvictionReservation {
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(teamId, "teamId");
            Objects.requireNonNull(type, "type");
            // Negative ticks are clamped to zero.
            gameTick = Math.max(0L, gameTick);
        }
    }

    public record DeploymentClaim(ActorId actorId, TeamId teamId, ActorQuotaType type, long expireTick) {
        public DeploymentClaim {
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(teamId, "teamId");
            Objects.requireNonNull(type, "type");
            // A negative expiry is stored as 0, so the next expireClaims call with a non-negative
            // tick removes such a claim.
            expireTick = Math.max(0L, expireTick);
        }
    }
}
