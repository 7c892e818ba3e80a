/*
 * Drives a set of linked cannon mounts toward wherever the controlling player is looking. Each
 * server tick rebuilds the mount group from the stored positions and derives rotation speed and
 * stress from a kinetic portal block directly below. While running with an online controller, it
 * turns the player's aim vector into yaw and pitch, limits yaw to the configured arc, and passes
 * both to the CannonBatteryRuntime it holds. Config fields and live telemetry are bound into a
 * state schema synced to the UI, and UI commands either set those fields or call the control
 * methods here. The group must be refreshed before power and telemetry are computed, because both
 * read the current links.
 */
package com.brabefen.taov.weapons.content.playercannon;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.taov.core.cannon.feedback.CannonBatteryFeedback;
import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.core.cannon.mount.CannonMountGroup;
import com.brabefen.taov.core.cannon.runtime.CannonBatteryRuntime;
import com.brabefen.taov.core.cannon.runtime.CannonBatteryRuntimeConfig;
import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.config.TaovWeaponConfigs;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Player-controlled cannon battery that aims and fires the linked cannon mounts along the player's sight.
 */
public class PlayerCannonControllerBlockEntity extends OnPhysicsBodyBlockEntity implements CannonMountLinkTarget {
	public static final String ID = "player_cannon_controller";

	/**
	 * Defaults of 90 degrees on each side give a 180 degree arc centred on the block's facing,
	 * which keepYawInRange uses as its limits.
	 */
	public static final StateKey<Double> RANGE_LEFT = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/range_left"), 90.0);
	public static final StateKey<Double> RANGE_RIGHT = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/range_right"), 90.0);
	public static final StateKey<Double> PITCH_OFFSET = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/pitch_offset"), 0.0);
	/**
	 * Never set by command: updateKineticPower computes it each tick, and the schema binds it as a
	 * runtime field only.
	 */
	public static final StateKey<Double> ROTATION_SPEED = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/rotation_speed"), 0.0);
	public static final StateKey<Double> SMOOTH_ANGLE = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/smooth_angle"), 20.0);
	public static final StateKey<Boolean> HORIZONTAL_MODE = StateKey.bool(TaovWeapons.id("player_cannon_controller/horizontal_mode"), false);
	public static final StateKey<Boolean> RUNNING = StateKey.bool(TaovWeapons.id("player_cannon_controller/running"), false);
	/**
	 * No default appears here; the bound setter replaces whatever list arrives with a deduplicated
	 * copy.
	 */
	public static final StateKey<List<BlockPos>> LINKED_MOUNTS = TaovWeaponStateKeys.blockPosList(TaovWeapons.id("player_cannon_controller/linked_mounts"));

	/**
	 * This key and those below are runtime telemetry, rewritten by publishRuntimeState.
	 * CONTROLLING_PLAYER carries only the name, and controllingPlayerId is bound to no key in the
	 * schema.
	 */
	public static final StateKey<String> CONTROLLING_PLAYER = StateKey.string(TaovWeapons.id("player_cannon_controller/controlling_player"), "");
	public static final StateKey<Integer> CONNECTIONS = StateKey.integer(TaovWeapons.id("player_cannon_controller/connections"), 0);
	public static final StateKey<String> LINK_STATUS = StateKey.string(TaovWeapons.id("player_cannon_controller/link_status"), "unlinked");
	public static final StateKey<String> CONTROL_STATE = StateKey.string(TaovWeapons.id("player_cannon_controller/control_state"), "IDLE");
	public static final StateKey<Double> CURRENT_YAW = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/current_yaw"), 0.0);
	public static final StateKey<Double> CURRENT_PITCH = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/current_pitch"), 0.0);
	public static final StateKey<Double> TARGET_YAW = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/target_yaw"), 0.0);
	public static final StateKey<Double> TARGET_PITCH = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/target_pitch"), 0.0);
	public static final StateKey<Double> YAW_ERROR = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/yaw_error"), 0.0);
	public static final StateKey<Double> PITCH_ERROR = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/pitch_error"), 0.0);
	public static final StateKey<Double> STRESS = StateKey.doubleKey(TaovWeapons.id("player_cannon_controller/stress"), 0.0);

