/*
 * Holds fleet match state on top of team-deathmatch state by installing bootstrap, objective,
 * clock and actor quota modules when it is built. The accessors fetch these modules by class, so
 * they rely on them having been installed in the constructor. Conclusions are stored in a result
 * module that keeps only the first one, and the winner is derived from it.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.common.MatchConclusion;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.ActorQuotaStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.common.state.MatchResultStateModule;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmModeState;

import java.util.List;
import java.util.Optional;

public final class FleetModeState extends TdmModeState {
    public FleetModeState(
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
            List<FleetInitialDeploymentPlan> initialDeployments) {
        // The first superclass argument is fixed at Double.MAX_VALUE instead of being taken from
        // the caller; the remaining arguments pass straight through.
        super(
                Double.MAX_VALUE,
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
                initialMassWarmupTicks);
        lockDeploymentTeamActors(true);
        installModule(ActorQuotaStateModule.class, new ActorQuotaStateModule());
        installModule(FleetBootstrapStateModule.class, new FleetBootstrapStateModule(initialDeployments));
        installModule(FleetObjectiveStateModule.class, new FleetObjectiveStateModule());
        // The clock receives the match duration here; FleetMatchLogic later asks it whether the
        // game tick has passed that limit.
        installModule(FleetClockStateModule.class, new FleetClockStateModule(matchDurationTicks));
    }

    public FleetBootstrapStateModule bootstrap() {
        return requireModule(FleetBootstrapStateModule.class);
    }

    public FleetObjectiveStateModule objectives() {
        return requireModule(FleetObjectiveStateModule.class);
    }

    public FleetClockStateModule clock() {
        return requireModule(FleetClockStateModule.class);
    }

    /**
     * Empty until either the timeout or objective elimination has concluded the match.
     */
    public Optional<MatchConclusion> conclusion() {
        return requireModule(MatchResultStateModule.class).conclusion();
    }

    /**
     * The first conclusion is kept. For example, if one team wins by elimination and the clock
     * later times out, the draw is ignored and the victory stays.
     */
    public void conclude(MatchConclusion conclusion) {
        var result = requireModule(MatchResultStateModule.class);
        if (!result.concluded()) {
            result.conclude(conclusion);
        }
    }

    @Override
    public Optional<TeamId> winnerTeamId() {
        return conclusion()
                .filter(MatchConclusion.TeamVictory.class::isInstance)
                .map(MatchConclusion.TeamVictory.class::cast)
                .map(MatchConclusion.TeamVictory::teamId);
    }
}
