/*
 * Defines the built-in tutorial vocabulary: three actions (teleport the trainee, spawn an actor,
 * toggle a marker) and five objectives, each with a JSON decoder registered under a namespaced
 * type id in one of two TutorialTypeRegistry instances. Each decoder checks the object against its
 * listed keys and reads typed fields, then builds a record whose compact constructor validates the
 * values again. Actions run once through execute with a TutorialActionContext and return an
 * ActionReport. Objectives hand out a fresh runtime per createRuntime call, which keeps its own
 * state, is driven by onActivate, onTick or onFact, and calls context.complete() once its
 * condition holds. Registries are returned either still open for more registrations or already
 * frozen.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.content.mount.SeatTagRegistry;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementRequest;
import com.brabefen.taov.arcade.runtime.arcade.DeployRotationTags;
import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawnRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.port.TeleportRequest;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class TutorialBuiltins {
	/**
	 * Each id is both the registry key for its decoder and the value returned by typeId() of the
	 * matching record, so the two stay paired through one constant.
	 */
	public static final String TELEPORT_PLAYER = "taov_arcade:teleport_player";
	public static final String SPAWN_ACTOR = "taov_arcade:spawn_actor";
	public static final String SET_MARKER_VISIBILITY = "taov_arcade:set_marker_visibility";
	public static final String DRIVER_MOUNTED = "taov_arcade:driver_mounted";
	public static final String ACTOR_DISPLACEMENT = "taov_arcade:actor_displacement";
	public static final String ACTOR_HEADING_CHANGE = "taov_arcade:actor_heading_change";
	public static final String ACTOR_INSIDE_AREA = "taov_arcade:actor_inside_area";
	public static final String ACTOR_HIT_TARGET = "taov_arcade:actor_hit_target";

	private TutorialBuiltins() {
	}

	/**
	 * Builds new, unfrozen registries on every call, so the caller can add more decoders before
	 * freezing; TutorialCapabilities keeps one such instance for the whole process.
	 */
	public static Registries mutableRegistries() {
		var actions = new TutorialTypeRegistry<TutorialAction>("tutorial action");
		actions.register(TELEPORT_PLAYER, TutorialBuiltins::decodeTeleport);
		actions.register(SPAWN_ACTOR, TutorialBuiltins::decodeSpawn);
		actions.register(SET_MARKER_VISIBILITY, TutorialBuiltins::decodeMarkerVisibility);
		var objectives = new TutorialTypeRegistry<TutorialObjective>("tutorial objective");
		objectives.register(DRIVER_MOUNTED, TutorialBuiltins::decodeDriverMounted);
		objectives.register(ACTOR_DISPLACEMENT, TutorialBuiltins::decodeDisplacement);
		objectives.register(ACTOR_HEADING_CHANGE, TutorialBuiltins::decodeHeading);
		objectives.register(ACTOR_INSIDE_AREA, TutorialBuiltins::decodeInsideArea);
		objectives.register(ACTOR_HIT_TARGET, TutorialBuiltins::decodeHitTarget);
		return new Registries(actions, objectives);
	}

	/**
	 * Same contents as mutableRegistries, but both registries are frozen before they are returned,
	 * so nothing more can be registered.
	 */
	public static Registries registries() {
		var registries = mutableRegistries();
		registries.actions().freeze();
		registries.objectives().freeze();
		return registries;
	}

	/**
	 * Freezes the given pair in place and returns the same instance, letting a caller finish its
	 * own registrations first.
	 */
	public static Registries freeze(Registries registries) {
		Objects.requireNonNull(registries, "registries");
		registries.actions().freeze();
		registries.objectives().freeze();
		return registries;
	}

	private static TutorialAction decodeTeleport(JsonObject data, String path) {
		// The key list given to requireOnly matches the fields read below; a key added to the
		// record must be added to both.
		TutorialJson.requireOnly(data, path, "areaId");
		return new TeleportPlayerAction(ArenaAreaId.of(TutorialJson.requiredString(data, "areaId", path)));
	}
	private static TutorialAction decodeSpawn(JsonObject data, String path) {
		TutorialJson.requireOnly(data, path, "binding", "blueprintEntryId", "areaId");
		return new SpawnActorAction(TutorialJson.requiredString(data, "binding", path),
				BlueprintEntryId.of(TutorialJson.requiredString(data, "blueprintEntryId", path)),
				ArenaAreaId.of(TutorialJson.requiredString(data, "areaId", path)));
	}
	private static TutorialAction decodeMarkerVisibility(JsonObject data, String path) {
		TutorialJson.requireOnly(data, path, "markerId", "visible");
		return new SetMarkerVisibilityAction(TutorialJson.requiredString(data, "markerId", path),
				TutorialJson.requiredBoolean(data, "visible", path));
	}
	private static TutorialObjective decodeDriverMounted(JsonObject data, String path) {
		TutorialJson.requireOnly(data, path, "actorBinding", "seatTag");
		// seatTag is optional and defaults to the driver seat; a name that SeatTagRegistry does
		// not know fails with a path ending in ".seatTag".
		ArcadeTag seatTag = SeatTagRegistry.DRIVER;
		if (data.has("seatTag")) {
			String value = TutorialJson.requiredString(data, "seatTag", path);
			seatTag = SeatTagRegistry.definition(value)
					.map(SeatTagRegistry.SeatTagDefinition::value)
					.orElseThrow(() -> new TutorialDefinitionException(path + ".seatTag",
							"unknown seat tag " + value));
		}
		return new DriverMountedObjective(TutorialJson.requiredString(data, "actorBinding", path), seatTag);
	}
	private static TutorialObjective decodeDisplacement(JsonObject data, String path) {
		TutorialJson.requireOnly(data, path, "actorBinding", "distance");
		return new ActorDisplacementObjective(TutorialJson.requiredString(data, "actorBinding", path),
				TutorialJson.requiredPositiveDouble(data, "distance", path));
	}
	private static TutorialObjective decodeHeading(JsonObject data, String path) {
		TutorialJson.requireOnly(data, path, "actorBinding", "degrees");
		double degrees = TutorialJson.requiredPositiveDouble(data, "degrees", path);
		// requiredPositiveDouble only supplies the lower bound. The cap of 180 matters because the
		// runtime measures the angle with acos, which never exceeds 180 degrees, so a larger
		// threshold could never be reached.
		if (degrees > 180) {
			throw new TutorialDefinitionException(path + ".degrees", "must be <= 180");
		}
		return new ActorHeadingChangeObjective(TutorialJson.requiredString(data, "actorBinding", path), degrees);
	}
	private static TutorialObjective decodeInsideArea(JsonObject data, String path) {
		TutorialJson.requireOnly(data, path, "actorBinding", "areaId", "holdTicks");
		long holdTicks = TutorialJson.optionalLong(data, "holdTicks", 10, 1, path);
		// The value is read as a long and checked before the int cast, because a cast of
		// 2147483648 would wrap to a negative number instead of failing here.
		if (holdTicks > Integer.MAX_VALUE) {
			throw new TutorialDefinitionException(path + ".holdTicks", "is too large");
		}
		return new ActorInsideAreaObjective(TutorialJson.requiredString(data, "actorBinding", path),
				ArenaAreaId.of(TutorialJson.requiredString(data, "areaId", path)), (int) holdTicks);
	}
	private static TutorialObjective decodeHitTarget(JsonObject data, String path) {
		TutorialJson.requireOnly(data, path, "attackerBinding", "targetBinding", "minimumDamage");
		return new ActorHitTargetObjective(TutorialJson.requiredString(data, "attackerBinding", path),
				TutorialJson.requiredString(data, "targetBinding", path),
				TutorialJson.optionalPositiveDouble(data, "minimumDamage", Double.MIN_NORMAL, path));
	}

	/**
	 * Pairs the action and objective registries so that they are created, frozen and passed around
	 * together.
	 */
	public record Registries(TutorialTypeRegistry<TutorialAction> actions,
			TutorialTypeRegistry<TutorialObjective> objectives) {
		public Registries {
			Objects.requireNonNull(actions, "actions");
			Objects.requireNonNull(objectives, "objectives");
		}
	}

	public record TeleportPlayerAction(ArenaAreaId areaId) implements TutorialAction {
		public TeleportPlayerAction {
			Objects.requireNonNull(areaId, "areaId");
		}

		@Override public String typeId() { return TELEPORT_PLAYER; }
		@Override public Set<ArenaAreaId> referencedAreas() { return Set.of(areaId); }
		@Override public ActionReport execute(TutorialActionContext context) {
			// Both lookups run before either check, but the trainee is tested first, so a missing
			// trainee is reported even when the area also has no target. The target prefers the
			// area's teleportTarget and falls back to its deployPose; an unknown area leaves it
			// null.
			UUID trainee = context.mode().traineePlayerId().orElse(null);
			WorldPose target = context.transaction().arena().area(areaId)
					.flatMap(area -> area.teleportTarget().or(area::deployPose))
					.orElse(null);
			if (trainee == null) {
				return ActionReport.failed("tutorial trainee is unavailable");
			}
			if (target == null) {
				return ActionReport.failed("tutorial teleport area has no target " + areaId.value());
			}
			PortResult result = context.services().teleporter()
					.teleport(new TeleportRequest(trainee, target));
			// The teleporter's message is carried into the report on success and on failure alike.
			return result.successful() ? ActionReport.applied(result.message())
					: ActionReport.failed("tutorial teleport failed: " + result.message());
		}
	}

	public record SpawnActorAction(String binding, BlueprintEntryId blueprintEntryId, ArenaAreaId areaId)
			implements TutorialAction {
		public SpawnActorAction {
			binding = TutorialMarkerDefinition.requireValue(binding, "binding");
			Objects.requireNonNull(blueprintEntryId, "blueprintEntryId");
			Objects.requireNonNull(areaId, "areaId");
		}

		@Override public String typeId() { return SPAWN_ACTOR; }
		@Override public Optional<String> producedBinding() { return Optional.of(binding); }
		@Override public Set<ArenaAreaId> referencedAreas() { return Set.of(areaId); }
		@Override public Set<BlueprintEntryId> referencedBlueprintEntries() { return Set.of(blueprintEntryId); }
		@Override public ActionReport execute(TutorialActionContext context) {
			// Order of work: resolve the blueprint, require an area with a deploy pose, compose
			// the orientation, resolve placement, take an actor id, spawn, track bodies, register
			// the actor and only then bind it. Every failure returns a failed report, and failures
			// after the spawn also remove the bodies it made.
			var blueprint = context.mode().bound().requireBlueprint(blueprintEntryId);
			var area = context.transaction().arena().area(areaId).orElse(null);
			if (area == null || area.deployPose().isEmpty()) {
				return ActionReport.failed("tutorial deploy area is unavailable " + areaId.value());
			}
			Quaterniond orientation;
			try {
				// The area's tags and the blueprint's tags are composed onto an identity
				// quaternion. compose throws IllegalArgumentException for bad rotation tags, and
				// this is turned into a failed report instead of escaping execute.
				orientation = DeployRotationTags.compose(
						new Quaterniond(),
						context.mode().bound().requireArea(areaId).tags(),
						blueprint.tags());
			} catch (IllegalArgumentException exception) {
				return ActionReport.failed("invalid tutorial deploy yaw: " + exception.getMessage());
			}
			var placement = context.services().deployPlacement().resolve(new DeployPlacementRequest(
					blueprint.blueprintId(), area, area.deployPose().orElseThrow(), orientation, Set.of()));
			if (!placement.isApplied() || placement.pose().isEmpty()) {
				return ActionReport.failed("tutorial deploy placement failed: " + placement.message());
			}
			// The actor id is taken only after placement has succeeded.
			ActorId actorId = context.mode().nextActorId();
			// Fixed placeholder deployer when no trainee is present
			UUID deployer = context.mode().traineePlayerId().orElse(new UUID(0L, 1L));
			var spawn = context.services().actorSpawner().spawn(new ActorSpawnRequest(deployer, actorId,
					blueprint.blueprintId(), placement.pose().orElseThrow(), orientation));
			// Produced bodies are tracked before the success check, so that on failure every body
			// the spawner made is both known to the mode and cleared, not only the bodies of a
			// complete actor.
			context.mode().trackProducedBodies(spawn.producedBodyIds());
			if (!spawn.successful()) {
				context.cleanup().clearBodies(context.transaction(), spawn.producedBodyIds());
				return ActionReport.failed("tutorial actor spawn failed: " + spawn.message());
			}
			var registered = context.actorTracking().registerActor(context.transaction(), actorId,
					spawn.anchorBodyId().orElseThrow(), spawn.bodyIds(), blueprint.tags(), blueprint.tagParams(),
					Optional.of(context.mode().bound().teamId()), blueprint.blueprintId(), blueprint.displayName());
			if (!registered.isApplied()) {
				// When registration is refused, the spawned actor's bodies are cleared so that no
				// unregistered bodies are left in the arena.
				context.cleanup().clearBodies(context.transaction(), spawn.bodyIds());
				return ActionReport.failed("tutorial actor registration failed: " + registered.message());
			}
			// The binding is set last, so objectives that resolve this name never see an actor
			// that failed to spawn or register.
			context.mode().bind(binding, actorId);
			return ActionReport.applied("spawned tutorial actor " + binding);
		}
	}

	public record SetMarkerVisibilityAction(String markerId, boolean visible) implements TutorialAction {
		public SetMarkerVisibilityAction {
			markerId = TutorialMarkerDefinition.requireValue(markerId, "markerId");
		}

		@Override public String typeId() { return SET_MARKER_VISIBILITY; }
		@Override public Set<String> referencedMarkers() { return Set.of(markerId); }
		@Override public ActionReport execute(TutorialActionContext context) {
			// After the marker's flag changes, dirtyView tells the mode that its view has to be
			// rebuilt.
			context.mode().requireMarker(markerId).visible(visible);
			context.mode().dirtyView();
			return ActionReport.applied();
		}
	}

	public record DriverMountedObjective(String actorBinding, ArcadeTag seatTag) implements TutorialObjective {
		public DriverMountedObjective {
			actorBinding = TutorialMarkerDefinition.requireValue(actorBinding, "actorBinding");
			Objects.requireNonNull(seatTag, "seatTag");
		}

		@Override public String typeId() { return DRIVER_MOUNTED; }
		@Override public Set<String> referencedBindings() { return Set.of(actorBinding); }
		@Override public TutorialObjectiveRuntime createRuntime() {
			// Holds no state: it completes on the first tick on which the trainee is driving the
			// bound actor from the configured seat.
			return new TutorialObjectiveRuntime() {
				@Override public void onTick(TutorialObjectiveContext context) {
					if (context.traineeDriving(actorBinding, seatTag)) {
						context.complete();
					}
				}
			};
		}
	}

	public record ActorDisplacementObjective(String actorBinding, double distance)
			implements TutorialObjective {
		public ActorDisplacementObjective {
			actorBinding = TutorialMarkerDefinition.requireValue(actorBinding, "actorBinding");
			if (!Double.isFinite(distance) || distance <= 0) {
				throw new IllegalArgumentException("distance must be finite and positive");
			}
		}

		@Override public String typeId() { return ACTOR_DISPLACEMENT; }
		@Override public Set<String> referencedBindings() { return Set.of(actorBinding); }
		@Override public TutorialObjectiveRuntime createRuntime() {
			return new TutorialObjectiveRuntime() {
				// Null when the anchor transform is missing at activation; the first tick that has
				// a position then records it instead of measuring.
				private Vector3d origin;
				@Override public void onActivate(TutorialObjectiveContext context) {
					origin = context.anchorTransform(actorBinding)
							.map(BodyTransformSnapshot::positionWorld)
							.map(Vector3d::new).orElse(null);
				}
				@Override public void onTick(TutorialObjectiveContext context) {
					// Progress is checked only while the trainee sits in the driver seat, but
					// origin is never reset, so the distance is always the straight line from the
					// first recorded point.
					if (!context.traineeDriving(actorBinding, SeatTagRegistry.DRIVER)) {
						return;
					}
					Vector3d current = context.anchorTransform(actorBinding)
							.map(BodyTransformSnapshot::positionWorld)
							.map(Vector3d::new).orElse(null);
					if (current == null) {
						return;
					}
					if (origin == null) {
						origin = current;
						return;
					}
					// Horizontal distance only
					double dx = current.x - origin.x;
					double dz = current.z - origin.z;
					// Squared lengths are compared to avoid a square root, and y is ignored.
					// Example: origin (0,0,0), current (3,9,4), distance 5 gives 9 + 16 = 25 >=
					// 25, so the objective completes.
					if (dx * dx + dz * dz >= distance * distance) {
						context.complete();
					}
				}
			};
		}
	}

	public record ActorHeadingChangeObjective(String actorBinding, double degrees)
			implements TutorialObjective {
		public ActorHeadingChangeObjective {
			actorBinding = TutorialMarkerDefinition.requireValue(actorBinding, "actorBinding");
			if (!Double.isFinite(degrees) || degrees <= 0 || degrees > 180) {
				throw new IllegalArgumentException("degrees must be in (0, 180]");
			}
		}

		@Override public String typeId() { return ACTOR_HEADING_CHANGE; }
		@Override public Set<String> referencedBindings() { return Set.of(actorBinding); }
		@Override public TutorialObjectiveRuntime createRuntime() {
			return new TutorialObjectiveRuntime() {
				// Horizontal unit vector recorded at activation, or on the first tick that can
				// compute one if activation could not.
				private Vector3d initialForward;
				@Override public void onActivate(TutorialObjectiveContext context) {
					initialForward = forward(context, actorBinding).orElse(null);
				}
				@Override public void onTick(TutorialObjectiveContext context) {
					if (!context.traineeDriving(actorBinding, SeatTagRegistry.DRIVER)) {
						return;
					}
					Vector3d current = forward(context, actorBinding).orElse(null);
					if (current == null) {
						return;
					}
					if (initialForward == null) {
						initialForward = current;
						return;
					}
					// Rounding can push the dot product of two unit vectors slightly past ±1; acos
					// would then return NaN, and NaN >= degrees is false, so the value is clamped.
					// Example: initial (0,0,1), current (1,0,0) gives dot 0 and 90 degrees, which
					// completes a 90-degree objective.
					double dot = Math.max(-1, Math.min(1, initialForward.dot(current)));
					// The angle is taken from the starting heading, not summed over time, so a
					// full turn back to the start counts as 0.
					if (Math.toDegrees(Math.acos(dot)) >= degrees) {
						context.complete();
					}
				}
			};
		}
	}

	public record ActorInsideAreaObjective(String actorBinding, ArenaAreaId areaId, int holdTicks)
			implements TutorialObjective {
		public ActorInsideAreaObjective {
			actorBinding = TutorialMarkerDefinition.requireValue(actorBinding, "actorBinding");
			Objects.requireNonNull(areaId, "areaId");
			if (holdTicks <= 0) {
				throw new IllegalArgumentException("holdTicks must be positive");
			}
		}

		@Override public String typeId() { return ACTOR_INSIDE_AREA; }
		@Override public Set<String> referencedBindings() { return Set.of(actorBinding); }
		@Override public Set<ArenaAreaId> referencedAreas() { return Set.of(areaId); }
		@Override public TutorialObjectiveRuntime createRuntime() {
			return new TutorialObjectiveRuntime() {
				// Counts consecutive ticks inside the area while driving; leaving the area or the
				// driver seat sets it back to 0. With holdTicks 10, the objective completes on the
				// 10th tick in a row.
				private int insideTicks;
				@Override public void onTick(TutorialObjectiveContext context) {
					if (!context.traineeDriving(actorBinding, SeatTagRegistry.DRIVER)) {
						insideTicks = 0;
						return;
					}
					var pose = context.anchorTransform(actorBinding)
							.map(BodyTransformSnapshot::pose)
							.orElse(null);
					// An area id that the arena cannot resolve counts as outside, which resets the
					// count.
					boolean inside = context.transaction().arena().area(areaId)
							.map(area -> area.contains(pose))
							.orElse(false);
					if (!inside) {
						insideTicks = 0;
						return;
					}
					insideTicks++;
					if (insideTicks >= holdTicks) {
						context.complete();
					}
				}
			};
		}
	}

	public record ActorHitTargetObjective(String attackerBinding, String targetBinding,
			double minimumDamage) implements TutorialObjective {
		public ActorHitTargetObjective {
			attackerBinding = TutorialMarkerDefinition.requireValue(attackerBinding, "attackerBinding");
			targetBinding = TutorialMarkerDefinition.requireValue(targetBinding, "targetBinding");
			if (!Double.isFinite(minimumDamage) || minimumDamage <= 0) {
				throw new IllegalArgumentException("minimumDamage must be finite and positive");
			}
		}

		@Override public String typeId() { return ACTOR_HIT_TARGET; }
		@Override public Set<String> referencedBindings() {
			return Set.of(attackerBinding, targetBinding);
		}
		@Override public TutorialObjectiveRuntime createRuntime() {
			return new TutorialObjectiveRuntime() {
				@Override public void onFact(TutorialObjectiveContext context, MatchFact fact) {
					// Only BodyHitFact events dealing at least minimumDamage are considered; any
					// other fact is ignored.
					if (!(fact instanceof BodyHitFact hit) || hit.damage() < minimumDamage) {
						return;
					}
					var attacker = context.actorId(attackerBinding).orElse(null);
					if (attacker == null) {
						return;
					}
					var target = context.actorId(targetBinding).orElse(null);
					var actualTarget = context.transaction().actors()
							.actorIdByBodyId(hit.targetBodyId()).orElse(null);
					// A hit with no attacker body, or with bodies not owned by any tracked actor,
					// resolves to null and cannot match a bound attacker.
					var actualAttacker = hit.attackerBodyId()
							.flatMap(context.transaction().actors()::actorIdByBodyId)
							.orElse(null);
					// Both sides must match: the bound attacker hit the bound target. A hit by the
					// right actor on another actor does not count.
					if (Objects.equals(attacker, actualAttacker) && Objects.equals(target, actualTarget)) {
						context.complete();
					}
				}
			};
		}
	}

	/** Horizontal world-space forward direction of the bound actor, if it can be determined. */
	private static Optional<Vector3d> forward(TutorialObjectiveContext context, String binding) {
		// Without a bound actor or an anchor transform there is no heading, and the objective
		// runtimes skip the tick.
		var actor = context.actor(binding).orElse(null);
		var transform = context.anchorTransform(binding).orElse(null);
		if (actor == null || transform == null) {
			return Optional.empty();
		}
		Vector3d modelForward;
		try {
			// Model forward is +Z rotated by the actor's rotation tags. Bad tags are reported
			// through context.failed and give no heading rather than throwing out of the tick.
			modelForward = DeployRotationTags.rotation(actor.tags())
					.transform(new Vector3d(0, 0, 1));
		} catch (IllegalArgumentException exception) {
			context.failed("invalid actor yaw tags: " + exception.getMessage());
			return Optional.empty();
		}
		var worldForward = transform.modelToWorld().transformDirection(modelForward, new Vector3d());
		// Dropping y makes pitch and roll irrelevant to the heading. The 1e-12 threshold on the
		// squared length catches a forward vector that points almost straight up or down, where
		// normalize would divide by nearly zero.
		worldForward.y = 0;
		if (!worldForward.isFinite() || worldForward.lengthSquared() < 1.0e-12) {
			return Optional.empty();
		}
		return Optional.of(worldForward.normalize());
	}
}