	/**
	 * Each set command targets one config key, so the value ends up in that key's bound setter,
	 * which clamps it.
	 */
	public static final CommandKey<Double> SET_RANGE_LEFT = CommandKey.fromState(TaovWeapons.id("player_cannon_controller/set_range_left"), RANGE_LEFT);
	public static final CommandKey<Double> SET_RANGE_RIGHT = CommandKey.fromState(TaovWeapons.id("player_cannon_controller/set_range_right"), RANGE_RIGHT);
	public static final CommandKey<Double> SET_PITCH_OFFSET = CommandKey.fromState(TaovWeapons.id("player_cannon_controller/set_pitch_offset"), PITCH_OFFSET);
	public static final CommandKey<Double> SET_SMOOTH_ANGLE = CommandKey.fromState(TaovWeapons.id("player_cannon_controller/set_smooth_angle"), SMOOTH_ANGLE);
	public static final CommandKey<Boolean> SET_HORIZONTAL_MODE = CommandKey.fromState(TaovWeapons.id("player_cannon_controller/set_horizontal_mode"), HORIZONTAL_MODE);
	/**
	 * These commands carry no payload; defineBodyCommands maps each one to a method on this
	 * entity.
	 */
	public static final CommandKey<Unit> TAKE_CONTROL = CommandKey.of(TaovWeapons.id("player_cannon_controller/take_control"), SynaxisCodecs.UNIT);
	public static final CommandKey<Unit> TOGGLE_RUNNING = CommandKey.of(TaovWeapons.id("player_cannon_controller/toggle_running"), SynaxisCodecs.UNIT);
	public static final CommandKey<Unit> FIRE_ONCE = CommandKey.of(TaovWeapons.id("player_cannon_controller/fire_once"), SynaxisCodecs.UNIT);
	public static final CommandKey<Unit> CLEAR_LINKS = CommandKey.of(TaovWeapons.id("player_cannon_controller/clear_links"), SynaxisCodecs.UNIT);

	/**
	 * Kept across ticks and holds the aim target, the errors and the feedback. mountGroup, by
	 * contrast, is replaced on every refresh.
	 */
	private final CannonBatteryRuntime runtime = new CannonBatteryRuntime();
	private CannonMountGroup mountGroup = CannonMountGroup.empty();

	/**
	 * Immutable and free of duplicates, null and BlockPos.ZERO, because every write passes through
	 * sanitizePositions.
	 */
	private List<BlockPos> linkedMounts = List.of();
	/**
	 * Null until takeControl runs. controllingPlayer resolves it against the online player list on
	 * every call.
	 */
	private UUID controllingPlayerId;
	private String controllingPlayerName = "";
	private double rangeLeft = 90.0;
	private double rangeRight = 90.0;
	private double pitchOffset;
	private double rotationSpeed;
	private double smoothAngle = 20.0;
	private boolean horizontalMode;
	private boolean running;
	private int connections;
	private String linkStatus = "unlinked";
	/**
	 * Holds either the name of the runtime feedback state or NO_PLAYER, which serverTick sets
	 * directly.
	 */
	private String controlState = "IDLE";
	private double currentYaw;
	private double currentPitch;
	private double targetYaw;
	private double targetPitch;
	private double yawError;
	private double pitchError;
	private double stress;

	public PlayerCannonControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public PlayerCannonControllerBlockEntity(BlockPos pos, BlockState state) {
		this(TaovWeaponBlockEntities.PLAYER_CANNON_CONTROLLER.get(), pos, state);
	}

	@Override
	protected String defaultDeviceName() {
		return "Player Cannon Controller";
	}

