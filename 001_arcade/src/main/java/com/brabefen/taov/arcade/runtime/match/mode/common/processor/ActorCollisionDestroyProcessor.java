/*
 * Turns a high-speed body collision into actor destruction: it finds the actor owning each
 * colliding body and, for each one tagged to be destroyed on such collisions, asks
 * ActorDamageProcessor to destroy it, naming the other actor as the source. Collisions outside a
 * running match, in another level or between two bodies of one actor are ignored, and the two
 * outcomes are merged into one report.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.fact.HighSpeedBodyCollisionFact;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ActorCollisionDestroyProcessor<M extends SharedBattleModeState> {

	private final ActorDamageProcessor<M> actorDamage;

	public ActorCollisionDestroyProcessor(ActorDamageProcessor<M> actorDamage) {
		this.actorDamage = Objects.requireNonNull(actorDamage, "actorDamage");
	}

	public ActionReport handle(MatchTransaction<M> transaction, HighSpeedBodyCollisionFact fact) {
		Objects.requireNonNull(transaction, "transaction");
		Objects.requireNonNull(fact, "fact");
		if (transaction.core().phase() != MatchPhase.RUNNING) {
			return ActionReport.ignored("match is not running");
		}
		if (!transaction.core().levelId().equals(fact.levelId())) {
			return ActionReport.ignored("collision belongs to another level");
		}
		ActorState first = transaction.actors().actorByBodyId(fact.firstBodyId()).orElse(null);
		// The second body is optional; without it only the first actor can be destroyed and it is
		// given no source actor.
		ActorState second = fact.secondBodyId().flatMap(transaction.actors()::actorByBodyId).orElse(null);
		if (first != null && second != null && first.actorId().equals(second.actorId())) {
			return ActionReport.ignored("collision is internal to one actor");
		}

		// Each side is handled on its own, so one untagged or untracked actor does not stop the
		// other from being destroyed.
		ActionReport firstResult = destroyTaggedActor(transaction, first, fact.firstBodyId(), Optional.ofNullable(second).map(ActorState::actorId));
		ActionReport secondResult = fact.secondBodyId()
			.map(bodyId -> destroyTaggedActor(transaction, second, bodyId, Optional.ofNullable(first).map(ActorState::actorId)))
			.orElseGet(() -> ActionReport.ignored("collision has no second actor"));

		return preferredResult(firstResult, secondResult);
	}

	private ActionReport destroyTaggedActor(MatchTransaction<M> transaction, ActorState actor, UUID bodyId, Optional<ActorId> sourceActorId) {
		if (actor == null || actor.isDeleted()) {
			return ActionReport.ignored("collision body is not an active match actor");
		}
		if (!actor.hasTag(ArcadeMatchTags.DESTROY_ON_HIGH_SPEED_COLLISION)) {
			return ActionReport.ignored("actor does not destroy on high-speed collision");
		}

		return actorDamage.destroyActorFromCollision(transaction, actor.actorId(), bodyId, sourceActorId);
	}

	/**
	 * A rejected or failed result wins, with first checked before second; otherwise second is
	 * returned only if it did something, so an applied first with an ignored second stays applied.
	 */
	private static ActionReport preferredResult(ActionReport first, ActionReport second) {
		if (first.isRejected() || first.isFailed()) {
			return first;
		}
		if (second.isRejected() || second.isFailed()) {
			return second;
		}
		return second.isIgnored() ? first : second;
	}

}
