/*
 * Aims and fires a group of linked cannon mounts at one target on the server, re-solved every
 * tick. A target comes either from a lua-fed plant bridge or from provider candidates, which are
 * filtered by dimension, blacklist and targeting profile and then ranked. Each observation goes
 * into a track history and predictor, a damped ballistic intercept is solved for the prediction,
 * and the launch direction becomes yaw and pitch relative to the block's facing that drive the
 * mounts and gate a fire window. serverTick runs plant registration, mount-group refresh, mode
 * transition and then fire control in that order, and removal or chunk unload ceases fire and
 * releases registrations. Tuning numbers live in one map bound to persistent editable keys, while
 * diagnostics are runtime-synced fields that every publish marks dirty together.
 */
package com.brabefen.taov.weapons.content.autocannon;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandContext;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsSpatialQueries;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.core.cannon.mount.CannonMountFireState;
import com.brabefen.taov.core.cannon.mount.CannonMountGroup;
import com.brabefen.taov.core.cannon.mount.CannonMountSnapshot;
import com.brabefen.taov.core.firecontrol.DampedLmInterceptSolver;
import com.brabefen.taov.core.firecontrol.DampedParabolicBallistics;
import com.brabefen.taov.core.firecontrol.DogfightTrackPredictor;
import com.brabefen.taov.core.firecontrol.FireControlPrediction;
import com.brabefen.taov.core.firecontrol.FireControlTargetBodyResolvers;
import com.brabefen.taov.core.firecontrol.FireControlTargetCandidate;
import com.brabefen.taov.core.firecontrol.FireControlTargetProviders;
import com.brabefen.taov.core.firecontrol.FireControlTargetResolvers;
import com.brabefen.taov.core.firecontrol.FireControlTrackHistory;
import com.brabefen.taov.core.firecontrol.PredictedTrackProjector;
import com.brabefen.taov.core.firecontrol.TargetCandidateProvider;
import com.brabefen.taov.core.firecontrol.TargetObservation;
import com.brabefen.taov.core.firecontrol.TargetReference;
import com.brabefen.taov.core.firecontrol.TargetSampleResult;
import com.brabefen.taov.core.firecontrol.TargetSampleStatus;
import com.brabefen.taov.core.firecontrol.TargetSelectionContext;
import com.brabefen.taov.core.firecontrol.TargetTrackKey;
import com.brabefen.taov.core.firecontrol.TargetingProfile;
import com.brabefen.taov.core.firecontrol.TargetingProfiles;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockAddress;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.playercannon.CannonMountLinkTarget;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Carries all tracking, anchor and window state per instance, so each controller block keeps its
 * own lock, history and warm starts.
 */
