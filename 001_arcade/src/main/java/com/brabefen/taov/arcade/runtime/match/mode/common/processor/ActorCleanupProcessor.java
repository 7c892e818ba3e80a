/*
 * Handles the end of match actors: it queues explosions for destroyed actors, later sets them off
 * at the averaged position of their bodies, and clears the bodies of actors that were destroyed or
 * left unoccupied long enough. Each public method works inside one MatchTransaction and keeps its
 * bookkeeping in the mode state, where pending explosions, unoccupied-since ticks and damage
 * records persist between calls. queueDestroyedActorEffects must run before
 * flushPendingActorExplosions can explode an actor. expireUnoccupiedActors holds back cleanup of a
 * tagged destroyed actor while its explosion is still pending. A rejected or failed step is
 * returned as the report.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.CleanupAbility;
import com.brabefen.taov.arcade.runtime.match.ability.CombatAbility;
import com.brabefen.taov.arcade.runtime.match.ability.PlayerKillResult;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.ActorDamageState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.PendingActorExplosion;
import com.brabefen.taov.arcade.runtime.match.port.ActorExploder;
import com.brabefen.taov.arcade.runtime.match.port.ActorExplosionRequest;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantRequest;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ActorCleanupProcessor<M extends SharedBattleModeState> {

	private final CleanupAbility<M> cleanup;
	private final CombatAbility<M> combat;
	private final BodyOccupantLookup bodyOccupants;
	private final BodyPoseLookup bodyPoses;
	private final ActorExploder actorExploder;
	/**
	 * Decides which actors expireUnoccupiedActors leaves alone; never null after construction,
	 * since a null argument falls back to the none() policy.
	 */
	private final ActorCleanupExemptionPolicy<M> exemptionPolicy;

	public ActorCleanupProcessor(CleanupAbility<M> cleanup, CombatAbility<M> combat, BodyOccupantLookup bodyOccupants, BodyPoseLookup bodyPoses, ActorExploder actorExploder) {
		// Delegates with ActorCleanupExemptionPolicy.none(), the same fallback the full
		// constructor applies to a null policy.
		this(cleanup, combat, bodyOccupants, bodyPoses, actorExploder, ActorCleanupExemptionPolicy.none());
	}

	public ActorCleanupProcessor(
		CleanupAbility<M> cleanup,
		CombatAbility<M> combat,
		BodyOccupantLookup bodyOccupants,
		BodyPoseLookup bodyPoses,
		ActorExploder actorExploder,
		ActorCleanupExemptionPolicy<M> exemptionPolicy
	) {
		this.cleanup = Objects.requireNonNull(cleanup, "cleanup");
		this.combat = Objects.requireNonNull(combat, "combat");
		this.bodyOccupants = Objects.requireNonNull(bodyOccupants, "bodyOccupants");
		this.bodyPoses = Objects.requireNonNull(bodyPoses, "bodyPoses");
		this.actorExploder = Objects.requireNonNull(actorExploder, "actorExploder");
		this.exemptionPolicy = exemptionPolicy == null ? ActorCleanupExemptionPolicy.none() : exemptionPolicy;
	}

	/**
	 * Records one pending explosion per listed actor that is still tracked, capturing the mode's
	 * destroyed-actor power, the actor's sorted body ids and the current tick at queue time; the
	 * explosion itself only happens in flushPendingActorExplosions. Returns ignored for a null or
	 * empty collection or when no listed actor is found, otherwise applied with the count.
	 */
	public ActionReport queueDestroyedActorEffects(MatchTransaction<M> transaction, Collection<ActorId> actorIds) {
		Objects.requireNonNull(transaction, "transaction");
		if (actorIds == null || actorIds.isEmpty()) {
			return ActionReport.ignored("no destroyed actor effects queued");
		}

		int queued = 0;
		for (ActorId actorId : actorIds) {
			// The unoccupied timer is cleared for every id, including one whose actor is no longer
			// tracked, so a destroyed actor keeps no expiry countdown.
			transaction.mode().clearActorUnoccupied(actorId);
			ActorState actor = transaction.actors().actor(actorId).orElse(null);
			if (actor == null) {
				continue;
			}
			// The clear-before-explosion flag is copied from the actor's tag at queue time, so the
			// flush uses that value rather than the tag as it stands later.
			transaction.mode().pendingActorExplosion(new PendingActorExplosion(
				actorId,
				transaction.mode().destroyedActorExplosionPower(),
				actorBodyIds(actor),
				transaction.context().gameTick(),
				actor.hasTag(ArcadeMatchTags.CLEAR_BODIES_BEFORE_EXPLOSION)
			));
			queued++;
		}

		return queued == 0
			? ActionReport.ignored("no destroyed actor effects queued")
			: ActionReport.applied("queued effects for " + queued + " destroyed actor(s)");
	}

	/**
	 * Resolves the queued explosions in one pass. An entry none of whose bodies has a pose in this
	 * level is dropped as unresolved. An entry that needs body clearing but fails to clear counts
	 * as failed and stays queued. Otherwise the exploder is called and the entry removed whatever
	 * the outcome. Any failure makes the whole report failed; e.g. 2 exploded, 1 failed, 0
	 * unresolved gives failed.
	 */
	public ActionReport flushPendingActorExplosions(MatchTransaction<M> transaction) {
		if (transaction.state().core().phase() == MatchPhase.CLOSED) {
			return ActionReport.ignored("match is closed");
		}

		List<PendingActorExplosion> pending = transaction.mode().pendingActorExplosions();
		if (pending.isEmpty()) {
			return ActionReport.ignored("no pending actor explosions");
		}

		int exploded = 0;
		int failed = 0;
		int unresolved = 0;
		for (PendingActorExplosion explosion : pending) {
			Optional<WorldPose> pose = actorExplosionPose(transaction, explosion);
			if (pose.isEmpty()) {
				transaction.mode().removePendingActorExplosion(explosion.actorId());
				unresolved++;
				continue;
			}

			// Players on the actor are killed and its bodies cleared before the explosion request
			// is sent; the request still carries the body ids captured at queue time.
			if (explosion.clearBodiesBeforeExplosion()) {
				ActionReport prepared = clearBodiesBeforeExplosion(transaction, explosion.actorId());
				// An ignored result, such as the actor no longer being tracked, still lets the
				// explosion go ahead; only rejected or failed skips it.
				if (prepared.isRejected() || prepared.isFailed()) {
					failed++;
					continue;
				}
			}

			PortResult result = actorExploder.explode(new ActorExplosionRequest(
				explosion.actorId(),
				pose.get(),
				explosion.power(),
				explosion.bodyIds()
			));
			transaction.mode().removePendingActorExplosion(explosion.actorId());
			if (result.successful()) {
				exploded++;
			}
			else {
				failed++;
			}
		}

		// Precedence of the summary: any failure first, then ignored when nothing exploded (only
		// unresolved entries), otherwise applied.
		if (failed > 0) {
			return ActionReport.failed("failed " + failed + " actor explosion(s), applied " + exploded + " actor explosion(s), skipped " + unresolved + " unresolved actor(s)");
		}
		if (exploded == 0) {
			return ActionReport.ignored("no actor explosions resolved; skipped " + unresolved + " actor(s)");
		}
		return ActionReport.applied("applied " + exploded + " actor explosion(s), skipped " + unresolved + " unresolved actor(s)");
	}

	/**
	 * Walks all actors while the match is running. Deleted or already cleaned actors only lose
	 * their timer. Destroyed ones go to the delayed destroyed cleanup. Exempt or occupied ones
	 * have their timer cleared. The rest start or continue an unoccupied countdown, and their
	 * bodies are cleared once cleanupTicksFor has elapsed. The first rejected or failed cleanup is
	 * returned at once and later actors are not visited on this call.
	 */
	public ActionReport expireUnoccupiedActors(MatchTransaction<M> transaction) {
		if (transaction.state().core().phase() != MatchPhase.RUNNING) {
			return ActionReport.ignored("match is not running");
		}

		long gameTick = transaction.context().gameTick();
		int expired = 0;
		for (ActorState actor : transaction.actors().actors()) {
			ActorId actorId = actor.actorId();
			if (actor.isDeleted()) {
				transaction.mode().clearActorUnoccupied(actorId);
				continue;
			}

			ActorDamageState damage = transaction.mode().actorDamage(actorId).orElse(null);
			if (damage != null && damage.destroyCleaned()) {
				transaction.mode().clearActorUnoccupied(actorId);
				continue;
			}

			if (damage != null && damage.destroyed()) {
				ActionReport destroyedCleanup = cleanupDestroyedActorIfDue(transaction, actor, damage, gameTick);
				if (destroyedCleanup.isRejected() || destroyedCleanup.isFailed()) {
					return destroyedCleanup;
				}
				if (!destroyedCleanup.isIgnored()) {
					expired++;
				}
				continue;
			}

			if (exemptionPolicy.exemptFromUnoccupiedCleanup(transaction, actor)) {
				transaction.mode().clearActorUnoccupied(actorId);
				continue;
			}

			if (isActorOccupied(actor)) {
				transaction.mode().clearActorUnoccupied(actorId);
				continue;
			}

			// The returned tick is the start of the countdown; e.g. with a start of 100 and 200
			// cleanup ticks, tick 250 gives 150 and waits, tick 300 gives 200 and clears the
			// bodies.
			long unoccupiedSinceTick = transaction.mode().markActorUnoccupied(actorId, gameTick);
			long cleanupTicks = transaction.mode().cleanupTicksFor(actorId);
			if (gameTick - unoccupiedSinceTick < cleanupTicks) {
				continue;
			}

			ActionReport cleanupResult = cleanup.clearActorBodies(transaction, actorId);
			if (cleanupResult.isRejected() || cleanupResult.isFailed()) {
				return cleanupResult;
			}
			else {
				// Clearing the timer after cleanup means a later pass starts a fresh countdown if
				// the actor is still present and unoccupied.
				transaction.mode().clearActorUnoccupied(actorId);
				expired++;
			}
		}

		return expired == 0
			? ActionReport.ignored("no unoccupied actors expired")
			: ActionReport.applied("expired " + expired + " unoccupied actor(s)");
	}

	/**
	 * The delay counts from the settle tick when destroySettled is true, otherwise from the
	 * destroyed tick, and a negative tick means not yet settled. Once due, it kills remaining live
	 * players, clears the bodies, then marks the damage cleaned so expireUnoccupiedActors skips
	 * the actor afterwards. Example: settled at 40 with a 60-tick delay gives ignored through tick
	 * 99 and cleanup at tick 100.
	 */
	private ActionReport cleanupDestroyedActorIfDue(MatchTransaction<M> transaction, ActorState actor, ActorDamageState damage, long gameTick) {
		long settledTick = damage.destroySettled() ? damage.destroySettledTick() : damage.destroyedTick();
		if (settledTick < 0L) {
			return ActionReport.ignored("destroyed actor is not settled");
		}
		// A tagged actor with a queued explosion is left for flushPendingActorExplosions, which
		// kills and clears it right before exploding.
		if (actor.hasTag(ArcadeMatchTags.CLEAR_BODIES_BEFORE_EXPLOSION) && transaction.mode().pendingActorExplosions().stream()
			.anyMatch(explosion -> explosion.actorId().equals(actor.actorId()))) {
			return ActionReport.ignored("destroyed actor is awaiting clear-before-explosion");
		}

		long cleanupTicks = transaction.mode().cleanupTicksFor(actor.actorId());
		if (gameTick - settledTick < cleanupTicks) {
			return ActionReport.ignored("destroyed actor cleanup delay not elapsed");
		}

		ActionReport killed = killPlayersOnActor(transaction, actor);
		if (killed.isRejected() || killed.isFailed()) {
			return killed;
		}

		ActionReport cleanupResult = cleanup.clearActorBodies(transaction, actor.actorId());
		if (cleanupResult.isRejected() || cleanupResult.isFailed()) {
			return cleanupResult;
		}

		damage.markDestroyCleaned(gameTick);
		transaction.mode().clearActorUnoccupied(actor.actorId());
		// Returns the clear report unless it was ignored while players were killed, in which case
		// the kill report is returned.
		return preferredResult(cleanupResult, killed);
	}

	/**
	 * Same kill-then-clear sequence as the destroyed cleanup but with no delay, run just before an
	 * actor explodes; it also marks the damage record cleaned, if one exists, so
	 * expireUnoccupiedActors skips the actor later.
	 */
	private ActionReport clearBodiesBeforeExplosion(MatchTransaction<M> transaction, ActorId actorId) {
		ActorState actor = transaction.actors().actor(actorId).orElse(null);
		if (actor == null) {
			return ActionReport.ignored("exploding actor is no longer tracked");
		}

		ActionReport killed = killPlayersOnActor(transaction, actor);
		if (killed.isRejected() || killed.isFailed()) {
			return killed;
		}

		ActionReport cleanupResult = cleanup.clearActorBodies(transaction, actorId);
		if (cleanupResult.isRejected() || cleanupResult.isFailed()) {
			return cleanupResult;
		}

		transaction.mode().actorDamage(actorId).ifPresent(damage -> damage.markDestroyCleaned(transaction.context().gameTick()));
		transaction.mode().clearActorUnoccupied(actorId);
		return preferredResult(cleanupResult, killed);
	}

	/**
	 * Kills each alive player found on the actor through the combat ability; missing players and
	 * players not ALIVE are skipped. Stops at the first rejected or failed kill and returns it, so
	 * players later in the set are left untouched. ActorHazardProcessor also calls it to kill
	 * occupants of an actor destroyed in water.
	 */
	public ActionReport killPlayersOnActor(MatchTransaction<M> transaction, ActorState actor) {
		LinkedHashSet<UUID> playerIds = playersOnActor(transaction, actor);
		int killed = 0;
		for (UUID playerId : playerIds) {
			PlayerState player = transaction.players().player(playerId).orElse(null);
			if (player == null || player.lifeState() != PlayerLifeState.ALIVE) {
				continue;
			}

			PlayerKillResult kill = combat.killPlayer(transaction, new KillPlayerRequest(playerId, Optional.empty()));
			// The pending deploy mount is dropped even when the kill is then reported as rejected
			// or failed.
			transaction.mode().removePendingDeployMount(playerId);
			if (kill.result().isRejected() || kill.result().isFailed()) {
				return kill.result();
			}
			killed++;
		}

		return killed == 0
			? ActionReport.ignored("destroyed actor has no live players to kill")
			: ActionReport.applied("killed " + killed + " player(s) on destroyed actor");
	}

	/**
	 * Combines players recorded as mounted in match occupancy with those the occupant lookup
	 * reports on each non-deleted body at the current tick; the linked set drops duplicates and
	 * keeps first-seen order, occupancy players first.
	 */
	private LinkedHashSet<UUID> playersOnActor(MatchTransaction<M> transaction, ActorState actor) {
		LinkedHashSet<UUID> playerIds = new LinkedHashSet<>(transaction.state().actorOccupancy().mountedPlayers(actor.actorId()));
		for (UUID bodyId : activeActorBodyIds(actor)) {
			playerIds.addAll(bodyOccupants.occupants(new BodyOccupantRequest(
				transaction.core().levelId(),
				bodyId,
				transaction.context().gameTick()
			)).playerIds());
		}
		return playerIds;
	}

	/**
	 * The explosion point is the plain average of the positions of queued bodies that still report
	 * a pose in the match level; bodies without a pose or in another level are skipped. E.g.
	 * bodies at x 0 and 10 give x 5. With no usable body the result is empty and the caller drops
	 * the explosion.
	 */
	private Optional<WorldPose> actorExplosionPose(MatchTransaction<M> transaction, PendingActorExplosion explosion) {
		String levelId = transaction.core().levelId();
		double x = 0.0D;
		double y = 0.0D;
		double z = 0.0D;
		int count = 0;
		for (UUID bodyId : explosion.bodyIds()) {
			Optional<WorldPose> pose = bodyPoses.pose(levelId, bodyId);
			if (pose.isEmpty()) {
				continue;
			}
			WorldPose current = pose.get();
			if (!levelId.equals(current.levelId())) {
				continue;
			}
			x += current.x();
			y += current.y();
			z += current.z();
			count++;
		}

		if (count == 0) {
			return Optional.empty();
		}

		double inv = 1.0D / count;
		return Optional.of(new WorldPose(levelId, x * inv, y * inv, z * inv));
	}

	/**
	 * Sorted by the string form of each id, so the queued list has a fixed order whatever order
	 * the actor holds its bodies in.
	 */
	private static List<UUID> actorBodyIds(ActorState actor) {
		return actor.bodies().stream()
			.map(BodyState::bodyId)
			.sorted(Comparator.comparing(UUID::toString))
			.toList();
	}

	/**
	 * Unlike actorBodyIds, deleted bodies are left out, since only these bodies are asked for
	 * occupants.
	 */
	private LinkedHashSet<UUID> activeActorBodyIds(ActorState actor) {
		LinkedHashSet<UUID> bodyIds = new LinkedHashSet<>();
		for (BodyState body : actor.bodies()) {
			if (body.lifecycle() != BodyLifecycle.DELETED) {
				bodyIds.add(body.bodyId());
			}
		}
		return bodyIds;
	}

	/**
	 * Occupied means at least one LOADED body has a mounted player in its snapshot; bodies in
	 * other lifecycle states never count, and match occupancy records are not consulted here.
	 */
	private boolean isActorOccupied(ActorState actor) {
		for (BodyState body : actor.bodies()) {
			if (body.lifecycle() == BodyLifecycle.LOADED && !body.mountSnapshot().mountedPlayers().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the first rejected or failed report, else the first that is not ignored, else the
	 * first non-null, else a new ignored report. With (clear applied, kill applied) it returns the
	 * clear report; with (clear ignored, kill applied) it returns the kill report.
	 */
	private static ActionReport preferredResult(ActionReport... results) {
		if (results == null || results.length == 0) {
			return ActionReport.ignored("no result");
		}
		for (ActionReport result : results) {
			if (result != null && (result.isRejected() || result.isFailed())) {
				return result;
			}
		}
		for (ActionReport result : results) {
			if (result != null && !result.isIgnored()) {
				return result;
			}
		}
		for (ActionReport result : results) {
			if (result != null) {
				return result;
			}
		}
		return ActionReport.ignored("no result");
	}
}
