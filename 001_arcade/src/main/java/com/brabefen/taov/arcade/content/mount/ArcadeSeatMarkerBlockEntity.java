/*
 * Keeps a marker block on a physics body that links that body's seats to mount points and to seat
 * view bindings, captures a snapshot of the connected body cluster and holds ballistics and body
 * resistance settings. Settings and link lists are declared as state fields with commands and UI
 * controls, and their setters sanitise input and call setChanged. At initialization and on each
 * server update it prunes links whose seat block is gone, then captures the snapshot with a delay
 * and retries, and publishes leases for the snapshot, resistance modifiers and mount points. It
 * also sends throttled seat view heartbeats to seated pilots. The sentSeatViewHeartbeats map is
 * in-memory state that these heartbeats share between updates.
 */
package com.brabefen.taov.arcade.content.mount;

import com.mojang.serialization.Codec;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehaviors;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.attachment.BodyResistanceModifierLease;
import com.brabefen.taov.arcade.infrastructure.mount.MountPointKind;
import com.brabefen.taov.arcade.infrastructure.mount.MountPointLease;
import com.brabefen.taov.arcade.infrastructure.network.ArcadePackets;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundSeatViewBindingHeartbeatPayload;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArcadeBodyClusterSnapshot;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArcadeBodyClusterSnapshotCapture;
import com.brabefen.taov.arcade.infrastructure.snapshot.BodyClusterSnapshotLease;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class ArcadeSeatMarkerBlockEntity extends OnPhysicsBodyBlockEntity {
    /**
     * Minimum gap between resends of an unchanged seat view binding to the same pilot and mount,
     * used with the per-entry lastSentTick in publishSeatViewBindings.
     */
    private static final long SEAT_VIEW_HEARTBEAT_INTERVAL_TICKS = 40L;
    /**
     * Lifetime in ticks passed to the client with each heartbeat, and also the age after which a
     * remembered heartbeat is dropped from sentSeatViewHeartbeats.
     */
    private static final long SEAT_VIEW_HEARTBEAT_TTL_TICKS = 100L;
    /**
     * Delay added to the current game time at initialization before the first snapshot capture is
     * tried.
     */
    private static final long BODY_SNAPSHOT_INITIALIZE_DELAY_TICKS = 3L;
    private static final Codec<Direction> DIRECTION_CODEC = StringRepresentable.fromEnum(Direction::values);
    private static final Codec<SeatBallisticsKind> BALLISTICS_KIND_CODEC =
            StringRepresentable.fromEnum(SeatBallisticsKind::values);

    /**
     * Persisted, server-only list of seat links; only its size reaches the UI, through
     * SEAT_LINK_COUNT.
     */
    public static final StateKey<List<SeatMarkerLink>> SEAT_LINKS =
            StateKey.of(TaovArcade.id("seat_marker/seat_links"), SeatMarkerLink.CODEC.listOf(), SeatMarkerLink.LIST_STREAM_CODEC, List.of());
    public static final StateKey<Integer> SEAT_LINK_COUNT =
            StateKey.integer(TaovArcade.id("seat_marker/seat_link_count"), 0);
    public static final CommandKey<List<SeatMarkerLink>> SET_SEAT_LINKS =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_seat_links"), SEAT_LINKS);
    /**
     * Persisted, server-only list of seat view links; only its size reaches the UI, through
     * SEAT_VIEW_LINK_COUNT.
     */
    public static final StateKey<List<SeatViewLink>> SEAT_VIEW_LINKS =
            StateKey.of(
                    TaovArcade.id("seat_marker/seat_view_links"),
                    SeatViewLink.CODEC.listOf(),
                    SeatViewLink.LIST_STREAM_CODEC,
                    List.of()
            );
    public static final StateKey<Integer> SEAT_VIEW_LINK_COUNT =
            StateKey.integer(TaovArcade.id("seat_marker/seat_view_link_count"), 0);
    public static final CommandKey<List<SeatViewLink>> SET_SEAT_VIEW_LINKS =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_seat_view_links"), SEAT_VIEW_LINKS);
    public static final StateKey<Integer> BODY_SNAPSHOT_BODY_COUNT =
            StateKey.integer(TaovArcade.id("seat_marker/body_snapshot_body_count"), 0);
    public static final StateKey<Integer> BODY_SNAPSHOT_BLOCK_COUNT =
            StateKey.integer(TaovArcade.id("seat_marker/body_snapshot_block_count"), 0);
    /**
     * Short status text for the snapshot page; the values written here are "pending",
     * "reset_pending", "pending:no_body", "pending:empty", "captured" and "loaded".
     */
    public static final StateKey<String> BODY_SNAPSHOT_STATUS =
            StateKey.string(TaovArcade.id("seat_marker/body_snapshot_status"), "pending");
    /**
     * The snapshot is saved and loaded through this compound tag field, so a captured cluster
     * survives a reload without being captured again.
     */
    public static final StateKey<CompoundTag> BODY_SNAPSHOT_TAG =
            StateKey.of(TaovArcade.id("seat_marker/body_snapshot_tag"), SynaxisCodecs.COMPOUND_TAG_CODEC, SynaxisCodecs.COMPOUND_TAG, new CompoundTag());
    /**
     * Carries no value; the handler clears the snapshot and tries to capture it again at once.
     */
    public static final CommandKey<Unit> RESET_BODY_SNAPSHOT =
            CommandKey.of(TaovArcade.id("seat_marker/reset_body_snapshot"), SynaxisCodecs.UNIT);
    public static final StateKey<Double> BODY_EXPLOSION_RESISTANCE_MULTIPLIER =
            StateKey.doubleKey(TaovArcade.id("seat_marker/body_explosion_resistance_multiplier"), 1.0D);
    public static final CommandKey<Double> SET_BODY_EXPLOSION_RESISTANCE_MULTIPLIER =
            CommandKey.fromState(
                    TaovArcade.id("seat_marker/set_body_explosion_resistance_multiplier"),
                    BODY_EXPLOSION_RESISTANCE_MULTIPLIER
            );
    public static final StateKey<Double> BODY_PENETRATION_RESISTANCE_MULTIPLIER =
            StateKey.doubleKey(TaovArcade.id("seat_marker/body_penetration_resistance_multiplier"), 1.0D);
    public static final CommandKey<Double> SET_BODY_PENETRATION_RESISTANCE_MULTIPLIER =
            CommandKey.fromState(
                    TaovArcade.id("seat_marker/set_body_penetration_resistance_multiplier"),
                    BODY_PENETRATION_RESISTANCE_MULTIPLIER
            );

    public static final StateKey<Direction> VEHICLE_FORWARD_DIRECTION =
            StateKey.codec(TaovArcade.id("seat_marker/vehicle_forward_direction"), DIRECTION_CODEC, Direction.SOUTH);
    public static final CommandKey<Direction> SET_VEHICLE_FORWARD_DIRECTION =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_vehicle_forward_direction"), VEHICLE_FORWARD_DIRECTION);
    public static final StateKey<Boolean> RANGEFINDER_ALLOWED =
            StateKey.bool(TaovArcade.id("seat_marker/rangefinder_allowed"), false);
    public static final CommandKey<Boolean> SET_RANGEFINDER_ALLOWED =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_rangefinder_allowed"), RANGEFINDER_ALLOWED);
    public static final StateKey<Boolean> BODY_ONLY_RANGEFINDER_ALLOWED =
            StateKey.bool(TaovArcade.id("seat_marker/body_only_rangefinder_allowed"), false);
    public static final CommandKey<Boolean> SET_BODY_ONLY_RANGEFINDER_ALLOWED =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_body_only_rangefinder_allowed"), BODY_ONLY_RANGEFINDER_ALLOWED);
    public static final StateKey<SeatBallisticsKind> BALLISTICS_KIND =
            StateKey.codec(TaovArcade.id("seat_marker/ballistics_kind"), BALLISTICS_KIND_CODEC, SeatBallisticsKind.DAMPED_PARABOLA);
    public static final CommandKey<SeatBallisticsKind> SET_BALLISTICS_KIND =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_ballistics_kind"), BALLISTICS_KIND);
    public static final StateKey<Double> BALLISTICS_MUZZLE_VELOCITY =
            StateKey.doubleKey(TaovArcade.id("seat_marker/ballistics_muzzle_velocity"), SeatBallisticsSettings.DEFAULT_MUZZLE_VELOCITY);
    public static final CommandKey<Double> SET_BALLISTICS_MUZZLE_VELOCITY =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_ballistics_muzzle_velocity"), BALLISTICS_MUZZLE_VELOCITY);
    public static final StateKey<Double> BALLISTICS_DRAG =
            StateKey.doubleKey(TaovArcade.id("seat_marker/ballistics_drag"), SeatBallisticsSettings.DEFAULT_DRAG);
    public static final CommandKey<Double> SET_BALLISTICS_DRAG =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_ballistics_drag"), BALLISTICS_DRAG);
    public static final StateKey<Double> BALLISTICS_GRAVITY =
            StateKey.doubleKey(TaovArcade.id("seat_marker/ballistics_gravity"), SeatBallisticsSettings.DEFAULT_GRAVITY);
    public static final CommandKey<Double> SET_BALLISTICS_GRAVITY =
            CommandKey.fromState(TaovArcade.id("seat_marker/set_ballistics_gravity"), BALLISTICS_GRAVITY);

    /**
     * Always an immutable list: every write goes through setSeatLinks, which ends in List.copyOf.
     */
    private List<SeatMarkerLink> seatLinks = List.of();
    private List<SeatViewLink> seatViewLinks = List.of();
    private Direction vehicleForwardDirection = Direction.SOUTH;
    private boolean rangefinderAllowed = false;
    private boolean bodyOnlyRangefinderAllowed = false;
    private SeatBallisticsKind ballisticsKind = SeatBallisticsKind.DAMPED_PARABOLA;
    private double ballisticsMuzzleVelocity = SeatBallisticsSettings.DEFAULT_MUZZLE_VELOCITY;
    private double ballisticsDrag = SeatBallisticsSettings.DEFAULT_DRAG;
    private double ballisticsGravity = SeatBallisticsSettings.DEFAULT_GRAVITY;
    /**
     * Null until a capture succeeds or a saved tag is read; while null, ensureBodyClusterSnapshot
     * keeps trying.
     */
    private ArcadeBodyClusterSnapshot bodyClusterSnapshot;
    private String bodySnapshotStatus = "pending";
    /**
     * Game tick before which ensureBodyClusterSnapshot does nothing; set to 0 to allow an
     * immediate attempt.
     */
    private long nextBodySnapshotAttemptTick;
    private double bodyExplosionResistanceMultiplier = 1.0D;
    private double bodyPenetrationResistanceMultiplier = 1.0D;
    /**
     * Remembers, per pilot and mount id, the revision and tick of the last heartbeat sent, so
     * unchanged bindings are not sent every update; it is not saved.
     */
    private final Map<HeartbeatKey, SentHeartbeat> sentSeatViewHeartbeats = new HashMap<>();

    public ArcadeSeatMarkerBlockEntity(BlockPos pos, BlockState blockState) {
        this(ArcadeBlockEntities.SEAT_MARKER.get(), pos, blockState);
    }

    public ArcadeSeatMarkerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    /**
     * Leaves the captured snapshot out of the item written for this block, so a picked-up marker
     * does not carry a snapshot of the body it was on.
     */
    @Override
    public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
        super.saveToItem(stack, registries);
        ArcadeBodyClusterSnapshot.stripFromItemStack(stack);
    }

    /**
     * Count and status fields are read-only views derived from the lists and the snapshot, so they
     * never need their own setters. Editable fields validate with the same predicates their
     * setters use, and the setters still fall back to defaults for values that get through.
     */
    protected void defineBodyState(StateSchema.Builder builder) {
        builder.field(SEAT_LINKS)
                .persistent()
                .serverOnly()
                .notSynced()
                .validate(Objects::nonNull)
                .bind(this::seatLinks, this::setSeatLinks);
        // Reports seatLinks.size(); setSeatLinks queues this key each time the list changes.
        builder.field(SEAT_LINK_COUNT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(() -> seatLinks.size());
        builder.field(SEAT_VIEW_LINKS)
                .persistent()
                .serverOnly()
                .notSynced()
                .validate(Objects::nonNull)
                .bind(this::seatViewLinks, this::setSeatViewLinks);
        builder.field(SEAT_VIEW_LINK_COUNT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(() -> seatViewLinks.size());
        // Body and block counts read 0 while no snapshot exists.
        builder.field(BODY_SNAPSHOT_BODY_COUNT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::bodySnapshotBodyCount);
        builder.field(BODY_SNAPSHOT_BLOCK_COUNT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::bodySnapshotBlockCount);
        builder.field(BODY_SNAPSHOT_STATUS)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(() -> bodySnapshotStatus);
        // Reading gives the snapshot's tag, or an empty tag when there is none; writing parses the
        // tag and replaces the snapshot.
        builder.field(BODY_SNAPSHOT_TAG)
                .persistent()
                .serverOnly()
                .notSynced()
                .validate(Objects::nonNull)
                .bind(this::bodySnapshotTag, this::setBodySnapshotTag);
        builder.field(BODY_EXPLOSION_RESISTANCE_MULTIPLIER)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(BodyResistanceModifierLease::isValidMultiplier)
                .bind(() -> bodyExplosionResistanceMultiplier, this::setBodyExplosionResistanceMultiplier);
        builder.field(BODY_PENETRATION_RESISTANCE_MULTIPLIER)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(BodyResistanceModifierLease::isValidMultiplier)
                .bind(() -> bodyPenetrationResistanceMultiplier, this::setBodyPenetrationResistanceMultiplier);
        builder.field(VEHICLE_FORWARD_DIRECTION)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::vehicleForwardDirection, this::setVehicleForwardDirection);
        builder.field(RANGEFINDER_ALLOWED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::rangefinderAllowed, this::setRangefinderAllowed);
        builder.field(BODY_ONLY_RANGEFINDER_ALLOWED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::bodyOnlyRangefinderAllowed, this::setBodyOnlyRangefinderAllowed);
        builder.field(BALLISTICS_KIND)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::ballisticsKind, this::setBallisticsKind);
        // Muzzle velocity must be finite and greater than 0, drag finite within 0 to 0.99
        // inclusive, and gravity finite and at least 0.
        builder.field(BALLISTICS_MUZZLE_VELOCITY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeSeatMarkerBlockEntity::isPositiveFinite)
                .bind(this::ballisticsMuzzleVelocity, this::setBallisticsMuzzleVelocity);
        builder.field(BALLISTICS_DRAG)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeSeatMarkerBlockEntity::isValidDrag)
                .bind(this::ballisticsDrag, this::setBallisticsDrag);
        builder.field(BALLISTICS_GRAVITY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeSeatMarkerBlockEntity::isNonNegativeFinite)
                .bind(this::ballisticsGravity, this::setBallisticsGravity);
    }

    /**
     * Each setter command writes its state field through the bound setter; only the snapshot reset
     * has its own handler.
     */
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_SEAT_LINKS, SEAT_LINKS);
        commands.registerSetField(SET_SEAT_VIEW_LINKS, SEAT_VIEW_LINKS);
        commands.register(RESET_BODY_SNAPSHOT, (context, unit) -> resetBodyClusterSnapshot());
        commands.registerSetField(SET_BODY_EXPLOSION_RESISTANCE_MULTIPLIER, BODY_EXPLOSION_RESISTANCE_MULTIPLIER);
        commands.registerSetField(SET_BODY_PENETRATION_RESISTANCE_MULTIPLIER, BODY_PENETRATION_RESISTANCE_MULTIPLIER);
        commands.registerSetField(SET_VEHICLE_FORWARD_DIRECTION, VEHICLE_FORWARD_DIRECTION);
        commands.registerSetField(SET_RANGEFINDER_ALLOWED, RANGEFINDER_ALLOWED);
        commands.registerSetField(SET_BODY_ONLY_RANGEFINDER_ALLOWED, BODY_ONLY_RANGEFINDER_ALLOWED);
        commands.registerSetField(SET_BALLISTICS_KIND, BALLISTICS_KIND);
        commands.registerSetField(SET_BALLISTICS_MUZZLE_VELOCITY, BALLISTICS_MUZZLE_VELOCITY);
        commands.registerSetField(SET_BALLISTICS_DRAG, BALLISTICS_DRAG);
        commands.registerSetField(SET_BALLISTICS_GRAVITY, BALLISTICS_GRAVITY);
    }

    /**
     * Builds three pages: mount view and link counts, snapshot status with a reset action, and
     * optics and body modifiers.
     */
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("mount", TaovArcade.UI_TEXT.text("seat_marker.page.mount"));
        ui.group("view", TaovArcade.UI_TEXT.text("seat_marker.group.view"));
        // Labels present each direction as a signed world axis, e.g. SOUTH is shown as "+Z" and
        // NORTH as "-Z".
        ui.option(VEHICLE_FORWARD_DIRECTION, Direction.class)
                .id("vehicle_forward_direction")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.vehicle_forward_direction"))
                .optionLabel(Direction.EAST, "+X")
                .optionLabel(Direction.WEST, "-X")
                .optionLabel(Direction.UP, "+Y")
                .optionLabel(Direction.DOWN, "-Y")
                .optionLabel(Direction.SOUTH, "+Z")
                .optionLabel(Direction.NORTH, "-Z")
                .command(SET_VEHICLE_FORWARD_DIRECTION);
        ui.group("links", TaovArcade.UI_TEXT.text("seat_marker.group.links"));
        ui.readonly(SEAT_LINK_COUNT)
                .id("seat_link_count")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.seat_link_count"));
        ui.readonly(SEAT_VIEW_LINK_COUNT)
                .id("seat_view_link_count")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.seat_view_link_count"));

        ui.page("snapshot", TaovArcade.UI_TEXT.text("seat_marker.page.snapshot"));
        ui.group("snapshot", TaovArcade.UI_TEXT.text("seat_marker.group.snapshot"));
        ui.readonly(BODY_SNAPSHOT_STATUS)
                .id("body_snapshot_status")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.body_snapshot_status"));
        ui.readonly(BODY_SNAPSHOT_BODY_COUNT)
                .id("body_snapshot_body_count")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.body_snapshot_body_count"));
        ui.readonly(BODY_SNAPSHOT_BLOCK_COUNT)
                .id("body_snapshot_block_count")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.body_snapshot_block_count"));
        ui.action("reset_body_snapshot")
                .label(TaovArcade.UI_TEXT.text("seat_marker.action.reset_body_snapshot"))
                .command(RESET_BODY_SNAPSHOT);

        ui.group("optics", TaovArcade.UI_TEXT.text("seat_marker.group.optics"));
        ui.toggle(RANGEFINDER_ALLOWED)
                .id("rangefinder_allowed")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.rangefinder_allowed"))
                .command(SET_RANGEFINDER_ALLOWED);
        ui.toggle(BODY_ONLY_RANGEFINDER_ALLOWED)
                .id("body_only_rangefinder_allowed")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.body_only_rangefinder_allowed"))
                .command(SET_BODY_ONLY_RANGEFINDER_ALLOWED);
        ui.option(BALLISTICS_KIND, SeatBallisticsKind.class)
                .id("ballistics_kind")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.ballistics_kind"))
                .optionLabel(SeatBallisticsKind.DAMPED_PARABOLA, TaovArcade.UI_TEXT.text("seat_marker.ballistics.damped_parabola"))
                .command(SET_BALLISTICS_KIND);
        ui.group("damped_parabola", TaovArcade.UI_TEXT.text("seat_marker.group.damped_parabola"));
        // The UI range starts at 0.001, while the setter accepts any positive finite value, e.g.
        // 0.0005 set by command is kept.
        ui.number(BALLISTICS_MUZZLE_VELOCITY)
                .id("ballistics_muzzle_velocity")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.ballistics_muzzle_velocity"))
                .format("%.3f")
                .range(0.001D, 10000.0D)
                .command(SET_BALLISTICS_MUZZLE_VELOCITY);
        ui.number(BALLISTICS_DRAG)
                .id("ballistics_drag")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.ballistics_drag"))
                .format("%.5f")
                .range(0.0D, 0.99D)
                .command(SET_BALLISTICS_DRAG);
        ui.number(BALLISTICS_GRAVITY)
                .id("ballistics_gravity")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.ballistics_gravity"))
                .format("%.5f")
                .range(0.0D, 10.0D)
                .command(SET_BALLISTICS_GRAVITY);
        // The three damped parabola number fields are shown only while the selected kind is
        // DAMPED_PARABOLA.
        ui.behavior(LdLibUiBehaviors.showWhen(
                BALLISTICS_KIND,
                kind -> kind == SeatBallisticsKind.DAMPED_PARABOLA,
                "ballistics_muzzle_velocity",
                "ballistics_drag",
                "ballistics_gravity"
        ));

        ui.page("modifiers", TaovArcade.UI_TEXT.text("seat_marker.page.modifiers"));
        ui.group("body_modifiers", TaovArcade.UI_TEXT.text("seat_marker.group.body_modifiers"));
        ui.number(BODY_EXPLOSION_RESISTANCE_MULTIPLIER)
                .id("body_explosion_resistance_multiplier")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.body_explosion_resistance_multiplier"))
                .format("%.3f")
                .range(0.0D, 10000.0D)
                .command(SET_BODY_EXPLOSION_RESISTANCE_MULTIPLIER);
        ui.number(BODY_PENETRATION_RESISTANCE_MULTIPLIER)
                .id("body_penetration_resistance_multiplier")
                .label(TaovArcade.UI_TEXT.text("seat_marker.field.body_penetration_resistance_multiplier"))
                .format("%.3f")
                .range(0.0D, 10000.0D)
                .command(SET_BODY_PENETRATION_RESISTANCE_MULTIPLIER);
    }

    /**
     * Snapshot capture runs before the snapshot lease is published, so a capture made in this
     * update is published in the same update.
     */
    protected void serverTick() {
        ensureBodyClusterSnapshot();
        publishBodyClusterSnapshotLease();
        publishBodyResistanceModifiers();
        publishMountPoints();
        publishSeatViewBindings();
    }

    /**
     * Pruning runs first so that publishing uses only links whose seat block still exists. The
     * deferral runs before ensureBodyClusterSnapshot, so with no loaded snapshot the capture here
     * returns early and waits three ticks. Example: at game time 500 the first attempt is at 503.
     */
    @Override
    protected void serverInitialize() {
        super.serverInitialize();
        pruneInvalidSeatBindings();
        deferBodySnapshotCaptureAfterInitialize();
        ensureBodyClusterSnapshot();
        publishBodyClusterSnapshotLease();
        publishBodyResistanceModifiers();
        publishMountPoints();
        publishSeatViewBindings();
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<SeatMarkerLink> seatLinks() {
        return List.copyOf(seatLinks);
    }

    public List<SeatViewLink> seatViewLinks() {
        return List.copyOf(seatViewLinks);
    }

    public Direction vehicleForwardDirection() {
        return vehicleForwardDirection;
    }

    /**
     * Builds a new settings value from the six current fields on each call; the heartbeat sends
     * this value.
     */
    public SeatBallisticsSettings ballisticsSettings() {
        return new SeatBallisticsSettings(
                rangefinderAllowed,
                bodyOnlyRangefinderAllowed,
                ballisticsKind,
                ballisticsMuzzleVelocity,
                ballisticsDrag,
                ballisticsGravity
        );
    }

    public double bodyExplosionResistanceMultiplier() {
        return bodyExplosionResistanceMultiplier;
    }

    /**
     * A change is published at once rather than waiting for the next server update;
     * sanitizeMultiplier decides what a null or out-of-range value becomes.
     */
    public void setBodyExplosionResistanceMultiplier(Double multiplier) {
        bodyExplosionResistanceMultiplier = BodyResistanceModifierLease.sanitizeMultiplier(multiplier);
        setChanged();
        publishBodyResistanceModifiers();
    }

    public double bodyPenetrationResistanceMultiplier() {
        return bodyPenetrationResistanceMultiplier;
    }

    public void setBodyPenetrationResistanceMultiplier(Double multiplier) {
        bodyPenetrationResistanceMultiplier = BodyResistanceModifierLease.sanitizeMultiplier(multiplier);
        setChanged();
        publishBodyResistanceModifiers();
    }

    /**
     * A null direction falls back to SOUTH, the field's default.
     */
    public void setVehicleForwardDirection(Direction direction) {
        vehicleForwardDirection = direction == null ? Direction.SOUTH : direction;
        setChanged();
    }

    public boolean rangefinderAllowed() {
        return rangefinderAllowed;
    }

    /**
     * A null Boolean counts as false.
     */
    public void setRangefinderAllowed(Boolean allowed) {
        rangefinderAllowed = allowed != null && allowed;
        setChanged();
    }

    public boolean bodyOnlyRangefinderAllowed() {
        return bodyOnlyRangefinderAllowed;
    }

    public void setBodyOnlyRangefinderAllowed(Boolean allowed) {
        bodyOnlyRangefinderAllowed = allowed != null && allowed;
        setChanged();
    }

    public SeatBallisticsKind ballisticsKind() {
        return ballisticsKind;
    }

    public void setBallisticsKind(SeatBallisticsKind kind) {
        ballisticsKind = kind == null ? SeatBallisticsKind.DAMPED_PARABOLA : kind;
        setChanged();
    }

    public double ballisticsMuzzleVelocity() {
        return ballisticsMuzzleVelocity;
    }

    /**
     * Non-finite, zero, negative or null values reset to the default velocity rather than keeping
     * the previous value.
     */
    public void setBallisticsMuzzleVelocity(Double value) {
        ballisticsMuzzleVelocity = isPositiveFinite(value) ? value : SeatBallisticsSettings.DEFAULT_MUZZLE_VELOCITY;
        setChanged();
    }

    public double ballisticsDrag() {
        return ballisticsDrag;
    }

    /**
     * The bound is inclusive: 0.99 is kept, while 1.0 or any negative value resets to the default
     * drag.
     */
    public void setBallisticsDrag(Double value) {
        ballisticsDrag = isValidDrag(value) ? value : SeatBallisticsSettings.DEFAULT_DRAG;
        setChanged();
    }

    public double ballisticsGravity() {
        return ballisticsGravity;
    }

    public void setBallisticsGravity(Double value) {
        ballisticsGravity = isNonNegativeFinite(value) ? value : SeatBallisticsSettings.DEFAULT_GRAVITY;
        setChanged();
    }

    /**
     * Drops null entries and removes duplicates by equals while keeping first-seen order. Example:
     * [a, null, b, a] becomes [a, b]. Mount points are republished right away so the new list
     * takes effect without waiting.
     */
    public void setSeatLinks(Collection<SeatMarkerLink> links) {
        LinkedHashSet<SeatMarkerLink> sanitized = new LinkedHashSet<>();
        if (links != null) {
            links.stream().filter(Objects::nonNull).forEach(sanitized::add);
        }
        seatLinks = List.copyOf(sanitized);
        setChanged();
        // Queues the count field so the UI gets the new size.
        queueDirty(SEAT_LINK_COUNT);
        publishMountPoints();
    }

    /**
     * Same sanitising as setSeatLinks; bindings are not republished here and go out on the next
     * publishSeatViewBindings.
     */
    public void setSeatViewLinks(Collection<SeatViewLink> links) {
        LinkedHashSet<SeatViewLink> sanitized = new LinkedHashSet<>();
        if (links != null) {
            links.stream().filter(Objects::nonNull).forEach(sanitized::add);
        }
        seatViewLinks = List.copyOf(sanitized);
        setChanged();
        queueDirty(SEAT_VIEW_LINK_COUNT);
    }

    public void addSeatLink(BlockPos targetPos, String mountId, String group, int priority) {
        addSeatLink(targetPos, mountId, group, priority, Set.of());
    }

    /**
     * Links are keyed by target position. If a link already targets that position, the first one
     * is kept with only withTags(tags) applied, so mountId, group and priority passed here are not
     * used for it, and any later links at the same position are dropped. Otherwise a new link is
     * appended.
     */
    public void addSeatLink(BlockPos targetPos, String mountId, String group, int priority, Set<ArcadeTag> tags) {
        Objects.requireNonNull(targetPos, "targetPos");
        // immutable() keeps a mutable position passed by the caller from changing the stored link
        // afterwards.
        BlockPos safeTargetPos = targetPos.immutable();
        List<SeatMarkerLink> updated = new java.util.ArrayList<>(seatLinks.size() + 1);
        boolean replaced = false;
        for (SeatMarkerLink link : seatLinks) {
            if (link.targetPos().equals(safeTargetPos)) {
                if (!replaced) {
                    updated.add(link.withTags(tags));
                    replaced = true;
                }
                continue;
            }
            updated.add(link);
        }
        if (!replaced) {
            updated.add(SeatMarkerLink.of(safeTargetPos, mountId, group, priority, tags));
        }
        setSeatLinks(updated);
        // Mark the state field dirty as well, since setSeatLinks only queues the count field.
        markStateDirty(SEAT_LINKS);
    }

    public void clearSeatLinks() {
        setSeatLinks(List.of());
        markStateDirty(SEAT_LINKS);
    }

    /**
     * Returns the first link whose target equals the given position; a null position gives an
     * empty result.
     */
    public Optional<SeatMarkerLink> seatLinkAt(BlockPos targetPos) {
        if (targetPos == null) {
            return Optional.empty();
        }
        BlockPos safeTargetPos = targetPos.immutable();
        return seatLinks.stream()
                .filter(link -> link.targetPos().equals(safeTargetPos))
                .findFirst();
    }

    /**
     * Links are keyed by seat position together with mount id. The incoming link gets a new
     * revision before it is stored, so a pilot already holding this binding receives a resend.
     */
    public void addSeatViewLink(SeatViewLink link) {
        Objects.requireNonNull(link, "link");
        SeatViewLink safeLink = link.withRevision(nextSeatViewRevision(link));
        List<SeatViewLink> updated = new java.util.ArrayList<>(seatViewLinks.size() + 1);
        boolean replaced = false;
        for (SeatViewLink existing : seatViewLinks) {
            if (existing.seatTargetPos().equals(safeLink.seatTargetPos())
                    && existing.mountId().equals(safeLink.mountId())) {
                if (!replaced) {
                    updated.add(safeLink);
                    replaced = true;
                }
                continue;
            }
            updated.add(existing);
        }
        if (!replaced) {
            updated.add(safeLink);
        }
        setSeatViewLinks(updated);
        markStateDirty(SEAT_VIEW_LINKS);
    }

    /**
     * Replaces the whole list with the usual sanitising of setSeatLinks.
     */
    public void replaceSeatLinksFromBlueprint(Collection<SeatMarkerLink> links) {
        setSeatLinks(links);
        markStateDirty(SEAT_LINKS);
    }

    public void replaceSeatViewLinksFromBlueprint(Collection<SeatViewLink> links) {
        setSeatViewLinks(links);
        markStateDirty(SEAT_VIEW_LINKS);
    }

    /**
     * Removes links whose seat position no longer holds a SeatBlock. Nothing happens before a
     * level is set or when both lists are empty. Each list is rewritten only when at least one
     * entry was dropped, detected by comparing sizes.
     */
    private void pruneInvalidSeatBindings() {
        if (level == null || seatLinks.isEmpty() && seatViewLinks.isEmpty()) {
            return;
        }

        boolean changed = false;
        List<SeatMarkerLink> validSeatLinks = seatLinks.stream()
                .filter(link -> isSeatBlock(link.targetPos()))
                .toList();
        if (validSeatLinks.size() != seatLinks.size()) {
            setSeatLinks(validSeatLinks);
            markStateDirty(SEAT_LINKS);
            changed = true;
        }

        List<SeatViewLink> validSeatViewLinks = seatViewLinks.stream()
                .filter(link -> isSeatBlock(link.seatTargetPos()))
                .toList();
        if (validSeatViewLinks.size() != seatViewLinks.size()) {
            setSeatViewLinks(validSeatViewLinks);
            markStateDirty(SEAT_VIEW_LINKS);
            changed = true;
        }

        if (changed) {
            setChanged();
        }
    }

    /**
     * An unloaded or missing position counts as not a seat, which leads pruneInvalidSeatBindings
     * to drop the link.
     */
    private boolean isSeatBlock(BlockPos pos) {
        return pos != null && level != null && level.getBlockState(pos).getBlock() instanceof SeatBlock;
    }

    public Optional<ArcadeBodyClusterSnapshot> bodyClusterSnapshot() {
        return Optional.ofNullable(bodyClusterSnapshot);
    }

    /**
     * Clears the stored snapshot and its saved tag, then lets ensureBodyClusterSnapshot try at
     * once, since nextBodySnapshotAttemptTick is 0. If capture fails, the status becomes a
     * "pending:" value and the normal 20-tick retry applies.
     */
    private void resetBodyClusterSnapshot() {
        bodyClusterSnapshot = null;
        nextBodySnapshotAttemptTick = 0L;
        setBodySnapshotStatus("reset_pending");
        markBodySnapshotSummaryDirty();
        markStateDirty(BODY_SNAPSHOT_TAG);
        setChanged();
        ensureBodyClusterSnapshot();
    }

    /**
     * Only pushes the attempt time later, never earlier, and does nothing when a snapshot was
     * already loaded or the level is not a ServerLevel.
     */
    private void deferBodySnapshotCaptureAfterInitialize() {
        if (bodyClusterSnapshot != null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long earliestTick = serverLevel.getGameTime() + BODY_SNAPSHOT_INITIALIZE_DELAY_TICKS;
        nextBodySnapshotAttemptTick = Math.max(nextBodySnapshotAttemptTick, earliestTick);
    }

    /**
     * Runs only without a snapshot and once the attempt tick is reached. Failing to find the
     * marker's body or getting an empty capture both schedule a retry 20 ticks later with a
     * matching status. Example: a failure at tick 503 retries at 523.
     */
    private void ensureBodyClusterSnapshot() {
        if (bodyClusterSnapshot != null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long tick = serverLevel.getGameTime();
        if (tick < nextBodySnapshotAttemptTick) {
            return;
        }
        Optional<BodyId> markerBody = resolveMarkerBody(serverLevel);
        if (markerBody.isEmpty()) {
            nextBodySnapshotAttemptTick = tick + 20L;
            setBodySnapshotStatus("pending:no_body");
            return;
        }
        Optional<ArcadeBodyClusterSnapshot> captured =
                ArcadeBodyClusterSnapshotCapture.capture(serverLevel, getBlockPos(), markerBody.get());
        if (captured.isEmpty()) {
            nextBodySnapshotAttemptTick = tick + 20L;
            setBodySnapshotStatus("pending:empty");
            return;
        }
        // A successful capture queues the summary fields, marks the tag field and calls setChanged
        // so the snapshot is saved.
        bodyClusterSnapshot = captured.get();
        setBodySnapshotStatus("captured");
        markBodySnapshotSummaryDirty();
        markStateDirty(BODY_SNAPSHOT_TAG);
        setChanged();
    }

    /**
     * Publishes the same snapshot lease for each captured body that has a UUID hint, resolved in
     * this level's dimension and skipping the ground body. The current tick is stamped on each
     * lease.
     */
    private void publishBodyClusterSnapshotLease() {
        if (bodyClusterSnapshot == null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long tick = serverLevel.getGameTime();
        for (ArcadeBodyClusterSnapshot.BodySnapshot body : bodyClusterSnapshot.bodies()) {
            body.bodyUuidHint()
                    .map(uuid -> new BodyId(serverLevel.dimension(), uuid))
                    .filter(bodyId -> !bodyId.isGround())
                    .ifPresent(bodyId -> ArcadeBodyRuntimeAttachmentService.publish(serverLevel, new BodyClusterSnapshotLease(
                            bodyId,
                            getBlockPos(),
                            bodyClusterSnapshot,
                            tick
                    )));
        }
    }

    /**
     * Skips all work when hasEffect reports that the two multipliers have no effect. Otherwise it
     * publishes one lease, stamped with the current tick, for each non-ground body connected to
     * the marker's body in the constraint topology and in this level's dimension.
     */
    private void publishBodyResistanceModifiers() {
        if (!(level instanceof ServerLevel serverLevel)
                || !BodyResistanceModifierLease.hasEffect(
                        bodyExplosionResistanceMultiplier,
                        bodyPenetrationResistanceMultiplier
                )) {
            return;
        }
        Optional<BodyId> markerBody = resolveMarkerBody(serverLevel);
        if (markerBody.isEmpty()) {
            return;
        }
        long tick = serverLevel.getGameTime();
        BodyConnectivityLookup.connectedCluster(markerBody.get(), SynaxisPhysics.constraintTopology()).stream()
                .filter(bodyId -> !bodyId.isGround())
                .filter(bodyId -> bodyId.dimension().equals(serverLevel.dimension()))
                .forEach(bodyId -> ArcadeBodyRuntimeAttachmentService.publish(
                        serverLevel,
                        new BodyResistanceModifierLease(
                                bodyId,
                                getBlockPos(),
                                bodyExplosionResistanceMultiplier,
                                bodyPenetrationResistanceMultiplier,
                                tick
                        )
                ));
    }

    /**
     * Prefers the body id known to the base class and falls back to the body found at this block's
     * position; the ground body is rejected in both cases.
     */
    private Optional<BodyId> resolveMarkerBody(ServerLevel serverLevel) {
        return physicsBodyId()
                .filter(bodyId -> !bodyId.isGround())
                .or(() -> SynaxisPhysics.bodyAt(serverLevel, getBlockPos()).filter(bodyId -> !bodyId.isGround()));
    }

    private int bodySnapshotBodyCount() {
        return bodyClusterSnapshot == null ? 0 : bodyClusterSnapshot.bodyCount();
    }

    private int bodySnapshotBlockCount() {
        return bodyClusterSnapshot == null ? 0 : bodyClusterSnapshot.blockCount();
    }

    /**
     * Blank or null becomes "pending". The status field is queued only when the text actually
     * changes, so repeated retries with the same status do not resend it.
     */
    private void setBodySnapshotStatus(String status) {
        String safeStatus = status == null || status.isBlank() ? "pending" : status;
        if (bodySnapshotStatus.equals(safeStatus)) {
            return;
        }
        bodySnapshotStatus = safeStatus;
        queueDirty(BODY_SNAPSHOT_STATUS);
    }

    private void markBodySnapshotSummaryDirty() {
        queueDirty(BODY_SNAPSHOT_STATUS);
        queueDirty(BODY_SNAPSHOT_BODY_COUNT);
        queueDirty(BODY_SNAPSHOT_BLOCK_COUNT);
    }

    private CompoundTag bodySnapshotTag() {
        return bodyClusterSnapshot == null ? new CompoundTag() : bodyClusterSnapshot.toTag();
    }

    /**
     * Called when the saved tag is read. An unparseable or empty tag leaves no snapshot and status
     * "pending", and resetting the attempt tick lets capture start on the next check. The status
     * is assigned directly, but markBodySnapshotSummaryDirty still queues it.
     */
    private void setBodySnapshotTag(CompoundTag tag) {
        bodyClusterSnapshot = ArcadeBodyClusterSnapshot.fromTag(tag).orElse(null);
        bodySnapshotStatus = bodyClusterSnapshot == null ? "pending" : "loaded";
        nextBodySnapshotAttemptTick = 0L;
        markBodySnapshotSummaryDirty();
    }

    /**
     * Publishes a CONTROL_CHAIR mount point lease for each seat link. A link is skipped when its
     * target is air or is not on a non-ground body. The lease is keyed to the target's body, not
     * the marker's, and nothing is published while the marker itself has no body.
     */
    private void publishMountPoints() {
        if (seatLinks.isEmpty() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Optional<BodyId> markerBody = resolveMarkerBody(serverLevel);
        if (markerBody.isEmpty()) {
            return;
        }
        for (SeatMarkerLink link : seatLinks) {
            BlockPos targetPos = link.targetPos();
            if (serverLevel.getBlockState(targetPos).isAir()) {
                continue;
            }
            Optional<BodyId> targetBody = SynaxisPhysics.bodyAt(serverLevel, targetPos);
            if (targetBody.isEmpty() || targetBody.get().isGround()) {
                continue;
            }
            ArcadeBodyRuntimeAttachmentService.publish(serverLevel, new MountPointLease(
                    targetBody.get(),
                    MountId.of(link.mountId()),
                    getBlockPos(),
                    targetPos,
                    MountPointKind.CONTROL_CHAIR,
                    link.tags(),
                    link.priority(),
                    serverLevel.getGameTime()
            ));
        }
    }

    /**
     * For each seat view link whose seat is not air and whose three endpoints resolve, it finds
     * the pilot seated there and sends a heartbeat if one is due. Links whose endpoints were found
     * by position get their body ids written back in one batch after the loop.
     */
    private void publishSeatViewBindings() {
        if (seatViewLinks.isEmpty() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long tick = serverLevel.getGameTime();
        // Entries older than the TTL are dropped first. Example: one sent at tick 1000 is removed
        // from tick 1101 on.
        sentSeatViewHeartbeats.values().removeIf(heartbeat -> heartbeat.lastSentTick() + SEAT_VIEW_HEARTBEAT_TTL_TICKS < tick);
        Optional<BodyId> maybeBaseBodyId = resolveMarkerBody(serverLevel);
        java.util.ArrayList<SeatViewLink> updatedLinks = null;
        for (int i = 0; i < seatViewLinks.size(); i++) {
            SeatViewLink link = seatViewLinks.get(i);
            if (serverLevel.getBlockState(link.seatTargetPos()).isAir()) {
                continue;
            }
            Optional<ResolvedSeatViewBinding> maybeResolved = resolveSeatViewBinding(serverLevel, link);
            if (maybeResolved.isEmpty()) {
                continue;
            }
            ResolvedSeatViewBinding resolved = maybeResolved.get();
            if (resolved.migrated()) {
                // The copy is made only on the first migrated link, so an update with no migration
                // leaves the stored list untouched.
                if (updatedLinks == null) {
                    updatedLinks = new java.util.ArrayList<>(seatViewLinks);
                }
                updatedLinks.set(i, resolved.link());
            }

            // Pilot lookup uses the resolved link's seat position through the control chair
            // session at that world position; an empty seat or an offline player sends nothing.
            Optional<UUID> maybePilot = ControlChairInputManager.sessionAt(WorldBlockPos.of(serverLevel, resolved.link().seatTargetPos()))
                    .map(ControlChairSession::playerId);
            if (maybePilot.isEmpty()) {
                continue;
            }
            ServerPlayer pilot = serverLevel.getServer().getPlayerList().getPlayer(maybePilot.get());
            if (pilot == null) {
                continue;
            }
            HeartbeatKey key = new HeartbeatKey(pilot.getUUID(), resolved.link().mountId());
            SentHeartbeat sent = sentSeatViewHeartbeats.get(key);
            // Resend only when the revision changed or the last heartbeat is due for renewal
            if (sent != null
                    && sent.revision() == resolved.link().revision()
                    && sent.lastSentTick() + SEAT_VIEW_HEARTBEAT_INTERVAL_TICKS > tick) {
                continue;
            }
            ArcadePackets.sendSeatViewBinding(
                    pilot,
                    ClientboundSeatViewBindingHeartbeatPayload.of(
                            resolved.seatBodyId(),
                            maybeBaseBodyId.orElse(resolved.seatBodyId()),
                            resolved.providerBodyId(),
                            resolved.originBodyId(),
                            resolved.link(),
                            vehicleForwardDirection,
                            ballisticsSettings(),
                            SEAT_VIEW_HEARTBEAT_TTL_TICKS
                    )
            );
            // Recorded only after sending, so a skipped pilot is tried again on the next update.
            sentSeatViewHeartbeats.put(key, new SentHeartbeat(resolved.link().revision(), tick));
        }
        if (updatedLinks != null) {
            setSeatViewLinks(updatedLinks);
            markStateDirty(SEAT_VIEW_LINKS);
        }
    }

    /**
     * All three endpoints must resolve or the binding is skipped for this update. If any endpoint
     * was found by position, a copy of the link carrying all three resolved body ids is returned
     * and flagged as migrated.
     */
    private Optional<ResolvedSeatViewBinding> resolveSeatViewBinding(ServerLevel serverLevel, SeatViewLink link) {
        Optional<ResolvedEndpoint> seat = resolveEndpoint(serverLevel, link.seatBodyId(), link.seatTargetPos());
        Optional<ResolvedEndpoint> provider = resolveEndpoint(serverLevel, link.providerBodyId(), link.providerTargetPos());
        Optional<ResolvedEndpoint> origin = resolveEndpoint(serverLevel, link.originBodyId(), link.originBasePos());
        if (seat.isEmpty() || provider.isEmpty() || origin.isEmpty()) {
            return Optional.empty();
        }
        boolean migrated = seat.get().migrated() || provider.get().migrated() || origin.get().migrated();
        SeatViewLink resolvedLink = migrated ? link.withEndpointBodyIds(
                seat.get().bodyId().id(),
                provider.get().bodyId().id(),
                origin.get().bodyId().id()
        ) : link;
        return Optional.of(new ResolvedSeatViewBinding(
                resolvedLink,
                seat.get().bodyId(),
                provider.get().bodyId(),
                origin.get().bodyId(),
                migrated
        ));
    }

    /**
     * A stored body id is used only while that body exists and is not empty, with no fallback to
     * the position if it is gone. A null Optional is handled the same as an empty one.
     */
    private Optional<ResolvedEndpoint> resolveEndpoint(ServerLevel serverLevel, Optional<UUID> bodyUuid, BlockPos fallbackPos) {
        if (bodyUuid != null && bodyUuid.isPresent()) {
            BodyId bodyId = new BodyId(serverLevel.dimension(), bodyUuid.get());
            if (bodyId.isGround()) {
                return Optional.empty();
            }
            return SynaxisPhysics.body(bodyId)
                    .filter(body -> !body.isEmpty())
                    .map(ignored -> new ResolvedEndpoint(bodyId, false));
        }
        // No stored body id: use the body found at the position and mark the endpoint as migrated
        return SynaxisPhysics.bodyAt(serverLevel, fallbackPos)
                .filter(bodyId -> !bodyId.isGround())
                .map(bodyId -> new ResolvedEndpoint(bodyId, true));
    }

    /**
     * The new revision is higher than any stored revision for the same seat and mount, at least
     * the current game tick, and never below the incoming link's own revision. Example: stored 5
     * at tick 1200 with incoming 0 gives 1200; stored 1300 at tick 1200 gives 1301.
     */
    private long nextSeatViewRevision(SeatViewLink link) {
        long existingRevision = seatViewLinks.stream()
                .filter(existing -> existing.seatTargetPos().equals(link.seatTargetPos())
                        && existing.mountId().equals(link.mountId()))
                .mapToLong(SeatViewLink::revision)
                .max()
                .orElse(0L);
        long tick = level instanceof ServerLevel serverLevel ? serverLevel.getGameTime() : 0L;
        return Math.max(Math.max(existingRevision + 1L, tick), link.revision());
    }

    /**
     * Nulls are replaced with fixed values so the key's equals and hashCode never see null.
     */
    private record HeartbeatKey(UUID playerId, String mountId) {
        private HeartbeatKey {
            playerId = playerId == null ? new UUID(0L, 0L) : playerId;
            mountId = mountId == null ? "" : mountId;
        }
    }

    /**
     * Revision and tick of the last heartbeat sent for one key.
     */
    private record SentHeartbeat(long revision, long lastSentTick) {
    }

    /**
     * A resolved link with the three body ids it resolved to; migrated says whether the link had
     * to be rewritten.
     */
    private record ResolvedSeatViewBinding(
            SeatViewLink link,
            BodyId seatBodyId,
            BodyId providerBodyId,
            BodyId originBodyId,
            boolean migrated
    ) {
    }

    /**
     * migrated is true when the body was found by position instead of from a stored id.
     */
    private record ResolvedEndpoint(BodyId bodyId, boolean migrated) {
    }

    /**
     * Shared by the state validators and the setters, so a value that fails here is either
     * rejected or replaced with the default.
     */
    private static boolean isPositiveFinite(Double value) {
        return value != null && Double.isFinite(value) && value > 0.0D;
    }

    private static boolean isNonNegativeFinite(Double value) {
        return value != null && Double.isFinite(value) && value >= 0.0D;
    }

    private static boolean isValidDrag(Double value) {
        return value != null && Double.isFinite(value) && value >= 0.0D && value <= 0.99D;
    }
}
