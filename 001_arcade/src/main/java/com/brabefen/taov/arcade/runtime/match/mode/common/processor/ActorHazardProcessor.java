/*
 * Destroys actors tagged to be destroyed in water once their anchor body's pose is in water, then
 * kills the players on them. Destruction goes through ActorDamageProcessor and killing through
 * ActorCleanupProcessor.killPlayersOnActor, in that order. Actors already marked destroyed are
 * skipped, so repeated calls do not act on them again.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.WorldFluidLookup;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Optional;

public final class ActorHazardProcessor<M extends SharedBattleModeState> {

	private final ActorDamageProcessor<M> damage;
	private final ActorCleanupProcessor<M> cleanup;
	private final WorldFluidLookup fluids;
	private final BodyPoseLookup bodyPoses;

	public ActorHazardProcessor(ActorDamageProcessor<M> damage, ActorCleanupProcessor<M> cleanup, WorldFluidLookup fluids, BodyPoseLookup bodyPoses) {
		this.damage = Objects.requireNonNull(damage, "damage");
		this.cleanup = Objects.requireNonNull(cleanup, "cleanup");
		this.fluids = Objects.requireNonNull(fluids, "fluids");
		this.bodyPoses = Objects.requireNonNull(bodyPoses, "bodyPoses");
	}

	public ActionReport destroyActorsInWater(MatchTransaction<M> transaction) {
		if (transaction.state().core().phase() != MatchPhase.RUNNING) {
			return ActionReport.ignored("match is not running");
		}
		int destroyed = 0;
		int actorsWithKilledOccupants = 0;
		for (ActorState actor : transaction.actors().actors()) {
			if (actor.isDeleted()
				|| !actor.hasTag(ArcadeMatchTags.DESTROY_IN_WATER)
				|| transaction.mode().actorDestroyed(actor.actorId())) {
				continue;
			}

			// Only the anchor body's pose is checked; other bodies in water do not count, and a
			// missing pose is treated as not in water.
			Optional<WorldPose> pose = bodyPoses.pose(transaction.core().levelId(), actor.anchorBodyId());
			if (pose.isEmpty() || !fluids.isWater(pose.get())) {
				continue;
			}

			ActionReport marked = damage.destroyActor(transaction, actor.actorId());
			// The first rejected or failed step ends the pass and is returned, so later actors
			// wait for the next call.
			if (marked.isRejected() || marked.isFailed()) {
				return marked;
			}

			ActionReport killed = cleanup.killPlayersOnActor(transaction, actor);
			if (killed.isRejected() || killed.isFailed()) {
				return killed;
			}

			destroyed++;
			if (!killed.isIgnored()) {
				actorsWithKilledOccupants++;
			}
		}

		// The destroyed count includes actors with no live occupants; the second number only
		// counts actors on which someone was killed.
		return destroyed == 0
			? ActionReport.ignored("no actor entered water")
			: ActionReport.applied("water destroyed " + destroyed + " actor(s), killed occupants on " + actorsWithKilledOccupants);
	}

}