	@Override
	protected void defineBodyState(@NotNull StateSchema.Builder builder) {
		// Every double config passes defineConfig's finite-value check before its setter runs.
		defineConfig(builder, RANGE_LEFT, this::rangeLeft, this::setRangeLeft);
		defineConfig(builder, RANGE_RIGHT, this::rangeRight, this::setRangeRight);
		defineConfig(builder, PITCH_OFFSET, this::pitchOffset, this::setPitchOffset);
		defineConfig(builder, SMOOTH_ANGLE, this::smoothAngle, this::setSmoothAngle);
		builder.field(HORIZONTAL_MODE).persistent().editable().sync(SyncTarget.UI)
				.bind(this::horizontalMode, this::setHorizontalMode);
		// Bound to applyRunning rather than setRunning, so values written through the schema skip
		// the cannon cap and the stop cleanup. While running, refreshMountGroup enforces the cap
		// again.
		builder.field(RUNNING).persistent().sync(SyncTarget.UI)
				.bind(this::running, this::applyRunning);
		// Null lists are rejected; any other list is sanitized by setLinkedMounts.
		builder.field(LINKED_MOUNTS).persistent().sync(SyncTarget.UI)
				.validate(Objects::nonNull)
				.bind(this::linkedMounts, this::setLinkedMounts);
		// Runtime fields are not persistent; publishRuntimeState recomputes them.
		builder.field(CONTROLLING_PLAYER).runtime().sync(SyncTarget.UI)
				.bind(this::controllingPlayerName, this::applyControllingPlayerName);
		builder.field(CONNECTIONS).runtime().sync(SyncTarget.UI)
				.bind(this::connections, this::applyConnections);
		builder.field(LINK_STATUS).runtime().sync(SyncTarget.UI)
				.bind(this::linkStatus, this::applyLinkStatus);
		builder.field(CONTROL_STATE).runtime().sync(SyncTarget.UI)
				.bind(this::controlState, this::applyControlState);
		builder.field(ROTATION_SPEED).runtime().sync(SyncTarget.UI)
				.bind(this::rotationSpeed, this::applyRotationSpeed);
		builder.field(CURRENT_YAW).runtime().sync(SyncTarget.UI)
				.bind(this::currentYaw, this::applyCurrentYaw);
		builder.field(CURRENT_PITCH).runtime().sync(SyncTarget.UI)
				.bind(this::currentPitch, this::applyCurrentPitch);
		builder.field(TARGET_YAW).runtime().sync(SyncTarget.UI)
				.bind(this::targetYaw, this::applyTargetYaw);
		builder.field(TARGET_PITCH).runtime().sync(SyncTarget.UI)
				.bind(this::targetPitch, this::applyTargetPitch);
		builder.field(YAW_ERROR).runtime().sync(SyncTarget.UI)
				.bind(this::yawError, this::applyYawError);
		builder.field(PITCH_ERROR).runtime().sync(SyncTarget.UI)
				.bind(this::pitchError, this::applyPitchError);
		builder.field(STRESS).runtime().sync(SyncTarget.UI)
				.bind(this::stress, this::applyStress);
	}

	@Override
	protected void defineBodyCommands(@NotNull CommandRegistry commands) {
		commands.registerSetField(SET_RANGE_LEFT, RANGE_LEFT);
		commands.registerSetField(SET_RANGE_RIGHT, RANGE_RIGHT);
		commands.registerSetField(SET_PITCH_OFFSET, PITCH_OFFSET);
		commands.registerSetField(SET_SMOOTH_ANGLE, SMOOTH_ANGLE);
		commands.registerSetField(SET_HORIZONTAL_MODE, HORIZONTAL_MODE);
		// takeControl ignores a null player, so a context with no player does nothing.
		commands.register(TAKE_CONTROL, (context, payload) -> takeControl(context.player()));
		// Toggles from the current flag, but setRunning may refuse to start when too many mounts
		// are linked.
		commands.register(TOGGLE_RUNNING, (context, payload) -> setRunning(!running));
		commands.register(FIRE_ONCE, (context, payload) -> runtime.requestFireOnce(mountGroup, "player_fire"));
		commands.register(CLEAR_LINKS, (context, payload) -> clearLinks());
	}

	@Override
	public @NotNull ModularUI createModularUI(@NotNull Player player) {
		// Called before the renderer reads this entity.
		ensureNetworkInfrastructure();
		return PlayerCannonControllerUiRenderer.render(this, player);
	}

	@Override
	protected void serverInitialize() {
		// Same order as in serverTick, so the first published telemetry already reflects the
		// loaded links and power.
		refreshMountGroup();
		updateKineticPower();
		publishRuntimeState();
	}