public final class AutomaticSecondaryCannonControllerBlockEntity extends OnPhysicsBodyBlockEntity
    implements PlantEndpointProvider, CannonMountLinkTarget {
    /**
     * Doubles as the prefix of every state and command key id (ID plus "/") and as the path of the
     * network kind used for the body lease.
     */
    public static final String ID = "automatic_secondary_cannon_controller";

    /**
     * Stored as the serialized name; an unrecognised value read back through Mode.parse becomes
     * OFF.
     */
    public static final StateKey<String> MODE = string("mode", Mode.OFF.serialized);
    public static final StateKey<String> PREDICTION_MODE = string("prediction_mode", PredictionMode.DOGFIGHT.serialized);
    public static final StateKey<String> FIRE_MODE = string("fire_mode", FireMode.CONTINUOUS.serialized);
    /**
     * Positions of linked mounts; this key and the blacklist are left out of blueprint writes by
     * shouldWriteBlueprintState.
     */
    public static final StateKey<List<BlockPos>> LINKED_MOUNTS = TaovWeaponStateKeys.blockPosList(
        TaovWeapons.id("automatic_secondary_cannon_controller/linked_mounts"));
    /**
     * A resource-location string looked up in TargetingProfiles; setTargetingProfile falls back to
     * this same default when the text does not parse.
     */
    public static final StateKey<String> TARGETING_PROFILE = string("targeting_profile", "taov:hostile_any");
    /**
     * Persisted as a list of entries, each with a track key and a serial; loading goes through
     * applyBlacklistEntries, which dedupes and caps the list.
     */
    public static final StateKey<List<AutomaticSecondaryBlacklistEntry>> TARGET_BLACKLIST = StateKey.codec(
        TaovWeapons.id("automatic_secondary_cannon_controller/target_blacklist"),
        AutomaticSecondaryBlacklistEntry.CODEC.listOf(),
        List.of()
    );
    /**
     * Ticks between provider discoveries, rounded by integer() with a floor of one, so 10 means a
     * discovery at most every 10 ticks unless the lock expires first.
     */
    public static final StateKey<Double> DISCOVERY_INTERVAL_TICKS = number("discovery_interval_ticks", 10.0);
    /**
     * Shared grace for two counters: consecutive soft sample failures and consecutive out-of-arc
     * ticks. With 20 the target is dropped on the 21st tick in a row.
     */
    public static final StateKey<Double> SOFT_INVALID_GRACE_TICKS = number("soft_invalid_grace_ticks", 20.0);
    /**
     * Passed to the switch policy together with the confirm ticks; sanitizeNumber clamps it to the
     * range 0 to 1.
     */
    public static final StateKey<Double> SWITCH_DISTANCE_RATIO = number("switch_distance_ratio", 0.75);
    public static final StateKey<Double> SWITCH_CONFIRM_TICKS = number("switch_confirm_ticks", 10.0);

    /**
     * Model-space offset from the controller block centre to the point ballistics treat as the
     * muzzle; unlike most numbers it may be negative, and linking the first mount recomputes it
     * from the mounts' average origin.
     */
    public static final StateKey<Double> LOGICAL_MUZZLE_OFFSET_X = number("logical_muzzle_offset_x", 0.0);
    public static final StateKey<Double> LOGICAL_MUZZLE_OFFSET_Y = number("logical_muzzle_offset_y", 0.0);
    public static final StateKey<Double> LOGICAL_MUZZLE_OFFSET_Z = number("logical_muzzle_offset_z", 0.0);
    /**
     * Muzzle speed is added to the per-tick muzzle velocity, so it is in blocks per tick; gravity
     * keeps its sign, while drag and maximum flight ticks are floored at zero.
     */
    public static final StateKey<Double> MUZZLE_SPEED = number("muzzle_speed", 5.0);
    public static final StateKey<Double> GRAVITY_PER_TICK_SQUARED = number("gravity_per_tick_squared", -0.01);
    public static final StateKey<Double> DRAG_PER_TICK = number("drag_per_tick", 0.005);
    public static final StateKey<Double> MAX_FLIGHT_TICKS = number("max_flight_ticks", 160.0);
    /**
     * Limits in degrees relative to the facing: left and down are negated, so defaults give yaw
     * -180..180 and pitch -15..85, used both to clamp drive aim and to test the arc.
     */
    public static final StateKey<Double> YAW_LEFT_LIMIT = number("yaw_left_limit", 180.0);
    public static final StateKey<Double> YAW_RIGHT_LIMIT = number("yaw_right_limit", 180.0);
    public static final StateKey<Double> PITCH_UP_LIMIT = number("pitch_up_limit", 85.0);
    public static final StateKey<Double> PITCH_DOWN_LIMIT = number("pitch_down_limit", 15.0);
    /**
     * Degrees per second; updateDriveAim steps one twentieth per tick, so 45 gives 2.25 degrees
     * per tick, and the smaller of the two also sets slew time in the slack estimate.
     */
    public static final StateKey<Double> MAX_YAW_SPEED = number("max_yaw_speed", 45.0);
    public static final StateKey<Double> MAX_PITCH_SPEED = number("max_pitch_speed", 45.0);
    public static final StateKey<Double> DRIVE_SMOOTH_ANGLE = number("drive_smooth_angle", 5.0);

    /**
     * Handed unchanged to DogfightTrackPredictor.Config, except that MINIMUM_SAMPLES goes through
     * integer() and the two history limits go to history.add each tick.
     */
    public static final StateKey<Double> MINIMUM_SAMPLES = number("minimum_samples", 5.0);
    public static final StateKey<Double> MAXIMUM_SAMPLES = number("maximum_samples", 12.0);
    public static final StateKey<Double> HISTORY_HORIZON_SECONDS = number("history_horizon_seconds", 2.5);
    public static final StateKey<Double> MINIMUM_TURN_DEGREES = number("minimum_turn_degrees", 12.0);
    public static final StateKey<Double> MINIMUM_ANGULAR_SPEED = number("minimum_angular_speed", 8.0);
    public static final StateKey<Double> MAXIMUM_RESIDUAL_RATIO = number("maximum_residual_ratio", 0.75);
    public static final StateKey<Double> HELIX_ENTER_CONFIDENCE = number("helix_enter_confidence", 0.2);
    public static final StateKey<Double> HELIX_EXIT_CONFIDENCE = number("helix_exit_confidence", 0.12);
    /**
     * Seconds converted to ticks at 20 per second: defaults give an anchor window of 4 to 36 ticks
     * along the predicted path.
     */
    public static final StateKey<Double> MINIMUM_ANCHOR_SECONDS = number("minimum_anchor_seconds", 0.2);
    public static final StateKey<Double> MAXIMUM_ANCHOR_SECONDS = number("maximum_anchor_seconds", 1.8);
    /**
     * Seed time is the direct intercept time times this scale, clamped to the anchor window; an
     * intercept of 12 ticks seeds at 19.2 ticks.
     */
    public static final StateKey<Double> ANCHOR_SEED_TIME_SCALE = number("anchor_seed_time_scale", 1.6);
    /**
     * Largest angle in degrees, seen from the muzzle, between the old anchor point and its
     * projection on a new trajectory before the anchor is seeded again.
     */
    public static final StateKey<Double> ANCHOR_PROJECTION_TOLERANCE = number("anchor_projection_tolerance", 30.0);
    /**
     * Largest launch-direction drift in degrees between consecutive anchor solutions that still
     * counts as a stable tick.
     */
    public static final StateKey<Double> ANCHOR_STABLE_TOLERANCE = number("anchor_stable_tolerance", 6.0);
    /**
     * Stable ticks needed before a helix aim may open or hold the window; integer() rounds it with
     * a floor of one.
     */
    public static final StateKey<Double> MINIMUM_STABLE_TICKS = number("minimum_stable_ticks", 2.0);
    public static final StateKey<Boolean> SHOW_ANCHOR_DEBUG = bool("show_anchor_debug", false);

    /**
     * Open angle is the strict alignment limit to open the window; hold angle is the looser limit
     * that keeps it open.
     */
    public static final StateKey<Double> OPEN_ANGLE_DEGREES = number("open_angle_degrees", 1.5);
    public static final StateKey<Double> HOLD_ANGLE_DEGREES = number("hold_angle_degrees", 2.5);
    public static final StateKey<Double> AIM_CONFIRM_TICKS = number("aim_confirm_ticks", 2.0);
    /**
     * Only consulted for helix predictions: closest miss in blocks and absolute anchor slack in
     * seconds must both be within the open limits to open, or within the hold limits to stay open.
     */
    public static final StateKey<Double> OPEN_MISS_DISTANCE = number("open_miss_distance", 14.0);
    public static final StateKey<Double> HOLD_MISS_DISTANCE = number("hold_miss_distance", 20.0);
    public static final StateKey<Double> OPEN_SLACK_SECONDS = number("open_slack_seconds", 0.18);
    public static final StateKey<Double> HOLD_SLACK_SECONDS = number("hold_slack_seconds", 0.3);
    /**
     * Negative by default and kept signed by sanitizeNumber; an anchor whose slack drops below it
     * is discarded for that tick.
     */
    public static final StateKey<Double> RESET_SLACK_SECONDS = number("reset_slack_seconds", -0.35);

    /**
     * Runtime-only mirrors of tracking state, synced to the UI and never persisted; the string
     * defaults match what clearTracking writes back.
     */
    public static final StateKey<String> DIAGNOSTIC = string("diagnostic", "OFF");
    public static final StateKey<String> TARGET_SOURCE = string("target_source", "none");
    public static final StateKey<String> TARGET_KEY = string("target_key", "none");
    public static final StateKey<String> ACTIVE_PREDICTION = string("active_prediction", "linear");
    public static final StateKey<Boolean> TARGET_VALID = bool("target_valid", false);
    public static final StateKey<Boolean> SOLUTION_VALID = bool("solution_valid", false);
    public static final StateKey<Boolean> AIM_IN_ARC = bool("aim_in_arc", false);
    public static final StateKey<Boolean> FIRE_WINDOW = bool("fire_window", false);
    public static final StateKey<Double> PREDICTION_CONFIDENCE = number("prediction_confidence", 0.0);
    public static final StateKey<Double> PREDICTION_RESIDUAL = number("prediction_residual", 0.0);
    public static final StateKey<Double> RAW_YAW = number("raw_yaw", 0.0);
    public static final StateKey<Double> RAW_PITCH = number("raw_pitch", 0.0);
    public static final StateKey<Double> DRIVE_YAW = number("drive_yaw", 0.0);
    public static final StateKey<Double> DRIVE_PITCH = number("drive_pitch", 0.0);
    /**
     * Read-only mirrors: their bound setters ignore the value and the getters compute from the
     * anchor, mount group or fire controller.
     */
    public static final StateKey<Double> ANCHOR_STABLE_TICKS = number("anchor_stable_ticks", 0.0);
    public static final StateKey<Double> ASSEMBLED_COUNT = number("assembled_count", 0.0);
    public static final StateKey<Double> READY_COUNT = number("ready_count", 0.0);
    public static final StateKey<Double> FIRED_COUNT = number("fired_count", 0.0);
    public static final StateKey<Boolean> DEBUG_ANCHOR_VALID = bool("debug_anchor_valid", false);
    public static final StateKey<Boolean> DEBUG_ANCHOR_STABLE = bool("debug_anchor_stable", false);
    public static final StateKey<Double> DEBUG_ANCHOR_X = number("debug_anchor_x", 0.0);
    public static final StateKey<Double> DEBUG_ANCHOR_Y = number("debug_anchor_y", 0.0);
    public static final StateKey<Double> DEBUG_ANCHOR_Z = number("debug_anchor_z", 0.0);
    public static final StateKey<Double> DEBUG_MUZZLE_X = number("debug_muzzle_x", 0.0);
    public static final StateKey<Double> DEBUG_MUZZLE_Y = number("debug_muzzle_y", 0.0);
    public static final StateKey<Double> DEBUG_MUZZLE_Z = number("debug_muzzle_z", 0.0);

    /**
     * Unit-payload commands; each handler is registered in defineBodyCommands.
     */
    public static final CommandKey<Unit> CYCLE_MODE = unitCommand("cycle_mode");
    public static final CommandKey<Unit> CYCLE_PREDICTION_MODE = unitCommand("cycle_prediction_mode");
    public static final CommandKey<Unit> CYCLE_FIRE_MODE = unitCommand("cycle_fire_mode");
    public static final CommandKey<Unit> CLEAR_LINKS = unitCommand("clear_links");
    public static final CommandKey<Unit> RECOMPUTE_LOGICAL_MUZZLE_OFFSET = unitCommand("recompute_logical_muzzle_offset");
    public static final CommandKey<Unit> TOGGLE_ANCHOR_DEBUG = unitCommand("toggle_anchor_debug");
    /**
     * Built from the TARGETING_PROFILE state key and registered as a plain set-field command, so
     * the value passes through setTargetingProfile.
     */
    public static final CommandKey<String> SET_TARGETING_PROFILE = command("set_targeting_profile", TARGETING_PROFILE);

    /**
     * Each key listed here gets a default in numbers, a persistent editable binding that sanitizes
     * on write, and a set_ command; adding a key to this list wires all three.
     */
    private static final List<StateKey<Double>> EDITABLE_NUMBERS = List.of(
        DISCOVERY_INTERVAL_TICKS, SOFT_INVALID_GRACE_TICKS, SWITCH_DISTANCE_RATIO, SWITCH_CONFIRM_TICKS,
        LOGICAL_MUZZLE_OFFSET_X, LOGICAL_MUZZLE_OFFSET_Y, LOGICAL_MUZZLE_OFFSET_Z,
        MUZZLE_SPEED, GRAVITY_PER_TICK_SQUARED, DRAG_PER_TICK, MAX_FLIGHT_TICKS,
        YAW_LEFT_LIMIT, YAW_RIGHT_LIMIT, PITCH_UP_LIMIT, PITCH_DOWN_LIMIT,
        MAX_YAW_SPEED, MAX_PITCH_SPEED, DRIVE_SMOOTH_ANGLE,
        MINIMUM_SAMPLES, MAXIMUM_SAMPLES, HISTORY_HORIZON_SECONDS,
        MINIMUM_TURN_DEGREES, MINIMUM_ANGULAR_SPEED, MAXIMUM_RESIDUAL_RATIO,
        HELIX_ENTER_CONFIDENCE, HELIX_EXIT_CONFIDENCE,
        MINIMUM_ANCHOR_SECONDS, MAXIMUM_ANCHOR_SECONDS, ANCHOR_SEED_TIME_SCALE,
        ANCHOR_PROJECTION_TOLERANCE, ANCHOR_STABLE_TOLERANCE, MINIMUM_STABLE_TICKS,
        OPEN_ANGLE_DEGREES, HOLD_ANGLE_DEGREES, AIM_CONFIRM_TICKS,
        OPEN_MISS_DISTANCE, HOLD_MISS_DISTANCE,
        OPEN_SLACK_SECONDS, HOLD_SLACK_SECONDS, RESET_SLACK_SECONDS
    );
    /**
     * Static, so installClientTickHook replaces the client behaviour for every instance; the
     * default does nothing.
     */
    private static Consumer<AutomaticSecondaryCannonControllerBlockEntity> clientTickHook = ignored -> {};

    private static final ResourceLocation NETWORK_KIND = TaovWeapons.id(ID);
    /**
     * Upper bound on blacklist size; when exceeded, entries are dropped from the front of the
     * list.
     */
    private static final int MAX_BLACKLIST_ENTRIES = 128;

    /**
     * Identifies this controller's plant port in the runtime; created with EndpointId.random() at
     * construction and used for both registration and unregistration.
     */
    private final EndpointId endpointId = EndpointId.random();
    /**
     * Carries lua inputs in and published outputs out; observe, publish, write and read all pass
     * through it.
     */
    private final AutomaticSecondaryPlantBridge plantBridge = new AutomaticSecondaryPlantBridge();
    private final FireControlTrackHistory history = new FireControlTrackHistory();
    private final DogfightTrackPredictor predictor = new DogfightTrackPredictor();
    private final DampedLmInterceptSolver ballisticSolver = new DampedLmInterceptSolver();
    private final AutomaticSecondaryCannonFireController fireController = new AutomaticSecondaryCannonFireController();

    /**
     * Rebuilt from linkedMounts on every server tick by refreshMountGroup, so it may hold fewer
     * mounts than are linked.
     */
    private CannonMountGroup mounts = CannonMountGroup.empty();
    private boolean plantRegistered;
    private Mode mode = Mode.OFF;
    /**
     * Starts null so the first applyModeTransition always performs a full transition, even when
     * the mode is OFF.
     */
    @Nullable private Mode appliedMode;
    private PredictionMode predictionMode = PredictionMode.DOGFIGHT;
    private FireMode fireMode = FireMode.CONTINUOUS;
    private List<BlockPos> linkedMounts = List.of();
    private String targetingProfile = "taov:hostile_any";
    private List<AutomaticSecondaryBlacklistEntry> blacklistEntries = List.of();
    /**
     * Bumped only by setBlacklistEntries; loading state through applyBlacklistEntries leaves it
     * alone. Callers pass it back to clear or prune to detect concurrent edits.
     */
    private long blacklistRevision;
    /**
     * Bumped whenever the lock changes identity or is cleared from a locked state;
     * ignoreCurrentTarget compares against it so a stale request cannot blacklist a newer target.
     */
    private long currentTargetRevision;
    @Nullable private BodyId publishedBody;
    /**
     * Holds every editable number; numberValue reads it with the key's fallback when an entry is
     * absent.
     */
    private final Map<StateKey<Double>, Double> numbers = new HashMap<>();

    /**
     * Null means no target; lua=true carries no candidate; lua=false always carries the provider
     * candidate, which lets the code use requireNonNull on it.
     */
    @Nullable private LockedTarget lockedTarget;
    /**
     * Pending-switch bookkeeping for AutomaticSecondaryTargetSwitchPolicy; reset to none whenever
     * the lock is replaced or cleared.
     */
    private AutomaticSecondaryTargetSwitchPolicy.State challengerState =
        AutomaticSecondaryTargetSwitchPolicy.State.none();
    /**
     * Game tick at or after which resolveObservation may run provider discovery again.
     */
    private long nextDiscoveryTick;
    /**
     * Consecutive ticks where sampling returned neither a sample nor a hard missing or removed
     * status.
     */
    private int softInvalidTicks;
    private int outOfArcTicks;
    /**
     * Prediction model from the previous tick, fed back into the predictor; algorithmWindow also
     * reads it to choose helix gating, and by then it already equals this tick's model.
     */
    private FireControlPrediction.Model previousPredictionModel = FireControlPrediction.Model.LINEAR;
    /**
     * Helix aim point carried between ticks; null whenever the model is not helix or the last
     * solve failed.
     */
    @Nullable private AnchorState anchor;
    /**
     * Warm starts for the solver, one for the direct intercept and one for the anchor point;
     * cleared whenever numbers, model or target change so stale guesses are not reused.
     */
    @Nullable private DampedLmInterceptSolver.Guess directBallisticGuess;
    @Nullable private DampedLmInterceptSolver.Guess anchorBallisticGuess;

    /**
     * Fire window state; transitions into and out of it are reported to fireController.openWindow
     * and closeWindow.
     */
    private boolean windowOpen;
    /**
     * Set on the first drive update so that update snaps to the target angles instead of slewing
     * from zero.
     */
    private boolean driveInitialized;
    private double driveYaw;
    private double drivePitch;

    /**
     * Diagnostic strings and numbers below are written during the tick and read by the UI, plant
     * output and renderer through the runtime bindings.
     */
    private String diagnostic = "OFF";
    private String targetSource = "none";
    private String targetKey = "none";
    private String activePrediction = "linear";
    private boolean targetValid;
    private boolean solutionValid;
    private boolean aimInArc;
    private double predictionConfidence;
    private double predictionResidual;
    private double rawYaw;
    private double rawPitch;
    private boolean showAnchorDebug;
    private boolean debugAnchorValid;
    private boolean debugAnchorStable;
    private double debugAnchorX;
    private double debugAnchorY;
    private double debugAnchorZ;
    private double debugMuzzleX;
    private double debugMuzzleY;
    private double debugMuzzleZ;

    /**
     * Convenience constructor that takes the registered block entity type.
     */
    public AutomaticSecondaryCannonControllerBlockEntity(final BlockPos pos, final BlockState state) {
        this(TaovWeaponBlockEntities.AUTOMATIC_SECONDARY_CANNON_CONTROLLER.get(), pos, state);
    }

    public AutomaticSecondaryCannonControllerBlockEntity(
        final BlockEntityType<?> type,
        final BlockPos pos,
        final BlockState state) {
        super(type, pos, state);
        // Fills numbers before any state is loaded, so every editable key already has its
        // fallback.
        initializeNumberDefaults();
    }

    @Override
    public @NotNull EndpointId plantEndpointId() {
        return endpointId;
    }

    @Override
    protected @NotNull String defaultDeviceName() {
        return "Automatic Secondary Cannon Controller";
    }

    @Override
    protected void defineBodyState(final @NotNull StateSchema.Builder builder) {
        // Each field is bound through its parse function, so a stored value that matches no enum
        // name reverts to that enum's default.
        builder.field(MODE).persistent().editable().sync(SyncTarget.UI)
            .bind(() -> mode.serialized, value -> mode = Mode.parse(value));
        builder.field(PREDICTION_MODE).persistent().editable().sync(SyncTarget.UI)
            .bind(
                () -> predictionMode.serialized,
                value -> predictionMode = PredictionMode.parse(value));
        builder.field(FIRE_MODE).persistent().editable().sync(SyncTarget.UI)
            .bind(() -> fireMode.serialized, value -> fireMode = FireMode.parse(value));
        // Not editable from the UI; writes go through setLinkedMounts, which ceases fire and
        // normalises the list.
        builder.field(LINKED_MOUNTS).persistent().sync(SyncTarget.UI)
            .validate(Objects::nonNull)
            .bind(() -> linkedMounts, this::setLinkedMounts);
        builder.field(TARGETING_PROFILE).persistent().editable().sync(SyncTarget.UI)
            .bind(() -> targetingProfile, this::setTargetingProfile);
        // Persisted but not synced; loading uses applyBlacklistEntries rather than
        // setBlacklistEntries, so a load never bumps the revision.
        builder.field(TARGET_BLACKLIST).persistent()
            .bind(() -> blacklistEntries, this::applyBlacklistEntries);
        // Synced to the renderer as well as the UI, so the debug overlay can follow the toggle.
        builder.field(SHOW_ANCHOR_DEBUG).persistent().editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> showAnchorDebug, value -> showAnchorDebug = value);

        for (StateKey<Double> key : EDITABLE_NUMBERS) {
            builder.field(key).persistent().editable().sync(SyncTarget.UI)
                .bind(() -> numberValue(key), value -> {
                    // Every write is sanitized, and changed ballistic or predictor parameters
                    // invalidate the solver warm starts.
                    numbers.put(key, sanitizeNumber(key, value));
                    clearBallisticWarmStarts();
                });
        }

        // Runtime setters let the synced copies on the other side write the same fields; on the
        // server these fields are set by fire control.
        bindRuntime(builder, DIAGNOSTIC, () -> diagnostic, value -> diagnostic = value);
        bindRuntime(builder, TARGET_SOURCE, () -> targetSource, value -> targetSource = value);
        bindRuntime(builder, TARGET_KEY, () -> targetKey, value -> targetKey = value);
        bindRuntime(builder, ACTIVE_PREDICTION, () -> activePrediction, value -> activePrediction = value);
        bindRuntime(builder, TARGET_VALID, () -> targetValid, value -> targetValid = value);
        bindRuntime(builder, SOLUTION_VALID, () -> solutionValid, value -> solutionValid = value);
        bindRuntime(builder, AIM_IN_ARC, () -> aimInArc, value -> aimInArc = value);
        // Render-synced so the fire window and debug anchor and muzzle points can be drawn.
        bindRenderRuntime(builder, FIRE_WINDOW, () -> windowOpen, value -> windowOpen = value);
        bindRuntime(builder, PREDICTION_CONFIDENCE, () -> predictionConfidence, value -> predictionConfidence = value);
        bindRuntime(builder, PREDICTION_RESIDUAL, () -> predictionResidual, value -> predictionResidual = value);
        bindRuntime(builder, RAW_YAW, () -> rawYaw, value -> rawYaw = value);
        bindRuntime(builder, RAW_PITCH, () -> rawPitch, value -> rawPitch = value);
        bindRuntime(builder, DRIVE_YAW, () -> driveYaw, value -> driveYaw = value);
        bindRuntime(builder, DRIVE_PITCH, () -> drivePitch, value -> drivePitch = value);
        bindRuntime(builder, ANCHOR_STABLE_TICKS, () -> (double) (anchor == null ? 0 : anchor.stableTicks), ignored -> {});
        // Counts mounts that report themselves assembled at the moment the state is read.
        bindRuntime(
            builder,
            ASSEMBLED_COUNT,
            () -> (double) mounts.mounts().stream()
                .filter(CannonMountAccess::taov$isAssembled)
                .count(),
            ignored -> {});
        bindRuntime(
            builder,
            READY_COUNT,
            () -> (double) mounts.fireStates().stream().filter(CannonMountFireState::ready).count(),
            ignored -> {});
        bindRuntime(builder, FIRED_COUNT, () -> (double) fireController.totalFired(), ignored -> {});
        bindRenderRuntime(builder, DEBUG_ANCHOR_VALID, () -> debugAnchorValid, value -> debugAnchorValid = value);
        bindRenderRuntime(builder, DEBUG_ANCHOR_STABLE, () -> debugAnchorStable, value -> debugAnchorStable = value);
        bindRenderRuntime(builder, DEBUG_ANCHOR_X, () -> debugAnchorX, value -> debugAnchorX = value);
        bindRenderRuntime(builder, DEBUG_ANCHOR_Y, () -> debugAnchorY, value -> debugAnchorY = value);
        bindRenderRuntime(builder, DEBUG_ANCHOR_Z, () -> debugAnchorZ, value -> debugAnchorZ = value);
        bindRenderRuntime(builder, DEBUG_MUZZLE_X, () -> debugMuzzleX, value -> debugMuzzleX = value);
        bindRenderRuntime(builder, DEBUG_MUZZLE_Y, () -> debugMuzzleY, value -> debugMuzzleY = value);
        bindRenderRuntime(builder, DEBUG_MUZZLE_Z, () -> debugMuzzleZ, value -> debugMuzzleZ = value);
    }

    /**
     * Cycle commands go through the setters so state is marked dirty and transitions are applied.
     */
    @Override
    protected void defineBodyCommands(final @NotNull CommandRegistry commands) {
        commands.register(CYCLE_MODE, (context, ignored) -> setMode(mode.next()));
        commands.register(CYCLE_PREDICTION_MODE, (context, ignored) -> setPredictionMode(predictionMode.next()));
        commands.register(CYCLE_FIRE_MODE, (context, ignored) -> setFireMode(fireMode.next()));
        commands.registerSetField(SET_TARGETING_PROFILE, TARGETING_PROFILE);
        for (StateKey<Double> key : EDITABLE_NUMBERS) {
            // The command id strips the key prefix and adds "set_", so ".../muzzle_speed" becomes
            // ".../set_muzzle_speed"; setNumberCommand builds the same key for callers.
            commands.registerSetField(command("set_" + key.id().getPath().substring(prefix().length()), key), key);
        }
        // Clearing links ceases fire first through setLinkedMounts; the group empties on the next
        // refresh.
        commands.register(CLEAR_LINKS, (context, ignored) -> setLinkedMounts(List.of()));
        commands.register(RECOMPUTE_LOGICAL_MUZZLE_OFFSET, (context, ignored) -> initializeLogicalMuzzleOffset());
        // Flips the flag and marks it dirty so UI and renderer receive the new value.
        commands.register(TOGGLE_ANCHOR_DEBUG, (context, ignored) -> {
            showAnchorDebug = !showAnchorDebug;
            markStateDirty(SHOW_ANCHOR_DEBUG);
            setChanged();
        });
    }

    /**
     * Public twin of the id built in defineBodyCommands, so a UI can address a number's set
     * command.
     */
    public static @NotNull CommandKey<Double> setNumberCommand(final @NotNull StateKey<Double> key) {
        return command("set_" + key.id().getPath().substring(AutomaticSecondaryCannonControllerBlockEntity.prefix().length()), key);
    }

    @Override
    public @NotNull ModularUI createModularUI(final @NotNull Player player) {
        // Makes sure network infrastructure exists before the UI is built, since opening the UI
        // can come before any lazy tick.
        ensureNetworkInfrastructure();
        return AutomaticSecondaryCannonControllerUiRenderer.render(this, player);
    }

    @Override
    protected void serverInitialize() {
        // Registers the plant port and publishes the body lease right away instead of waiting for
        // the first lazy tick.
        refreshPlantRegistration();
        refreshMountGroup();
        applyModeTransition();
        publishNetworkLease();
    }

    @Override
    protected void serverTick() {
        // Order matters: the group must be rebuilt before mode transitions assemble it, and both
        // before fire control drives and fires it.
        refreshPlantRegistration();
        refreshMountGroup();
        applyModeTransition();
        tickFireControl();
    }

    @Override
    protected void serverLazyTick() {
        // Re-registers the port and refreshes the lease at the lazy-tick rate, following the
        // controller if its body changes.
        refreshPlantRegistration();
        publishNetworkLease();
    }

    @Override
    protected void clientTick() {
        clientTickHook.accept(this);
    }

    public static void installClientTickHook(
        final @NotNull Consumer<AutomaticSecondaryCannonControllerBlockEntity> hook) {
        clientTickHook = hook;
    }

    /**
     * Ceases fire and disassembles while the mount group is still known, then releases the port
     * and the lease.
     */
    @Override
    public void onChunkUnloaded() {
        shutdownMounts();
        unregisterPlant();
        unregisterNetworkLease();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        shutdownMounts();
        unregisterPlant();
        unregisterNetworkLease();
        super.remove();
    }

    public boolean canPlayerUse(final @NotNull Player player) {
        return true;
    }

    /**
     * Ceases fire on the old group first; nulls are dropped, positions made immutable and
     * duplicates removed, keeping first occurrence order. The live group is rebuilt on the next
     * refreshMountGroup.
     */
    public void setLinkedMounts(final @NotNull List<BlockPos> positions) {
        fireController.ceaseFire(mounts);
        linkedMounts = positions.stream()
            .filter(Objects::nonNull)
            .map(BlockPos::immutable)
            .distinct()
            .toList();
        markStateDirty(LINKED_MOUNTS);
        setChanged();
    }

    public @NotNull List<BlockPos> linkedMounts() {
        return List.copyOf(linkedMounts);
    }

    public long blacklistRevision() {
        return blacklistRevision;
    }

    public @NotNull List<AutomaticSecondaryBlacklistEntry> blacklistEntries() {
        return List.copyOf(blacklistEntries);
    }

    /**
     * Reports NONE for no lock or a provider lock without a candidate, LUA without key or
     * reference, and PROVIDER with the candidate's key and reference, always tagged with the
     * current target revision.
     */
    public @NotNull CurrentTargetSnapshot currentTargetSnapshot() {
        if (lockedTarget == null) {
            return new CurrentTargetSnapshot(currentTargetRevision, CurrentTargetKind.NONE, null, null);
        }
        if (lockedTarget.lua) {
            return new CurrentTargetSnapshot(currentTargetRevision, CurrentTargetKind.LUA, null, null);
        }
        FireControlTargetCandidate candidate = lockedTarget.candidate;
        return candidate == null
            ? new CurrentTargetSnapshot(currentTargetRevision, CurrentTargetKind.NONE, null, null)
            : new CurrentTargetSnapshot(
                currentTargetRevision,
                CurrentTargetKind.PROVIDER,
                candidate.key(),
                candidate.reference());
    }

    /**
     * Only succeeds while the caller's revision matches and the lock is a provider target. A key
     * not yet listed is appended with serial one above the current maximum, so serials 3 and 7
     * give 8; then tracking is cleared and discovery runs again at once.
     */
    public @NotNull BlacklistMutation ignoreCurrentTarget(final long expectedTargetRevision) {
        if (expectedTargetRevision != currentTargetRevision) {
            return blacklistMutation(false, "target_changed");
        }
        if (lockedTarget == null || lockedTarget.lua || lockedTarget.candidate == null) {
            return blacklistMutation(false, "provider_target_required");
        }
        TargetTrackKey key = lockedTarget.candidate.key();
        // An already blacklisted key is not added twice, but the current target is still dropped
        // below.
        if (blacklistEntries.stream().noneMatch(entry -> entry.key().equals(key))) {
            long nextSerial = blacklistEntries.stream()
                .mapToLong(AutomaticSecondaryBlacklistEntry::serial)
                .max()
                .orElse(0L) + 1L;
            List<AutomaticSecondaryBlacklistEntry> next = new ArrayList<>(blacklistEntries);
            next.add(new AutomaticSecondaryBlacklistEntry(key, nextSerial));
            // Drops from the front until within the cap; entries are kept in serial order, so the
            // oldest go first.
            while (next.size() > MAX_BLACKLIST_ENTRIES) {
                next.removeFirst();
            }
            setBlacklistEntries(next);
        }
        fireController.ceaseFire(mounts);
        clearTracking("TARGET_BLACKLISTED");
        MuzzleKinematics muzzle = currentMuzzleKinematics();
        if (muzzle != null && level != null) {
            // Resetting the discovery tick lets the next resolveObservation discover again as
            // well, instead of waiting a full interval.
            nextDiscoveryTick = level.getGameTime();
            reevaluateProviderTarget(muzzle.positionWorld, level.getGameTime());
        }
        return blacklistMutation(true, "ignored");
    }

    /**
     * An entry is removed only when both serial and key match, guarding against a serial reused
     * for another key; the call reports success even if nothing matched, and the revision moves
     * only on a real removal.
     */
    public @NotNull BlacklistMutation removeBlacklistEntry(
        final long serial,
        final @NotNull TargetTrackKey expectedKey) {
        List<AutomaticSecondaryBlacklistEntry> next = blacklistEntries.stream()
            .filter(entry -> entry.serial() != serial || !entry.key().equals(expectedKey))
            .toList();
        if (next.size() != blacklistEntries.size()) {
            setBlacklistEntries(next);
        }
        return blacklistMutation(true, "removed");
    }

    /**
     * Succeeds only at the expected revision; clearing an already empty list does not bump the
     * revision.
     */
    public @NotNull BlacklistMutation clearBlacklist(final long expectedRevision) {
        if (expectedRevision != blacklistRevision) {
            return blacklistMutation(false, "revision_conflict");
        }
        if (!blacklistEntries.isEmpty()) {
            setBlacklistEntries(List.of());
        }
        return blacklistMutation(true, "cleared");
    }

    /**
     * Read-only report: no revision check and no pruning.
     */
    public @NotNull BlacklistResolution resolveBlacklist() {
        return resolveBlacklist(false, -1L);
    }

    /**
     * Same report, but requires a matching revision and removes entries that resolve live and fail
     * the current profile.
     */
    public @NotNull BlacklistResolution pruneBlacklist(final long expectedRevision) {
        return resolveBlacklist(true, expectedRevision);
    }

    @Override
    protected boolean shouldWriteBlueprintState(final StateKey<?> key) {
        // Links and blacklist are bound to this world's positions and tracks, so blueprints omit
        // them.
        return key != LINKED_MOUNTS
            && key != TARGET_BLACKLIST
            && super.shouldWriteBlueprintState(key);
    }

    /**
     * Toggles by removal: remove returns true when the position was linked, so linked means newly
     * added. The group is refreshed at once so a mode that controls the mounts can assemble them
     * without fire demand.
     */
    @Override
    public boolean toggleLinkedMount(final @NotNull BlockPos mountPosition) {
        List<BlockPos> next = new ArrayList<>(linkedMounts);
        boolean calculateOffset = next.isEmpty();
        boolean linked = !next.remove(mountPosition);
        if (linked) {
            next.add(mountPosition.immutable());
        }
        setLinkedMounts(next);
        refreshMountGroup();
        if (mode.controlsCbc()) {
            mounts.assembleAll();
            mounts.setFireDemand(false, 0);
        }
        // Only the first mount linked to an empty controller sets the logical muzzle offset,
        // computed from the group just refreshed.
        if (linked && calculateOffset) {
            initializeLogicalMuzzleOffset();
        }
        return linked;
    }

    /**
     * Forwards lua plant inputs with their sequence number to the bridge; observeLua reads them on
     * the next fire-control tick.
     */
    public void writePhysicsInput(
        final @NotNull String port,
        final @NotNull SignalValue value,
        final long sequence) {
        plantBridge.write(port, value, sequence);
    }

    public @Nullable SignalValue readPhysicsOutput(final @NotNull String port) {
        return plantBridge.read(port);
    }

    /**
     * Runs once per server tick after the mount group and mode are current.
     */
    private void tickFireControl() {
        long tick = level == null ? 0L : level.getGameTime();
        // Runs before the OFF check so shots confirmed while off still reach the fire controller.
        fireController.observeConfirmedShots(mounts, fireMode == FireMode.SINGLE);
        // Called every tick, even when OFF, so lua clear and TTL-change events are consumed and
        // can clear tracking.
        LuaTarget lua = observeLua(tick);
        if (mode == Mode.OFF) {
            clearTracking("off");
            publish(AutomaticSecondaryPlantBridge.Output.invalid());
            return;
        }
        // A null result means the world position or velocity is unavailable or not finite; mounts
        // stop but the lock is kept.
        MuzzleKinematics muzzle = currentMuzzleKinematics();
        if (muzzle == null) {
            stopAndInvalidate("MUZZLE_KINEMATICS_UNAVAILABLE");
            return;
        }
        updateDebugMuzzle(muzzle.positionWorld);
        TargetObservation observation = resolveObservation(lua, muzzle.positionWorld, tick);
        if (observation == null) {
            // resolveObservation may already have left a more specific reason in diagnostic;
            // NO_TARGET is used only when that is blank.
            stopAndInvalidate(diagnostic.isBlank() ? "NO_TARGET" : diagnostic);
            return;
        }
        targetValid = true;
        // Each sample is added with the maximum sample count and history horizon passed along as
        // limits.
        history.add(observation, integer(MAXIMUM_SAMPLES), numberValue(HISTORY_HORIZON_SECONDS));

        // Kept so a model switch can be detected after previousPredictionModel is overwritten
        // below.
        FireControlPrediction.Model priorPredictionModel = previousPredictionModel;
        FireControlPrediction prediction = predictor.predict(
            history.snapshot(),
            dogfightConfig(),
            previousPredictionModel,
            predictionMode == PredictionMode.DOGFIGHT);
        // A different model gives a different trajectory, so the previous solver guesses are
        // dropped.
        if (prediction.model() != priorPredictionModel) {
            clearBallisticWarmStarts();
        }
        previousPredictionModel = prediction.model();
        // Linear mode reports full confidence regardless of what the predictor returned.
        predictionConfidence = predictionMode == PredictionMode.LINEAR ? 1.0 : prediction.confidence();
        predictionResidual = prediction.residualRatio();
        activePrediction = prediction.model().name().toLowerCase(Locale.ROOT);

        AimSolution aim = solveAim(muzzle, prediction);
        // Without an intercept the window closes, firing stops and the mounts halt, but the lock
        // and history are kept for the next tick.
        if (aim == null) {
            solutionValid = false;
            windowOpen = false;
            fireController.ceaseFire(mounts);
            mounts.stopYawPitch();
            publishCurrent("NO_BALLISTIC_SOLUTION");
            return;
        }
        solutionValid = true;
        RelativeAim relative = relativeAim(aim.solution.launchDirection());
        rawYaw = relative.yaw;
        rawPitch = relative.pitch;
        aimInArc = insideArc(relative);
        if (!aimInArc) {
            // Consecutive out-of-arc ticks; with a grace of 20 the lock drops on the 21st tick in
            // a row and resets on the first tick back inside.
            ++outOfArcTicks;
        } else {
            outOfArcTicks = 0;
        }
        if (outOfArcTicks > integer(SOFT_INVALID_GRACE_TICKS)) {
            clearTracking("OUT_OF_ARC");
            publishCurrent("OUT_OF_ARC");
            return;
        }
        // Drive aim is updated even in EXTERNAL mode, so plant outputs keep following the target
        // while the mounts are not driven.
        updateDriveAim(relative);
        if (mode.controlsCbc()) {
            driveMounts();
        }

        // Opening the window uses the strict thresholds, keeping it open uses the looser hold thresholds.
        boolean algorithmOpen = algorithmWindow(aim, true);
        boolean algorithmHold = algorithmWindow(aim, false);
        // Strict check uses the open angle and the confirm ticks; the hold check below uses the
        // hold angle with the same confirm ticks and strict set false.
        boolean anyStrict = fireController.anyAligned(
            mounts,
            aim.solution.launchDirection(),
            numberValue(OPEN_ANGLE_DEGREES),
            integer(AIM_CONFIRM_TICKS),
            true,
            this::mountAimWorld);
        boolean anyHold = fireController.anyAligned(
            mounts,
            aim.solution.launchDirection(),
            numberValue(HOLD_ANGLE_DEGREES),
            integer(AIM_CONFIRM_TICKS),
            false,
            this::mountAimWorld);
        // Closed windows open only on strict criteria and open ones stay open on hold criteria. In
        // SINGLE fire mode the hold branch is always false, so the window closes on the tick after
        // it opens.
        boolean wasOpen = windowOpen;
        if (!windowOpen) {
            windowOpen = aimInArc && algorithmOpen && anyStrict;
        } else {
            windowOpen = fireMode != FireMode.SINGLE && aimInArc && algorithmHold && anyHold;
        }
        if (!wasOpen && windowOpen) {
            fireController.openWindow();
        } else if (wasOpen && !windowOpen) {
            fireController.closeWindow(mounts);
        }
        // Only FIRE mode fires; TRACK and EXTERNAL compute the same window without firing.
        if (mode == Mode.FIRE && windowOpen) {
            fireController.fireReady(
                mounts,
                aim.solution.launchDirection(),
                fireMode == FireMode.SINGLE,
                numberValue(OPEN_ANGLE_DEGREES),
                numberValue(HOLD_ANGLE_DEGREES),
                this::mountAimWorld);
        }
        // FIRE_WINDOW when open, TRACKING when in arc but closed, ARC_LIMITED while out of arc
        // within the grace period.
        publishCurrent(windowOpen ? "FIRE_WINDOW" : aimInArc ? "TRACKING" : "ARC_LIMITED");
    }

    /**
     * Returns this tick's target observation or null, leaving the reason in diagnostic or clearing
     * the lock.
     */
    private @Nullable TargetObservation resolveObservation(
        final LuaTarget lua,
        final Vector3d observerPosition,
        final long tick) {
        // A valid lua target preempts any provider lock; lockLua bumps the revision and resets
        // prediction state.
        if (lua.valid && (lockedTarget == null || !lockedTarget.lua)) {
            lockLua();
        }
        boolean providerLocked = lockedTarget != null && !lockedTarget.lua;
        // Provider locks always carry a candidate, so requireNonNull holds; expiry forces
        // discovery before the interval elapses.
        boolean candidateExpired = providerLocked && tick > Objects.requireNonNull(lockedTarget.candidate).expiresAtTick();
        if (!lua.valid
            && mode != Mode.EXTERNAL
            && (tick >= nextDiscoveryTick || candidateExpired)) {
            // With an interval of 10 and tick 100, the next discovery is allowed at tick 110.
            nextDiscoveryTick = tick + Math.max(1, integer(DISCOVERY_INTERVAL_TICKS));
            reevaluateProviderTarget(observerPosition, tick);
        }
        if (lockedTarget == null) {
            diagnostic = mode == Mode.EXTERNAL ? "EXTERNAL_TARGET_REQUIRED" : "NO_TARGET";
            return null;
        }
        // Lua observations are trusted only while the bridge reports them valid and are stamped to
        // expire one tick later.
        if (lockedTarget.lua) {
            if (!lua.valid) {
                clearTracking("LUA_TTL_EXPIRED");
                return null;
            }
            targetSource = "lua";
            targetKey = "lua";
            return new TargetObservation(tick, lua.position, lua.velocity, tick + 1L);
        }
        // EXTERNAL mode accepts only lua targets, so a provider lock is dropped here.
        if (mode == Mode.EXTERNAL) {
            clearTracking("EXTERNAL_REJECTS_PROVIDER");
            return null;
        }
        FireControlTargetCandidate candidate = lockedTarget.candidate;
        if (candidate == null || tick > candidate.expiresAtTick()) {
            clearTracking("TARGET_TTL_EXPIRED");
            return null;
        }
        // Samples the locked reference now, up to the candidate's expiry.
        TargetSampleResult sample = FireControlTargetResolvers.sample(
            (ServerLevel) level,
            candidate.reference(),
            tick,
            candidate.expiresAtTick());
        // A good sample resets the soft-failure counter and fills target source and key for
        // display.
        if (sample.status() == TargetSampleStatus.SAMPLED) {
            softInvalidTicks = 0;
            targetSource = candidate.key().sourceId().toString();
            targetKey = candidate.key().sourceId() + ":" + candidate.key().trackId();
            return sample.observation();
        }
        // Missing or removed targets are dropped at once, with no grace period.
        if (sample.status() == TargetSampleStatus.MISSING
            || sample.status() == TargetSampleStatus.REMOVED) {
            clearTracking(sample.reason());
            return null;
        }
        // Other statuses count as soft failures: no observation this tick, and the lock is dropped
        // once the count passes the grace ticks.
        ++softInvalidTicks;
        diagnostic = sample.reason();
        if (softInvalidTicks > integer(SOFT_INVALID_GRACE_TICKS)) {
            clearTracking(sample.reason());
        }
        return null;
    }

    /**
     * Ranks fresh candidates and decides whether to lock, keep or switch the provider target.
     */
    private void reevaluateProviderTarget(final Vector3d observerPosition, final long tick) {
        List<SampledCandidate> candidates = discoverTargets(observerPosition, tick);
        // With no lock the best ranked candidate is taken; an empty list leaves the controller
        // untargeted.
        if (lockedTarget == null) {
            if (!candidates.isEmpty()) {
                switchToProviderTarget(candidates.getFirst().candidate);
            }
            return;
        }
        // A lua lock is never replaced by provider discovery.
        if (lockedTarget.lua) {
            return;
        }
        FireControlTargetCandidate currentCandidate = Objects.requireNonNull(lockedTarget.candidate);
        SampledCandidate refreshedCurrent = candidates.stream()
            .filter(candidate -> candidate.candidate.key().equals(currentCandidate.key()))
            .findFirst()
            .orElse(null);
        // Current target not rediscovered: switch only to a candidate of strictly higher priority,
        // or once the current candidate has expired, when the best remaining candidate takes over
        // or tracking clears.
        if (refreshedCurrent == null) {
            challengerState = AutomaticSecondaryTargetSwitchPolicy.State.none();
            if (!candidates.isEmpty()
                && candidates.getFirst().candidate.priority() > currentCandidate.priority()) {
                switchToProviderTarget(candidates.getFirst().candidate);
                return;
            }
            if (tick > currentCandidate.expiresAtTick()) {
                if (candidates.isEmpty()) {
                    clearTracking("TARGET_DISCOVERY_EXPIRED");
                } else {
                    switchToProviderTarget(candidates.getFirst().candidate);
                }
            }
            return;
        }
        // Replaces the lock with the refreshed candidate so its expiry and reference stay current;
        // the key is unchanged, so neither revision nor prediction state is touched.
        lockedTarget = new LockedTarget(false, refreshedCurrent.candidate);
        // The challenger is the best ranked candidate other than the current one; the policy
        // weighs it by priority and distance against the distance ratio and confirm ticks.
        SampledCandidate challenger = candidates.stream()
            .filter(candidate -> !candidate.candidate.key().equals(currentCandidate.key()))
            .findFirst()
            .orElse(null);
        AutomaticSecondaryTargetSwitchPolicy.Decision decision = AutomaticSecondaryTargetSwitchPolicy.evaluate(
            switchCandidate(refreshedCurrent),
            challenger == null ? null : switchCandidate(challenger),
            challengerState,
            tick,
            numberValue(SWITCH_DISTANCE_RATIO),
            integer(SWITCH_CONFIRM_TICKS));
        challengerState = decision.nextState();
        if (decision.switchTarget() && challenger != null) {
            switchToProviderTarget(challenger.candidate);
        }
    }

    /**
     * Returns candidates best first, each already sampled once; candidates that fail sampling
     * never reach the profile check.
     */
    private @NotNull List<SampledCandidate> discoverTargets(final Vector3d observerPosition, final long tick) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return List.of();
        }
        // An unparseable or unknown profile yields no targets and leaves TARGETING_PROFILE_MISSING
        // as diagnostic.
        ResourceLocation profileId = ResourceLocation.tryParse(targetingProfile);
        TargetingProfile profile = profileId == null
            ? null
            : TargetingProfiles.get(profileId).orElse(null);
        if (profile == null) {
            diagnostic = "TARGETING_PROFILE_MISSING";
            return List.of();
        }
        TargetCandidateProvider.Query query = new TargetCandidateProvider.Query(
            serverLevel,
            level.dimension(),
            observerBodyUuid(),
            observerPosition,
            tick);
        // Highest priority first, then nearest, then a stable key so ties resolve deterministically.
        return FireControlTargetProviders.discover(query).stream()
            .filter(candidate -> candidate.dimension().equals(level.dimension()))
            .filter(candidate -> !isBlacklisted(candidate.key()))
            .map(candidate -> sampledCandidate(serverLevel, candidate, observerPosition, tick))
            .filter(Objects::nonNull)
            .filter(sampled -> profile.matches(sampled.context))
            .sorted(Comparator.comparingDouble((final SampledCandidate sampled) -> sampled.candidate.priority())
                .reversed()
                .thenComparingDouble(sampled -> sampled.context.distance())
                .thenComparing(sampled -> sampled.stableKey))
            .toList();
    }

    /**
     * Reports each blacklist entry's current status, optionally pruning, at the revision given by
     * the caller.
     */
    private @NotNull BlacklistResolution resolveBlacklist(
        final boolean prune,
        final long expectedRevision) {
        if (prune && expectedRevision != blacklistRevision) {
            return new BlacklistResolution(false, "revision_conflict", blacklistRevision, List.of());
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return new BlacklistResolution(false, "server_level_required", blacklistRevision, List.of());
        }
        MuzzleKinematics muzzle = currentMuzzleKinematics();
        // Without muzzle kinematics nothing can be sampled, so each entry is reported UNAVAILABLE.
        if (muzzle == null) {
            List<ResolvedBlacklistEntry> unavailable = blacklistEntries.stream()
                .map(entry -> new ResolvedBlacklistEntry(
                    entry,
                    BlacklistStatus.UNAVAILABLE,
                    null,
                    false))
                .toList();
            if (prune && !blacklistEntries.isEmpty()) {
                setBlacklistEntries(List.of());
            }
            return new BlacklistResolution(true, "resolved", blacklistRevision, unavailable);
        }

        long tick = serverLevel.getGameTime();
        TargetCandidateProvider.Query query = new TargetCandidateProvider.Query(
            serverLevel,
            level.dimension(),
            observerBodyUuid(),
            muzzle.positionWorld,
            tick);
        // Candidates are sorted by descending priority and inserted with putIfAbsent, so for a
        // duplicated key the highest-priority candidate wins; already-expired candidates are
        // dropped first.
        Map<TargetTrackKey, FireControlTargetCandidate> candidates = new LinkedHashMap<>();
        FireControlTargetProviders.discover(query).stream()
            .filter(candidate -> candidate.dimension().equals(level.dimension()))
            .filter(candidate -> candidate.expiresAtTick() >= tick)
            .sorted(Comparator.comparingDouble(FireControlTargetCandidate::priority).reversed())
            .forEach(candidate -> candidates.putIfAbsent(candidate.key(), candidate));

        // If the profile cannot be resolved, every live entry is reported as not admitted.
        ResourceLocation profileId = ResourceLocation.tryParse(targetingProfile);
        TargetingProfile profile = profileId == null
            ? null
            : TargetingProfiles.get(profileId).orElse(null);
        ArrayList<ResolvedBlacklistEntry> resolved = new ArrayList<>();
        ArrayList<AutomaticSecondaryBlacklistEntry> retained = new ArrayList<>();
        for (AutomaticSecondaryBlacklistEntry entry : blacklistEntries) {
            FireControlTargetCandidate candidate = candidates.get(entry.key());
            // Entries whose key is not currently offered, or whose sample fails, are UNAVAILABLE
            // and always retained.
            if (candidate == null) {
                resolved.add(new ResolvedBlacklistEntry(
                    entry,
                    BlacklistStatus.UNAVAILABLE,
                    null,
                    false));
                continue;
            }
            SampledCandidate sampled = sampledCandidate(serverLevel, candidate, muzzle.positionWorld, tick);
            if (sampled == null) {
                resolved.add(new ResolvedBlacklistEntry(
                    entry,
                    BlacklistStatus.UNAVAILABLE,
                    null,
                    false));
                continue;
            }
            boolean admitted = profile != null
                && profile.matches(sampled.context);
            // A sampled entry is LIVE when its reference resolves to a physics body and NON_BODY
            // otherwise.
            BodyId bodyId = FireControlTargetBodyResolvers
                .resolve(serverLevel, candidate.reference(), tick)
                .orElse(null);
            resolved.add(new ResolvedBlacklistEntry(
                entry,
                bodyId == null ? BlacklistStatus.NON_BODY : BlacklistStatus.LIVE,
                bodyId,
                admitted));
            // Pruning removes only entries that were sampled yet fail the profile; unavailable and
            // admitted entries stay.
            if (prune && !admitted) {
                continue;
            }
            retained.add(entry);
        }
        // The revision moves only when pruning actually removed something.
        if (prune && retained.size() != blacklistEntries.size()) {
            setBlacklistEntries(retained);
        }
        return new BlacklistResolution(true, "resolved", blacklistRevision, List.copyOf(resolved));
    }

    private boolean isBlacklisted(final @NotNull TargetTrackKey key) {
        return blacklistEntries.stream().anyMatch(entry -> entry.key().equals(key));
    }

    /**
     * Sorts by serial, keeps the lowest serial for each key, then drops the lowest serials beyond
     * the cap. Entries A with serial 5, A with 2 and B with 9 become A with 2 and B with 9.
     */
    private void applyBlacklistEntries(
        final @Nullable List<AutomaticSecondaryBlacklistEntry> entries) {
        LinkedHashMap<TargetTrackKey, AutomaticSecondaryBlacklistEntry> distinct =
            new LinkedHashMap<>();
        if (entries != null) {
            entries.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(AutomaticSecondaryBlacklistEntry::serial))
                .forEach(entry -> distinct.putIfAbsent(entry.key(), entry));
        }
        ArrayList<AutomaticSecondaryBlacklistEntry> sanitized =
            new ArrayList<>(distinct.values());
        while (sanitized.size() > MAX_BLACKLIST_ENTRIES) {
            sanitized.removeFirst();
        }
        blacklistEntries = List.copyOf(sanitized);
    }

    /**
     * The only path that bumps the blacklist revision and marks the key dirty for saving.
     */
    private void setBlacklistEntries(
        final @NotNull List<AutomaticSecondaryBlacklistEntry> entries) {
        applyBlacklistEntries(entries);
        ++blacklistRevision;
        markStateDirty(TARGET_BLACKLIST);
        setChanged();
    }

    /**
     * Every mutation result carries the current revision and a copy of the list.
     */
    private @NotNull BlacklistMutation blacklistMutation(
        final boolean success,
        final @NotNull String reason) {
        return new BlacklistMutation(success, reason, blacklistRevision, blacklistEntries());
    }

    private static @NotNull AutomaticSecondaryTargetSwitchPolicy.Candidate switchCandidate(
        final SampledCandidate sampled) {
        return new AutomaticSecondaryTargetSwitchPolicy.Candidate(
            sampled.candidate.key(),
            sampled.candidate.priority(),
            sampled.context.distance());
    }

    /**
     * Challenger state always resets; the target revision and prediction state change only when
     * the key differs or the previous lock was lua or empty.
     */
    private void switchToProviderTarget(final FireControlTargetCandidate candidate) {
        boolean changed = lockedTarget == null
            || lockedTarget.lua
            || lockedTarget.candidate == null
            || !lockedTarget.candidate.key().equals(candidate.key());
        lockedTarget = new LockedTarget(false, candidate);
        challengerState = AutomaticSecondaryTargetSwitchPolicy.State.none();
        if (changed) {
            ++currentTargetRevision;
            resetPredictionState();
        }
    }

    /**
     * Returns null unless the candidate samples with an observation; the context records labels,
     * relation and distance from the observer to the sampled position.
     */
    private static @Nullable SampledCandidate sampledCandidate(
        final ServerLevel level,
        final FireControlTargetCandidate candidate,
        final Vector3d observerPosition,
        final long tick) {
        TargetSampleResult sampled = FireControlTargetResolvers.sample(
            level,
            candidate.reference(),
            tick,
            candidate.expiresAtTick());
        if (sampled.status() != TargetSampleStatus.SAMPLED || sampled.observation() == null) {
            return null;
        }
        TargetSelectionContext context = new TargetSelectionContext(
            candidate.labels(),
            candidate.relation(),
            observerPosition.distance(sampled.observation().position()));
        return new SampledCandidate(
            candidate,
            context,
            candidate.key().sourceId() + ":" + candidate.key().trackId());
    }

    /**
     * Solves the direct intercept first; for helix predictions it then keeps, re-projects or seeds
     * an anchor ahead on the path and aims at it.
     */
    private @Nullable AimSolution solveAim(
        final MuzzleKinematics muzzle,
        final FireControlPrediction prediction) {
        DampedLmInterceptSolver.Result directResult = ballisticSolver.solve(
            muzzle.positionWorld,
            muzzle.velocityWorld,
            prediction.trajectory(),
            prediction.latestPosition(),
            prediction.latestVelocity(),
            ballisticProfile(),
            directBallisticGuess);
        // A failed direct solve discards all warm starts and the anchor, and no aim is produced.
        if (!directResult.usable()) {
            directBallisticGuess = null;
            anchorBallisticGuess = null;
            anchor = null;
            return null;
        }
        directBallisticGuess = directResult.nextGuess();
        DampedParabolicBallistics.Solution direct = Objects.requireNonNull(directResult.solution());
        // For non-helix predictions the direct solution is used with zero slack and marked stable;
        // algorithmWindow ignores both outside helix mode.
        if (prediction.model() != FireControlPrediction.Model.HELIX) {
            anchor = null;
            anchorBallisticGuess = null;
            return new AimSolution(direct, 0.0, true);
        }

        // Helix tracks aim at a fixed anchor point ahead on the predicted path instead of the direct intercept.
        double minimumTicks = numberValue(MINIMUM_ANCHOR_SECONDS) * 20.0;
        // The maximum is never below the minimum, so the clamp range stays valid even with
        // misconfigured seconds.
        double maximumTicks = Math.max(minimumTicks, numberValue(MAXIMUM_ANCHOR_SECONDS) * 20.0);
        if (anchor == null) {
            return seedAnchor(muzzle, prediction, direct, minimumTicks, maximumTicks);
        }
        // One tick has passed since the anchor was set, so its remaining time shrinks by one
        // before the nearest point on the new trajectory is searched within the window.
        PredictedTrackProjector.Projection projection = PredictedTrackProjector.projectNearest(
            prediction.trajectory(),
            anchor.point,
            anchor.remainingTicks - 1.0,
            minimumTicks,
            maximumTicks);
        if (!projection.valid()) {
            return seedAnchor(muzzle, prediction, direct, minimumTicks, maximumTicks);
        }
        double projectionAngle = angleDegrees(
            new Vector3d(anchor.point).sub(muzzle.positionWorld),
            new Vector3d(projection.point()).sub(muzzle.positionWorld));
        // A projection more than the tolerance away in bearing, 30 degrees by default, means the
        // track has changed too much, so a fresh anchor is seeded.
        if (projectionAngle > numberValue(ANCHOR_PROJECTION_TOLERANCE)) {
            return seedAnchor(muzzle, prediction, direct, minimumTicks, maximumTicks);
        }
        return solveProjectedAnchor(
            muzzle,
            prediction,
            direct,
            projection.timeTicks(),
            projection.point(),
            anchor);
    }

    /**
     * Places a new anchor on the predicted trajectory at scaled direct intercept time and solves
     * for it with no prior anchor, so its stable count starts at zero.
     */
    private @NotNull AimSolution seedAnchor(
        final MuzzleKinematics muzzle,
        final FireControlPrediction prediction,
        final DampedParabolicBallistics.Solution direct,
        final double minimumTicks,
        final double maximumTicks) {
        // The old anchor guess belongs to a different point and is discarded.
        anchorBallisticGuess = null;
        double anchorTicks = clamp(
            direct.interceptTime() * numberValue(ANCHOR_SEED_TIME_SCALE),
            minimumTicks,
            maximumTicks);
        Vector3d point = prediction.trajectory().positionAt(anchorTicks);
        return solveProjectedAnchor(muzzle, prediction, direct, anchorTicks, point, null);
    }

    /**
     * Solves for a stationary point (constant position, zero velocity), then scores stability and
     * slack against the previous anchor.
     */
    private @NotNull AimSolution solveProjectedAnchor(
        final MuzzleKinematics muzzle,
        final FireControlPrediction prediction,
        final DampedParabolicBallistics.Solution direct,
        final double anchorTicks,
        final Vector3d point,
        final @Nullable AnchorState previousAnchor) {
        DampedLmInterceptSolver.Result projectedResult = ballisticSolver.solve(
            muzzle.positionWorld,
            muzzle.velocityWorld,
            ignored -> new Vector3d(point),
            point,
            new Vector3d(),
            ballisticProfile(),
            anchorBallisticGuess);
        // On failure the direct solution is returned with negative infinite slack and marked
        // unstable, so helix window checks fail this tick.
        if (!projectedResult.usable()) {
            anchorBallisticGuess = null;
            anchor = null;
            return new AimSolution(direct, Double.NEGATIVE_INFINITY, false);
        }
        anchorBallisticGuess = projectedResult.nextGuess();
        DampedParabolicBallistics.Solution projected = Objects.requireNonNull(projectedResult.solution());

        // Stable ticks grow by one while the launch direction drifts within tolerance and reset to
        // zero on a larger jump or a fresh seed.
        int stableTicks = 0;
        if (previousAnchor != null) {
            double launchDirectionDrift = angleDegrees(previousAnchor.launchDirection, projected.launchDirection());
            stableTicks = launchDirectionDrift <= numberValue(ANCHOR_STABLE_TOLERANCE)
                ? previousAnchor.stableTicks + 1
                : 0;
        }
        // Slack: time until the target reaches the anchor minus projectile flight time and turret slew time.
        double alignmentSeconds = angleDegrees(currentGroupAimWorld(), projected.launchDirection())
            / Math.max(0.0001, Math.min(numberValue(MAX_YAW_SPEED), numberValue(MAX_PITCH_SPEED)));
        // With the anchor 20 ticks out (1.0 s), intercept 12 ticks (0.6 s) and a 10-degree turn at
        // 45 degrees per second (0.22 s), slack is about 0.18 s, just inside the default open
        // limit. The 0.0001 floor avoids dividing by zero speed.
        double slack = anchorTicks / 20.0 - projected.interceptTime() / 20.0 - alignmentSeconds;
        // Below the reset threshold the target would pass the anchor first, so the anchor is
        // discarded and the direct aim returned as unstable.
        if (slack < numberValue(RESET_SLACK_SECONDS)) {
            anchor = null;
            anchorBallisticGuess = null;
            return new AimSolution(direct, slack, false);
        }
        anchor = new AnchorState(
            anchorTicks,
            point,
            projected.launchDirection(),
            stableTicks);
        // The miss distance is recomputed against the moving predicted trajectory, not the
        // stationary anchor, so the window checks the real closest approach.
        DampedParabolicBallistics.Solution withClosestMiss = new DampedParabolicBallistics.Solution(
            projected.launchDirection(),
            projected.aimPoint(),
            projected.interceptTime(),
            closestTrajectoryMiss(muzzle, projected.launchDirection(), prediction.trajectory()));
        return new AimSolution(withClosestMiss, slack, stableTicks >= integer(MINIMUM_STABLE_TICKS));
    }

    /**
     * Flies the projectile along the launch direction, including the muzzle's own velocity, in
     * half-tick steps up to maximum flight time, and returns the smallest distance to the target
     * at the same time; 160 ticks gives 321 samples.
     */
    private double closestTrajectoryMiss(
        final MuzzleKinematics muzzle,
        final Vector3d launchDirection,
        final DampedParabolicBallistics.TargetTrajectory targetTrajectory) {
        DampedParabolicBallistics.Profile profile = ballisticProfile();
        Vector3d initialVelocity = new Vector3d(launchDirection)
            .mul(profile.muzzleSpeed())
            .add(muzzle.velocityWorld);
        double closest = Double.POSITIVE_INFINITY;
        for (double tick = 0.0; tick <= profile.maxFlightTicks(); tick += 0.5) {
            Vector3d projectile = DampedParabolicBallistics.positionAt(
                muzzle.positionWorld,
                initialVelocity,
                tick,
                profile,
                new Vector3d());
            closest = Math.min(closest, projectile.distance(targetTrajectory.positionAt(tick)));
        }
        return closest;
    }

    /**
     * Non-helix predictions always pass; helix aims also need a stable anchor, a miss within the
     * limit and absolute slack within the tolerance, with strict selecting the open limits and
     * otherwise the hold limits.
     */
    private boolean algorithmWindow(final AimSolution aim, final boolean strict) {
        if (previousPredictionModel != FireControlPrediction.Model.HELIX) {
            return true;
        }
        if (!aim.anchorStable) {
            return false;
        }
        double missLimit = numberValue(strict ? OPEN_MISS_DISTANCE : HOLD_MISS_DISTANCE);
        double slackTolerance = numberValue(strict ? OPEN_SLACK_SECONDS : HOLD_SLACK_SECONDS);
        return aim.solution.missDistance() <= missLimit
            && Math.abs(aim.anchorSlackSeconds) <= slackTolerance;
    }

    /**
     * Bridge events clear tracking before the lua validity is read, so a fresh lua target can
     * re-lock on this same tick.
     */
    private @NotNull LuaTarget observeLua(final long tick) {
        AutomaticSecondaryPlantBridge.Observation snapshot = plantBridge.observe(tick);
        if (snapshot.clearConsumed()) {
            clearTracking("LUA_CLEAR");
        }
        if (snapshot.ttlChanged()) {
            clearTracking("LUA_TTL_CHANGED");
        }
        return new LuaTarget(snapshot.valid(), snapshot.position(), snapshot.velocity());
    }

    /**
     * Any lua lock bumps the revision and resets prediction, even when a lua lock already existed.
     */
    private void lockLua() {
        lockedTarget = new LockedTarget(true, null);
        ++currentTargetRevision;
        challengerState = AutomaticSecondaryTargetSwitchPolicy.State.none();
        resetPredictionState();
    }

    /**
     * Bumps the revision only when something was locked, then resets every displayed field and the
     * prediction state; the reason becomes the diagnostic.
     */
    private void clearTracking(final String reason) {
        if (lockedTarget != null) {
            ++currentTargetRevision;
        }
        lockedTarget = null;
        challengerState = AutomaticSecondaryTargetSwitchPolicy.State.none();
        targetValid = false;
        targetSource = "none";
        targetKey = "none";
        diagnostic = reason;
        solutionValid = false;
        aimInArc = false;
        predictionConfidence = 0.0;
        predictionResidual = 0.0;
        activePrediction = "linear";
        softInvalidTicks = 0;
        resetPredictionState();
    }

    /**
     * Empties the history, anchor, warm starts and window and lets the fire controller reset its
     * per-mount tracking.
     */
    private void resetPredictionState() {
        history.clear();
        outOfArcTicks = 0;
        previousPredictionModel = FireControlPrediction.Model.LINEAR;
        anchor = null;
        clearBallisticWarmStarts();
        windowOpen = false;
        fireController.resetTracking(mounts);
    }

    private void clearBallisticWarmStarts() {
        directBallisticGuess = null;
        anchorBallisticGuess = null;
    }

    /**
     * Same mode: mounts are assembled again each tick while the mode controls them, picking up
     * newly linked ones. A change stops slewing, then assembles without fire demand or
     * disassembles, and clears tracking on OFF or on EXTERNAL with a provider lock.
     */
    private void applyModeTransition() {
        if (appliedMode == mode) {
            if (mode.controlsCbc()) {
                mounts.assembleAll();
            }
            return;
        }
        mounts.stopYawPitch();
        if (mode.controlsCbc()) {
            mounts.assembleAll();
            mounts.setFireDemand(false, 0);
        } else {
            mounts.disassembleAll();
        }
        if (mode == Mode.OFF || (mode == Mode.EXTERNAL && lockedTarget != null && !lockedTarget.lua)) {
            clearTracking("MODE_CHANGED");
        }
        appliedMode = mode;
    }

    /**
     * Absolute yaw adds facing and wraps to 0..360: facing EAST (-90) with drive 30 gives 300. The
     * body's angular velocity in body space gives the yaw rate, converted from radians to degrees.
     */
    private void driveMounts() {
        double absoluteYaw = wrap360(facingYaw() + driveYaw);
        double selfYawSpeed = 0.0;
        PhysicsBodyView body = readSelfPhysics();
        if (!body.isEmpty()) {
            Vector3d localOmega = body.worldToBodyDirection(body.omega(), new Vector3d());
            selfYawSpeed = Math.toDegrees(localOmega.y);
        }
        mounts.trackTargetYawPitch(
            absoluteYaw,
            drivePitch,
            numberValue(MAX_YAW_SPEED),
            numberValue(MAX_PITCH_SPEED),
            numberValue(DRIVE_SMOOTH_ANGLE),
            selfYawSpeed);
    }

    /**
     * Clamps raw aim to the arc, snaps on first use, then slews by a twentieth of the maximum
     * speed per tick. Yaw takes the short way: from 170 toward -170 the wrapped difference is 20,
     * so one 2.25-degree step gives 172.25.
     */
    private void updateDriveAim(final RelativeAim raw) {
        double limitedYaw = clamp(raw.yaw, -numberValue(YAW_LEFT_LIMIT), numberValue(YAW_RIGHT_LIMIT));
        double limitedPitch = clamp(raw.pitch, -numberValue(PITCH_DOWN_LIMIT), numberValue(PITCH_UP_LIMIT));
        if (!driveInitialized) {
            driveYaw = limitedYaw;
            drivePitch = limitedPitch;
            driveInitialized = true;
            return;
        }
        driveYaw = moveAngle(driveYaw, limitedYaw, numberValue(MAX_YAW_SPEED) / 20.0);
        drivePitch = moveLinear(drivePitch, limitedPitch, numberValue(MAX_PITCH_SPEED) / 20.0);
    }

    /**
     * Converts a world direction to body space, or uses it as is with no body, measures yaw around
     * the vertical with +z as zero and -x as +90, subtracts the facing, and takes pitch as the
     * arcsine of the vertical component.
     */
    private @NotNull RelativeAim relativeAim(final Vector3d directionWorld) {
        PhysicsBodyView body = readSelfPhysics();
        Vector3d local = body.isEmpty()
            ? new Vector3d(directionWorld)
            : body.worldToBodyDirection(directionWorld, new Vector3d());
        local.normalize();
        double absoluteYaw = wrapDegrees(Math.toDegrees(Math.atan2(-local.x, local.z)));
        return new RelativeAim(wrapDegrees(absoluteYaw - facingYaw()), Math.toDegrees(Math.asin(clamp(local.y, -1.0, 1.0))));
    }

    /**
     * Inclusive bounds, using the same limits as the drive clamp, so a clamped drive aim always
     * counts as inside.
     */
    private boolean insideArc(final RelativeAim aim) {
        return aim.yaw >= -numberValue(YAW_LEFT_LIMIT)
            && aim.yaw <= numberValue(YAW_RIGHT_LIMIT)
            && aim.pitch >= -numberValue(PITCH_DOWN_LIMIT)
            && aim.pitch <= numberValue(PITCH_UP_LIMIT);
    }

    /**
     * Inverse of the yaw/pitch convention in relativeAim: builds the mount's barrel direction in
     * model space and rotates it into world space when the controller is on a body.
     */
    private @NotNull Vector3d mountAimWorld(final CannonMountAccess mount) {
        double yaw = Math.toRadians(mount.yawDegrees());
        double pitch = Math.toRadians(mount.pitchDegrees());
        double cosPitch = Math.cos(pitch);
        Vector3d model = new Vector3d(-Math.sin(yaw) * cosPitch, Math.sin(pitch), Math.cos(yaw) * cosPitch);
        PhysicsBodyView body = readSelfPhysics();
        return body.isEmpty()
            ? model.normalize()
            : body.modelToWorld().transformDirection(model, new Vector3d()).normalize();
    }

    /**
     * Averages mount barrel directions; with no mounts, or when they cancel to near zero, the
     * controller's drive aim stands in.
     */
    private @NotNull Vector3d currentGroupAimWorld() {
        if (mounts.isEmpty()) {
            return relativeToWorld(driveYaw, drivePitch);
        }
        Vector3d average = new Vector3d();
        mounts.mounts().forEach(mount -> average.add(mountAimWorld(mount)));
        return average.lengthSquared() < 1.0e-8
            ? relativeToWorld(driveYaw, drivePitch)
            : average.normalize();
    }

    /**
     * Same convention as mountAimWorld, but the yaw is relative to the controller's facing.
     */
    private @NotNull Vector3d relativeToWorld(final double yawRelative, final double pitch) {
        double yaw = Math.toRadians(facingYaw() + yawRelative);
        double pitchRadians = Math.toRadians(pitch);
        Vector3d local = new Vector3d(
            -Math.sin(yaw) * Math.cos(pitchRadians),
            Math.sin(pitchRadians),
            Math.cos(yaw) * Math.cos(pitchRadians));
        PhysicsBodyView body = readSelfPhysics();
        return body.isEmpty()
            ? local.normalize()
            : body.modelToWorld().transformDirection(local, new Vector3d()).normalize();
    }

    /**
     * Blocks without a horizontal facing are treated as facing SOUTH, which is zero yaw.
     */
    private double facingYaw() {
        Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
            ? getBlockState().getValue(HorizontalDirectionalBlock.FACING)
            : Direction.SOUTH;
        return switch (facing) {
            case SOUTH -> 0.0;
            case WEST -> 90.0;
            case NORTH -> 180.0;
            case EAST -> -90.0;
            default -> 0.0;
        };
    }

    /**
     * The muzzle is the block centre plus the logical offset. Off a body, model and world coincide
     * and velocity is zero; on a body both come from spatial queries, and missing or non-finite
     * results give null.
     */
    private @Nullable MuzzleKinematics currentMuzzleKinematics() {
        Vector3d modelPosition = controllerCenterModel().add(
            numberValue(LOGICAL_MUZZLE_OFFSET_X),
            numberValue(LOGICAL_MUZZLE_OFFSET_Y),
            numberValue(LOGICAL_MUZZLE_OFFSET_Z));
        Optional<BodyId> bodyId = physicsBodyId();
        if (bodyId.isEmpty()) {
            return new MuzzleKinematics(modelPosition, new Vector3d(modelPosition), new Vector3d());
        }
        if (level == null) {
            return null;
        }
        PhysicsSpatialQueries queries = SynaxisPhysics.spatialQueries();
        Vector3d worldPosition = queries
            .modelToWorld(level, bodyId.get(), modelPosition, new Vector3d())
            .orElse(null);
        if (!finite(worldPosition)) {
            return null;
        }
        Vector3d velocityPerSecond = queries
            .velocityAt(level, bodyId.get(), worldPosition, new Vector3d())
            .orElse(null);
        if (!finite(velocityPerSecond)) {
            return null;
        }
        // Ballistics work per tick, so convert blocks per second to blocks per tick.
        return new MuzzleKinematics(
            modelPosition,
            worldPosition,
            velocityPerSecond.div(20.0));
    }

    private @NotNull DampedParabolicBallistics.Profile ballisticProfile() {
        return new DampedParabolicBallistics.Profile(
            numberValue(MUZZLE_SPEED),
            numberValue(GRAVITY_PER_TICK_SQUARED),
            numberValue(DRAG_PER_TICK),
            numberValue(MAX_FLIGHT_TICKS));
    }

    private @NotNull DogfightTrackPredictor.Config dogfightConfig() {
        return new DogfightTrackPredictor.Config(
            integer(MINIMUM_SAMPLES),
            numberValue(MINIMUM_TURN_DEGREES),
            numberValue(MINIMUM_ANGULAR_SPEED),
            numberValue(MAXIMUM_RESIDUAL_RATIO),
            numberValue(HELIX_ENTER_CONFIDENCE),
            numberValue(HELIX_EXIT_CONFIDENCE));
    }

    /**
     * Positions in unloaded chunks or not holding a mount are skipped but stay linked; the fire
     * controller keeps state only for linked positions.
     */
    private void refreshMountGroup() {
        if (level == null) {
            mounts = CannonMountGroup.empty();
            return;
        }
        List<CannonMountAccess> found = new ArrayList<>();
        for (BlockPos position : linkedMounts) {
            if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof CannonMountAccess mount) {
                found.add(mount);
            }
        }
        mounts = CannonMountGroup.of(found);
        fireController.retain(linkedMounts);
    }

    /**
     * Averages mount cannon origins in model space and stores the offset from the block centre:
     * origins at (10,5,0) and (12,5,0) for a centre at (10.5,4.5,0.5) give (0.5,0.5,-0.5).
     */
    private void initializeLogicalMuzzleOffset() {
        List<CannonMountSnapshot> snapshots = mounts.snapshot();
        if (snapshots.isEmpty()) {
            return;
        }
        Vector3d average = new Vector3d();
        snapshots.forEach(snapshot -> average.add(snapshot.cannonOriginModel()));
        average.div(snapshots.size()).sub(controllerCenterModel());
        putNumber(LOGICAL_MUZZLE_OFFSET_X, average.x);
        putNumber(LOGICAL_MUZZLE_OFFSET_Y, average.y);
        putNumber(LOGICAL_MUZZLE_OFFSET_Z, average.z);
    }

    /**
     * Block positions in model space, offset to the block centre.
     */
    private @NotNull Vector3d controllerCenterModel() {
        return new Vector3d(
            worldPosition.getX() + 0.5,
            worldPosition.getY() + 0.5,
            worldPosition.getZ() + 0.5);
    }

    private @NotNull Optional<UUID> observerBodyUuid() {
        return physicsBodyId().map(BodyId::id);
    }

    /**
     * Only records the mode; the assembly and tracking side effects happen in the next
     * applyModeTransition.
     */
    private void setMode(final Mode next) {
        mode = next;
        markStateDirty(MODE);
        setChanged();
    }

    /**
     * Unparseable text becomes the default profile; an unchanged value does nothing, any other
     * value drops the current lock.
     */
    private void setTargetingProfile(final String value) {
        String sanitized = sanitizeResourceLocation(value);
        if (sanitized.equals(targetingProfile)) {
            return;
        }
        targetingProfile = sanitized;
        clearTracking("TARGETING_PROFILE_CHANGED");
    }

    /**
     * Switching prediction mode starts a fresh history so the new predictor does not reuse old
     * samples.
     */
    private void setPredictionMode(final PredictionMode next) {
        predictionMode = next;
        resetPredictionState();
        markStateDirty(PREDICTION_MODE);
        setChanged();
    }

    /**
     * Ceases fire and closes the window before switching; entering SINGLE arms the controller for
     * one burst.
     */
    private void setFireMode(final FireMode next) {
        fireController.ceaseFire(mounts);
        fireMode = next;
        windowOpen = false;
        if (next == FireMode.SINGLE) {
            fireController.armSingleMode();
        }
        markStateDirty(FIRE_MODE);
        setChanged();
    }

    /**
     * Stops the mounts and solution without clearing the lock, so tracking resumes when the cause
     * passes.
     */
    private void stopAndInvalidate(final String reason) {
        fireController.ceaseFire(mounts);
        mounts.stopYawPitch();
        windowOpen = false;
        solutionValid = false;
        publishCurrent(reason);
    }

    private void shutdownMounts() {
        fireController.ceaseFire(mounts);
        mounts.stopYawPitch();
        mounts.disassembleAll();
    }

    /**
     * The reason is stored before publishing so the output and synced diagnostic agree.
     */
    private void publishCurrent(final String reason) {
        diagnostic = reason;
        publish(new AutomaticSecondaryPlantBridge.Output(
            targetValid,
            solutionValid,
            rawYaw,
            rawPitch,
            driveYaw,
            drivePitch,
            predictionConfidence));
    }

    /**
     * Refreshes the debug anchor and then marks every runtime key dirty, so UI and renderer get
     * one consistent snapshot per publish.
     */
    private void publish(final AutomaticSecondaryPlantBridge.Output output) {
        plantBridge.publish(output);
        updateDebugAnchor();
        for (StateKey<?> key : List.of(
            DIAGNOSTIC, TARGET_SOURCE, TARGET_KEY, ACTIVE_PREDICTION, TARGET_VALID,
            SOLUTION_VALID, AIM_IN_ARC, FIRE_WINDOW, PREDICTION_CONFIDENCE, PREDICTION_RESIDUAL,
            RAW_YAW, RAW_PITCH, DRIVE_YAW, DRIVE_PITCH, ANCHOR_STABLE_TICKS,
            ASSEMBLED_COUNT, READY_COUNT, FIRED_COUNT, DEBUG_ANCHOR_VALID, DEBUG_ANCHOR_STABLE,
            DEBUG_ANCHOR_X, DEBUG_ANCHOR_Y, DEBUG_ANCHOR_Z,
            DEBUG_MUZZLE_X, DEBUG_MUZZLE_Y, DEBUG_MUZZLE_Z)) {
            markStateDirty(key);
        }
    }

    private void updateDebugMuzzle(final Vector3d muzzlePosition) {
        debugMuzzleX = muzzlePosition.x;
        debugMuzzleY = muzzlePosition.y;
        debugMuzzleZ = muzzlePosition.z;
    }

    private void updateDebugAnchor() {
        debugAnchorValid = anchor != null;
        // Stable here uses the same rounded threshold that gates the helix window.
        debugAnchorStable = anchor != null && anchor.stableTicks >= integer(MINIMUM_STABLE_TICKS);
        if (anchor == null) {
            return;
        }
        debugAnchorX = anchor.point.x;
        debugAnchorY = anchor.point.y;
        debugAnchorZ = anchor.point.z;
    }

    /**
     * A fresh port wrapper is built on each call; the first call registers it and later calls
     * refresh it.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        AutomaticSecondaryCannonControllerPlantPort port =
            new AutomaticSecondaryCannonControllerPlantPort(this, endpointId);
        if (plantRegistered) {
            runtime.refreshPlantPort(port);
        } else {
            runtime.registerPlantPort(port);
            plantRegistered = true;
        }
    }

    /**
     * The registration flag is cleared even without a server level, so a later refresh registers
     * again.
     */
    private void unregisterPlant() {
        if (plantRegistered && level instanceof ServerLevel serverLevel) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(endpointId);
        }
        plantRegistered = false;
    }

    /**
     * Uses the controller's own non-ground body, else the body found at its position; ground or no
     * body withdraws the lease. When the body changes, the lease at the old body is removed before
     * publishing on the new one.
     */
    private void publishNetworkLease() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Optional<BodyId> body = physicsBodyId()
            .filter(bodyId -> !bodyId.isGround())
            .or(() -> SynaxisPhysics.bodyAt(serverLevel, getBlockPos()));
        if (body.isEmpty() || body.get().isGround()) {
            unregisterNetworkLease();
            return;
        }
        if (publishedBody != null && !publishedBody.equals(body.get())) {
            BodyBlockNetworkService.remove(
                publishedBody,
                BodyBlockAddress.of(NETWORK_KIND, getBlockPos()));
        }
        publishedBody = body.get();
        BodyBlockNetworkService.publish(
            serverLevel,
            body.get(),
            BodyBlockAddress.of(NETWORK_KIND, getBlockPos()),
            this);
    }

    private void unregisterNetworkLease() {
        if (publishedBody == null) {
            return;
        }
        BodyBlockNetworkService.remove(
            publishedBody,
            BodyBlockAddress.of(NETWORK_KIND, getBlockPos()));
        publishedBody = null;
    }

    private void initializeNumberDefaults() {
        for (StateKey<Double> key : EDITABLE_NUMBERS) {
            numbers.put(key, key.fallback());
        }
    }

    private double numberValue(final StateKey<Double> key) {
        return numbers.getOrDefault(key, key.fallback());
    }

    /**
     * Rounds to the nearest whole number with a floor of one, so 0 and 0.4 both give 1 and 2.5
     * gives 3.
     */
    private int integer(final StateKey<Double> key) {
        return Math.max(1, (int) Math.round(numberValue(key)));
    }

    /**
     * Programmatic writes sanitize, drop warm starts and mark the key dirty, matching what a state
     * edit does.
     */
    private void putNumber(final StateKey<Double> key, final double value) {
        numbers.put(key, sanitizeNumber(key, value));
        clearBallisticWarmStarts();
        markStateDirty(key);
        setChanged();
    }

    /**
     * Non-finite input reverts to the fallback; gravity, reset slack and the muzzle offsets keep
     * their sign, the switch ratio is clamped to 0..1, and all other keys are floored at zero, so
     * a muzzle speed of -5 becomes 0.
     */
    private static double sanitizeNumber(final StateKey<Double> key, final double value) {
        double finite = Double.isFinite(value) ? value : key.fallback();
        if (key == GRAVITY_PER_TICK_SQUARED
            || key == RESET_SLACK_SECONDS
            || key == LOGICAL_MUZZLE_OFFSET_X
            || key == LOGICAL_MUZZLE_OFFSET_Y
            || key == LOGICAL_MUZZLE_OFFSET_Z) {
            return finite;
        }
        if (key == SWITCH_DISTANCE_RATIO) {
            return clamp(finite, 0.0, 1.0);
        }
        return Math.max(0.0, finite);
    }

    /**
     * Runtime fields are not persisted and sync only to the UI.
     */
    private static <T> void bindRuntime(
        final StateSchema.Builder builder,
        final StateKey<T> key,
        final Supplier<T> getter,
        final Consumer<T> setter) {
        builder.field(key).runtime().sync(SyncTarget.UI).bind(getter, setter);
    }

    /**
     * Same as bindRuntime, but also synced to the renderer.
     */
    private static <T> void bindRenderRuntime(
        final StateSchema.Builder builder,
        final StateKey<T> key,
        final Supplier<T> getter,
        final Consumer<T> setter) {
        builder.field(key).runtime().sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(getter, setter);
    }

    private static StateKey<Boolean> bool(final String path, final boolean fallback) {
        return StateKey.bool(TaovWeapons.id(prefix() + path), fallback);
    }

    private static StateKey<String> string(final String path, final String fallback) {
        return StateKey.string(TaovWeapons.id(prefix() + path), fallback);
    }

    private static StateKey<Double> number(final String path, final double fallback) {
        return StateKey.doubleKey(TaovWeapons.id(prefix() + path), fallback);
    }

    private static <T> CommandKey<T> command(final String path, final StateKey<T> key) {
        return CommandKey.fromState(TaovWeapons.id(prefix() + path), key);
    }

    private static CommandKey<Unit> unitCommand(final String path) {
        return CommandKey.of(TaovWeapons.id(prefix() + path), SynaxisCodecs.UNIT);
    }

    private static String prefix() {
        return ID + "/";
    }

    /**
     * Trims the text and keeps it only if it parses as a resource location; otherwise the default
     * profile is used.
     */
    private static String sanitizeResourceLocation(final @Nullable String value) {
        String candidate = value == null ? "" : value.trim();
        return ResourceLocation.tryParse(candidate) == null ? "taov:hostile_any" : candidate;
    }

    /**
     * Degenerate vectors return 180 degrees, which fails every angle threshold used here.
     */
    private static double angleDegrees(final Vector3d first, final Vector3d second) {
        if (first.lengthSquared() < 1.0e-8 || second.lengthSquared() < 1.0e-8) {
            return 180.0;
        }
        return Math.toDegrees(first.angle(second));
    }

    /**
     * Steps toward the target along the shorter arc by at most maximumStep and wraps the result.
     */
    private static double moveAngle(
        final double current,
        final double target,
        final double maximumStep) {
        return wrapDegrees(current + clamp(wrapDegrees(target - current), -maximumStep, maximumStep));
    }

    private static double moveLinear(
        final double current,
        final double target,
        final double maximumStep) {
        return current + clamp(target - current, -maximumStep, maximumStep);
    }

    /**
     * Maps into [-180, 180): 190 becomes -170, -190 becomes 170 and 540 becomes -180.
     */
    private static double wrapDegrees(final double value) {
        double wrapped = value % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * Maps into [0, 360): -60 becomes 300.
     */
    private static double wrap360(final double value) {
        double wrapped = value % 360.0;
        return wrapped < 0.0 ? wrapped + 360.0 : wrapped;
    }

    /**
     * If lower exceeds upper the result is lower.
     */
    private static double clamp(final double value, final double lower, final double upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    private static boolean finite(final @Nullable Vector3d value) {
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    /**
     * Cycles OFF, TRACK, FIRE, EXTERNAL and back to OFF; only TRACK and FIRE assemble and drive
     * the mounts.
     */
    private enum Mode {
        OFF("off"), TRACK("track"), FIRE("fire"), EXTERNAL("external");

        private final String serialized;

        Mode(final String serialized) {
            this.serialized = serialized;
        }

        private boolean controlsCbc() {
            return this == TRACK || this == FIRE;
        }

        private Mode next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * Case-insensitive; unknown or null text becomes OFF.
         */
        private static Mode parse(final String value) {
            for (Mode mode : values()) {
                if (mode.serialized.equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return OFF;
        }
    }

    private enum PredictionMode {
        LINEAR("linear"), DOGFIGHT("dogfight");

        private final String serialized;

        PredictionMode(final String serialized) {
            this.serialized = serialized;
        }

        private PredictionMode next() {
            return this == LINEAR ? DOGFIGHT : LINEAR;
        }

        /**
         * Any value other than "linear" selects DOGFIGHT.
         */
        private static PredictionMode parse(final String value) {
            return "linear".equalsIgnoreCase(value) ? LINEAR : DOGFIGHT;
        }
    }

    private enum FireMode {
        SINGLE("single"), CONTINUOUS("continuous");

        private final String serialized;

        FireMode(final String serialized) {
            this.serialized = serialized;
        }

        private FireMode next() {
            return this == SINGLE ? CONTINUOUS : SINGLE;
        }

        /**
         * Any value other than "single" selects CONTINUOUS.
         */
        private static FireMode parse(final String value) {
            return "single".equalsIgnoreCase(value) ? SINGLE : CONTINUOUS;
        }
    }

    public enum CurrentTargetKind {
        NONE,
        PROVIDER,
        LUA
    }

    /**
     * resolveBlacklist marks entries LIVE when they resolve to a physics body, NON_BODY when
     * sampled without one, and UNAVAILABLE when not offered or not sampled.
     */
    public enum BlacklistStatus {
        UNCHECKED,
        LIVE,
        NON_BODY,
        UNAVAILABLE
    }

    public record CurrentTargetSnapshot(
        long revision,
        @NotNull CurrentTargetKind kind,
        @Nullable TargetTrackKey key,
        @Nullable TargetReference reference) {}

    public record BlacklistMutation(
        boolean success,
        @NotNull String reason,
        long revision,
        @NotNull List<AutomaticSecondaryBlacklistEntry> entries) {
        /**
         * Null reason becomes empty and entries are copied into an unmodifiable list.
         */
        public BlacklistMutation {
            reason = reason == null ? "" : reason;
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    public record ResolvedBlacklistEntry(
        @NotNull AutomaticSecondaryBlacklistEntry entry,
        @NotNull BlacklistStatus status,
        @Nullable BodyId bodyId,
        boolean admitted) {}

    public record BlacklistResolution(
        boolean success,
        @NotNull String reason,
        long revision,
        @NotNull List<ResolvedBlacklistEntry> entries) {
        /**
         * Same normalisation as BlacklistMutation: empty reason for null and an unmodifiable copy
         * of the entries.
         */
        public BlacklistResolution {
            reason = reason == null ? "" : reason;
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    /**
     * Either a lua lock without a candidate or a provider lock with one.
     */
    private record LockedTarget(boolean lua, @Nullable FireControlTargetCandidate candidate) {}

    private record SampledCandidate(
        FireControlTargetCandidate candidate,
        TargetSelectionContext context,
        String stableKey) {}

    private record LuaTarget(boolean valid, Vector3d position, Vector3d velocity) {}

    /**
     * Velocity is in blocks per tick, matching the ballistic profile's units.
     */
    private record MuzzleKinematics(
        Vector3d positionModel,
        Vector3d positionWorld,
        Vector3d velocityWorld) {}

    /**
     * Yaw is relative to the controller's facing and wrapped to [-180, 180); pitch is in degrees
     * above the horizontal.
     */
    private record RelativeAim(double yaw, double pitch) {}

    /**
     * Slack and stability only matter for helix aims; direct aims carry zero slack and stable
     * true.
     */
    private record AimSolution(
        DampedParabolicBallistics.Solution solution,
        double anchorSlackSeconds,
        boolean anchorStable) {}

    /**
     * Copies its vectors at construction, so later changes to the caller's vectors do not move the
     * stored anchor.
     */
    private static final class AnchorState {
        /**
         * Ticks until the target reaches the anchor point; the next projection searches from this
         * value minus one.
         */
        private final double remainingTicks;
        private final Vector3d point;
        private final Vector3d launchDirection;
        private final int stableTicks;

        private AnchorState(
            final double remainingTicks,
            final Vector3d point,
            final Vector3d launchDirection,
            final int stableTicks) {
            this.remainingTicks = remainingTicks;
            this.point = new Vector3d(point);
            this.launchDirection = new Vector3d(launchDirection);
            this.stableTicks = stableTicks;
        }
    }
}