	@Override
	protected void serverTick() {
		// The refresh can call setRunning(false) when the cap is exceeded, so the running check
		// below already sees the enforced state.
		refreshMountGroup();
		updateKineticPower();
		// While stopped, the mounts are told to stop turning on every tick.
		if (!running) {
			mountGroup.stopYawPitch();
			publishRuntimeState();
			return;
		}

		// Assembles on every running tick. The mounts are disassembled only by setRunning(false)
		// and remove.
		mountGroup.assembleAll();
		ServerPlayer player = controllingPlayer();
		// The controller may never have been set or may be offline. The mounts then halt but stay
		// assembled.
		if (player == null) {
			controlState = "NO_PLAYER";
			mountGroup.stopYawPitch();
			publishRuntimeState();
			return;
		}

		Vector3d aimForward = PlayerCannonViewResolver.aimForwardWorld(player);
		CannonBatteryRuntime.AimAngles aim = aimAngles(aimForward);
		// Yaw is clamped to the arc first. Pitch is forced to 0 in horizontal mode whatever
		// aimAngles returned.
		double yaw = keepYawInRange(aim.yawDegrees());
		double pitch = horizontalMode ? 0.0 : aim.pitchDegrees();
		// Also passes the controller's own body-frame yaw rate (0 without a physics body) and a
		// config built from the kinetic rotation speed and the smoothing angle.
		CannonBatteryFeedback feedback = runtime.trackYawPitch(
				mountGroup,
				yaw,
				pitch,
				selfYawSpeedDegreesPerSecond(readSelfPhysics()),
				CannonBatteryRuntimeConfig.direct(rotationSpeed, smoothAngle),
				"player_sight",
				player.getScoreboardName()
		);
		// Overwrites any earlier NO_PLAYER with the runtime's state name.
		controlState = feedback.state().name();
		publishRuntimeState();
	}

	@Override
	public void remove() {
		// Disassembles first, while the group still references the live mounts.
		mountGroup.disassembleAll();
		super.remove();
	}

	/**
	 * Does not rebuild mountGroup. Callers either refresh it themselves or wait for the next tick.
	 */
	public void setLinkedMounts(@NotNull List<BlockPos> positions) {
		linkedMounts = sanitizePositions(positions);
		markStateDirty(LINKED_MOUNTS);
	}

	public @NotNull List<BlockPos> linkedMounts() {
		// Returns a copy, so callers cannot modify the stored list.
		return List.copyOf(linkedMounts);
	}

	/**
	 * Toggling compares immutable positions. With links [A, B], toggling A leaves [B] and returns
	 * false; toggling C gives [A, B, C] and returns true.
	 */
	public boolean toggleLinkedMount(@NotNull BlockPos mountPos) {
		BlockPos immutable = mountPos.immutable();
		List<BlockPos> next = new ArrayList<>(linkedMounts);
		boolean linked;
		if (next.remove(immutable)) {
			linked = false;
		} else {
			next.add(immutable);
			linked = true;
		}
		setLinkedMounts(next);
		// Refreshes at once so connections and link status reach the UI without waiting a tick.
		refreshMountGroup();
		publishRuntimeState();
		setChanged();
		return linked;
	}

	/**
	 * Replaces any earlier controller without checks; the last caller wins.
	 */
	public void takeControl(@Nullable Player player) {
		if (player == null) {
			return;
		}
		controllingPlayerId = player.getUUID();
		controllingPlayerName = player.getScoreboardName();
		markStateDirty(CONTROLLING_PLAYER);
		setChanged();
	}

	public void setRunning(boolean value) {
		// The cap depends on the mode and counts configured positions, including ones that are
		// unloaded or missing.
		int max = horizontalMode
				? TaovWeaponConfigs.SERVER.playerCannonController.maxHorizontalCannons()
				: TaovWeaponConfigs.SERVER.playerCannonController.maxNormalCannons();
		// With a cap of 4 and 5 links, a start is refused and RUNNING is still marked dirty so the
		// UI falls back to off. This path skips setChanged.
		if (value && linkedMounts.size() > max) {
			running = false;
			markStateDirty(RUNNING);
			return;
		}
		running = value;
		// Stopping clears the runtime order and disassembles the mounts, unlike serverTick's
		// stopped branch, which only halts rotation.
		if (!running) {
			runtime.clearOrder(mountGroup, "stopped");
			mountGroup.disassembleAll();
		}
		markStateDirty(RUNNING);
		setChanged();
	}

	private void clearLinks() {
		setLinkedMounts(List.of());
		refreshMountGroup();
		publishRuntimeState();
		setChanged();
	}

	/**
	 * Positions in unloaded chunks, or whose block entity is not a CannonMountAccess, are skipped,
	 * so connections can be lower than the link count.
	 */
	private void refreshMountGroup() {
		if (level == null) {
			mountGroup = CannonMountGroup.empty();
			return;
		}
		List<CannonMountAccess> mounts = new ArrayList<>();
		for (BlockPos pos : linkedMounts) {
			// Skips chunks that are not loaded, so getBlockEntity is never queried for them.
			if (!level.hasChunkAt(pos)) {
				continue;
			}
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof CannonMountAccess access) {
				mounts.add(access);
			}
		}
		mountGroup = CannonMountGroup.of(mounts);
		connections = mountGroup.mounts().size();
		linkStatus = linkStatus(connections, linkedMounts.size());
		// Re-checks the cap while running, so switching to a mode with a smaller cap stops the
		// battery at the next refresh.
		if (running) {
			int max = horizontalMode
					? TaovWeaponConfigs.SERVER.playerCannonController.maxHorizontalCannons()
					: TaovWeaponConfigs.SERVER.playerCannonController.maxNormalCannons();
			if (linkedMounts.size() > max) {
				setRunning(false);
			}
		}
	}

	/**
	 * Only a kinetic portal directly below supplies power; anything else sets stress and speed to
	 * 0.
	 */
	private void updateKineticPower() {
		if (level == null) {
			applyPower(0.0, 0.0);
			return;
		}
		BlockEntity below = level.getBlockEntity(worldPosition.below());
		if (below instanceof PlayerCannonControllerKineticPortalBlockEntity portal) {
			// The absolute value keeps reverse rotation from giving a negative power.
			double stressPower = Math.abs(portal.calculateStressApplied() * portal.getSpeed());
			// The floor of 1 prevents division by zero with no links. Example: with
			// minConnectionDivisor 2 and 3 links the divisor is 3.
			double divisor = Math.max(
					TaovWeaponConfigs.SERVER.playerCannonController.minConnectionDivisor(),
					Math.max(1, linkedMounts.size())
			);
			// Example: stress applied 8 at speed -64 gives 512. With kineticPowerDivisor 16 and
			// divisor 3 that is about 10.67, before the maxRotationSpeed cap.
			double speed = Math.min(
					stressPower / TaovWeaponConfigs.SERVER.playerCannonController.kineticPowerDivisor() / divisor,
					TaovWeaponConfigs.SERVER.playerCannonController.maxRotationSpeed()
			);
			if (horizontalMode) {
				// The multiplier is applied after the cap, so in horizontal mode the speed can
				// exceed maxRotationSpeed.
				speed *= TaovWeaponConfigs.SERVER.playerCannonController.horizontalRotationMultiplier();
			}
			applyPower(stressPower, speed);
			return;
		}
		applyPower(0.0, 0.0);
	}

	/**
	 * Current angles are averages over the resolved mounts. Targets and errors come from the
	 * runtime's latest order.
	 */
	private void publishRuntimeState() {
		currentYaw = mountGroup.averageYawDegrees();
		currentPitch = mountGroup.averagePitchDegrees();
		targetYaw = runtime.targetYawDegrees();
		targetPitch = runtime.targetPitchDegrees();
		yawError = runtime.yawErrorDegrees();
		pitchError = runtime.pitchErrorDegrees();
		// The feedback state is used whenever stopped. A value such as NO_PLAYER set by an earlier
		// tick is replaced after stopping.
		if (!running) {
			controlState = runtime.feedback().state().name();
		}
		// Every runtime key is marked dirty on each call, whether or not its value changed.
		markStateDirty(CONNECTIONS);
		markStateDirty(LINK_STATUS);
		markStateDirty(CONTROLLING_PLAYER);
		markStateDirty(CONTROL_STATE);
		markStateDirty(ROTATION_SPEED);
		markStateDirty(CURRENT_YAW);
		markStateDirty(CURRENT_PITCH);
		markStateDirty(TARGET_YAW);
		markStateDirty(TARGET_PITCH);
		markStateDirty(YAW_ERROR);
		markStateDirty(PITCH_ERROR);
		markStateDirty(STRESS);
	}

	/**
	 * With a physics body, aiming is computed by the runtime in body-local terms. Otherwise world
	 * angles are computed here.
	 */
	private @NotNull CannonBatteryRuntime.AimAngles aimAngles(@NotNull Vector3d aimForwardWorld) {
		PhysicsBodyView body = readSelfPhysics();
		if (!body.isEmpty()) {
			return runtime.bodyLocalAim(body, aimForwardWorld, pitchOffset, horizontalMode);
		}
		// The yaw convention is atan2(-x, z). Looking along +z gives 0, along -x gives 90 and
		// along -z gives 180, matching degreeOffset's SOUTH, WEST and NORTH values.
		double yaw = TaovMath.wrapDegrees360(Math.toDegrees(Math.atan2(-aimForwardWorld.x(), aimForwardWorld.z())));
		double pitch = horizontalMode
				? 0.0
				: Math.toDegrees(Math.asin(TaovMath.clamp(aimForwardWorld.y(), -1.0, 1.0))) + pitchOffset;
		return new CannonBatteryRuntime.AimAngles(yaw, pitch);
	}

	private @Nullable ServerPlayer controllingPlayer() {
		if (level == null || controllingPlayerId == null || level.getServer() == null) {
			return null;
		}
		// Looked up on every call, so the cached name follows the player's current scoreboard name
		// while they are online.
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(controllingPlayerId);
		if (player != null) {
			controllingPlayerName = player.getScoreboardName();
		}
		return player;
	}

	// Limits the yaw to the arc from rangeLeft to rangeRight around the block's facing.
	private double keepYawInRange(double yaw) {
		// The arc is judged through sines, so wrap-around needs no handling. Facing NORTH (phi
		// 180) with both ranges 90: yaw 300 has sin(120) > 0 and sin(30) > 0, so it is clamped to
		// 270. Yaw 200 has sin(-70) < 0 on the right, so it passes. Yaw 60 is clamped to 90 by the
		// left test.
		double phi = degreeOffset();
		double fromLeftLimit = Math.toRadians(yaw - (phi - rangeLeft));
		double fromRightLimit = Math.toRadians(yaw - (phi + rangeRight));
		double fromAxis = Math.toRadians(yaw - phi);
		double sinAxis = Math.sin(fromAxis);
		if (sinAxis < 0 && Math.sin(fromLeftLimit) < 0) {
			return phi - rangeLeft;
		}
		if (sinAxis > 0 && Math.sin(fromRightLimit) > 0) {
			return phi + rangeRight;
		}
		return yaw;
	}

	private double degreeOffset() {
		// Maps the facing to the same yaw convention as aimAngles; UP and DOWN are treated like
		// SOUTH.
		return switch (getDirection()) {
			case NORTH -> 180.0;
			case SOUTH, UP, DOWN -> 0.0;
			case WEST -> 90.0;
			case EAST -> 270.0;
		};
	}

	private double selfYawSpeedDegreesPerSecond(@NotNull PhysicsBodyView body) {
		if (body.isEmpty()) {
			return 0.0;
		}
		// Rotates the angular velocity into the body frame and takes its local y component,
		// converted from radians to degrees.
		Vector3d localOmega = body.worldToBodyDirection(body.omega(), new Vector3d());
		return Math.toDegrees(localOmega.y());
	}

	private void applyPower(double stress, double speed) {
		// NaN or infinite inputs become 0 and negatives clamp to 0, so the telemetry never shows
		// bad power values.
		this.stress = Math.max(0.0, finiteOr(stress, 0.0));
		this.rotationSpeed = Math.max(0.0, finiteOr(speed, 0.0));
	}

	private static @NotNull List<BlockPos> sanitizePositions(@NotNull List<BlockPos> positions) {
		// LinkedHashSet drops duplicates while keeping first-seen order. [A, null, A, ZERO, B]
		// becomes [A, B].
		LinkedHashSet<BlockPos> sanitized = new LinkedHashSet<>();
		for (BlockPos pos : positions) {
			if (pos == null || pos.equals(BlockPos.ZERO)) {
				continue;
			}
			sanitized.add(pos.immutable());
		}
		return List.copyOf(sanitized);
	}

	private static @NotNull String linkStatus(int resolved, int configured) {
		if (configured <= 0) {
			return "unlinked";
		}
		// Resolved never exceeds configured because the group is built from the configured list.
		// Examples: 3 of 3 gives "linked:3", 0 of 3 "missing:3", 2 of 3 "partial:2/3".
		if (resolved == configured) {
			return "linked:" + resolved;
		}
		if (resolved <= 0) {
			return "missing:" + configured;
		}
		return "partial:" + resolved + "/" + configured;
	}

	private static void defineConfig(
			@NotNull StateSchema.Builder builder,
			@NotNull StateKey<Double> key,
			@NotNull Supplier<Double> getter,
			@NotNull Consumer<Double> setter
	) {
		// Rejects null, NaN and infinities before the setter runs, and marks the field editable
		// from the UI.
		builder.field(key).persistent().editable().sync(SyncTarget.UI)
				.validate(value -> value != null && Double.isFinite(value))
				.bind(getter, setter);
	}

	private static double finiteOr(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}

	public double rangeLeft() {
		return rangeLeft;
	}

	public void setRangeLeft(double value) {
		// A non-finite value falls back to 90 and a negative value clamps to 0. A range of 0 pins
		// yaw to the facing on that side.
		rangeLeft = Math.max(0.0, finiteOr(value, 90.0));
	}

	public double rangeRight() {
		return rangeRight;
	}

	public void setRangeRight(double value) {
		rangeRight = Math.max(0.0, finiteOr(value, 90.0));
	}

	public double pitchOffset() {
		return pitchOffset;
	}

	public void setPitchOffset(double value) {
		// May be negative. It is added to the fallback pitch and passed to bodyLocalAim.
		pitchOffset = finiteOr(value, 0.0);
	}

	public double rotationSpeed() {
		return rotationSpeed;
	}

	public double smoothAngle() {
		return smoothAngle;
	}

	public void setSmoothAngle(double value) {
		// A non-finite value falls back to 20; a negative value clamps to 0.
		smoothAngle = Math.max(0.0, finiteOr(value, 20.0));
	}

	public boolean horizontalMode() {
		return horizontalMode;
	}

	public void setHorizontalMode(boolean value) {
		// Does not check the cap here; the next refreshMountGroup applies the new mode's cap and
		// the next power update applies its multiplier.
		this.horizontalMode = value;
		markStateDirty(HORIZONTAL_MODE);
	}

	public boolean running() {
		return running;
	}

	private void applyRunning(boolean value) {
		// A plain assignment: unlike setRunning there is no cap check, no clearOrder and no
		// disassembly.
		this.running = value;
	}

	public String controllingPlayerName() {
		return controllingPlayerName;
	}

	private void applyControllingPlayerName(String value) {
		// Sets only the displayed name and leaves controllingPlayerId untouched.
		controllingPlayerName = value == null ? "" : value;
	}

	public int connections() {
		return connections;
	}

	private void applyConnections(int value) {
		// The apply setters below only normalize incoming values: null strings get their key
		// defaults, and non-finite numbers get 0.
		connections = Math.max(0, value);
	}

	public String linkStatus() {
		return linkStatus;
	}

	private void applyLinkStatus(String value) {
		linkStatus = value == null ? "unlinked" : value;
	}

	public String controlState() {
		return controlState;
	}

	private void applyControlState(String value) {
		controlState = value == null ? "IDLE" : value;
	}

	public double currentYaw() {
		return currentYaw;
	}

	private void applyCurrentYaw(double value) {
		currentYaw = finiteOr(value, 0.0);
	}

	public double currentPitch() {
		return currentPitch;
	}

	private void applyCurrentPitch(double value) {
		currentPitch = finiteOr(value, 0.0);
	}

	public double targetYaw() {
		return targetYaw;
	}

	private void applyTargetYaw(double value) {
		targetYaw = finiteOr(value, 0.0);
	}

	public double targetPitch() {
		return targetPitch;
	}

	private void applyTargetPitch(double value) {
		targetPitch = finiteOr(value, 0.0);
	}

	public double yawError() {
		return yawError;
	}

	private void applyYawError(double value) {
		yawError = finiteOr(value, 0.0);
	}

	public double pitchError() {
		return pitchError;
	}

	private void applyPitchError(double value) {
		pitchError = finiteOr(value, 0.0);
	}

	public double stress() {
		return stress;
	}

	private void applyStress(double value) {
		// Clamped the same way as applyPower, so stress stays non-negative whichever path writes
		// it.
		stress = Math.max(0.0, finiteOr(value, 0.0));
	}

	private void applyRotationSpeed(double value) {
		// Follows applyPower's rule: non-negative and finite.
		rotationSpeed = Math.max(0.0, finiteOr(value, 0.0));
	}
}
