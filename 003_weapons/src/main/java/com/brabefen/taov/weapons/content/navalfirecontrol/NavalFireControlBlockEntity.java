/*
 * Runs one naval fire control on a physics body. Settings live in state fields that persist and
 * sync to the UI, and commands edit them; the linked player's key input, sent each tick, steps the
 * range and queues marks. Each server tick registers or refreshes the plant port and publishes the
 * queued marks for that tick. If the player is online and active in the link registry, the tick
 * also recomputes the aim and aimed point and sends the status to the player's HUD. Plant outputs
 * are read from volatile fields, and plant inputs are kept per display key for the HUD.
 */
package com.brabefen.taov.weapons.content.navalfirecontrol;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.telemetry.TelemetryEntryConfig;
import com.brabefen.taov.weapons.content.telemetry.TelemetryValueSnapshot;
import com.brabefen.taov.weapons.infrastructure.network.TaovWeaponPackets;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Naval fire control. One player, linked with the hat, steps a range with the range keys and
 * presses marks; the control aims along that player's view and publishes range, aim, the aimed
 * point and the marks as plant outputs. Plant inputs named by the telemetry entries are shown on
 * the player's HUD.
 */
public class NavalFireControlBlockEntity extends OnPhysicsBodyBlockEntity implements PlantEndpointProvider {
    public static final String ACTIVE_PORT = "active";
    public static final String RANGE_PORT = "range";
    public static final String AIM_DIRECTION_PORT = "aim_direction";
    /**
     * The point the range marker sits on: the player's position moved range blocks along the
     * horizontal view direction.
     */
    public static final String TARGET_POSITION_PORT = "target_position";
    /**
     * Mark outputs are "mark_1" to "mark_6", true for the one server tick after the mark key press.
     */
    public static final String MARK_PORT_PREFIX = "mark_";
    private static final int MARK_COUNT = 6;

    /**
     * The defaults of these keys equal the initial values of the matching fields below.
     */
    public static final StateKey<Double> RANGE = StateKey.doubleKey(TaovWeapons.id("naval_fire_control/range"), 500.0);
    /**
     * TAP_STEP is added on the first tick a range key is down, HOLD_STEP on every further tick it
     * stays down.
     */
    public static final StateKey<Double> TAP_STEP = StateKey.doubleKey(TaovWeapons.id("naval_fire_control/tap_step"), 25.0);
    public static final StateKey<Double> HOLD_STEP = StateKey.doubleKey(TaovWeapons.id("naval_fire_control/hold_step"), 10.0);
    /**
     * MIN_RANGE and MAX_RANGE bound RANGE; defineBodyState shows how each clamps it.
     */
    public static final StateKey<Double> MIN_RANGE = StateKey.doubleKey(TaovWeapons.id("naval_fire_control/min_range"), 100.0);
    public static final StateKey<Double> MAX_RANGE = StateKey.doubleKey(TaovWeapons.id("naval_fire_control/max_range"), 4000.0);
    public static final StateKey<String> LINKED_PLAYER_NAME = StateKey.string(TaovWeapons.id("naval_fire_control/linked_player_name"), "");
    /**
     * Stored as text and empty when no player is linked; it persists but has no UI sync, so the UI
     * sees only the name.
     */
    private static final StateKey<String> LINKED_PLAYER_ID = StateKey.string(TaovWeapons.id("naval_fire_control/linked_player_id"), "");
    /**
     * Each entry names one plant input port to show on the HUD, and the list becomes the input
     * side of plantSchema.
     */
    public static final StateKey<List<TelemetryEntryConfig>> DISPLAY_ENTRIES = StateKey.codec(
            TaovWeapons.id("naval_fire_control/display_entries"), TelemetryEntryConfig.CODEC.listOf(), List.of());

    /**
     * Each set command is tied to its state key and registered in defineBodyCommands.
     */
    public static final CommandKey<Double> SET_RANGE = CommandKey.fromState(TaovWeapons.id("naval_fire_control/set_range"), RANGE);
    public static final CommandKey<Double> SET_TAP_STEP = CommandKey.fromState(TaovWeapons.id("naval_fire_control/set_tap_step"), TAP_STEP);
    public static final CommandKey<Double> SET_HOLD_STEP = CommandKey.fromState(TaovWeapons.id("naval_fire_control/set_hold_step"), HOLD_STEP);
    public static final CommandKey<Double> SET_MIN_RANGE = CommandKey.fromState(TaovWeapons.id("naval_fire_control/set_min_range"), MIN_RANGE);
    public static final CommandKey<Double> SET_MAX_RANGE = CommandKey.fromState(TaovWeapons.id("naval_fire_control/set_max_range"), MAX_RANGE);
    /**
     * ADD carries a whole entry and REMOVE only its key; both rebuild the list with the
     * TelemetryEntryConfig helpers.
     */
    public static final CommandKey<TelemetryEntryConfig> ADD_DISPLAY_ENTRY = CommandKey.of(
            TaovWeapons.id("naval_fire_control/add_display_entry"), ByteBufCodecs.fromCodec(TelemetryEntryConfig.CODEC));
    public static final CommandKey<String> REMOVE_DISPLAY_ENTRY = CommandKey.of(
            TaovWeapons.id("naval_fire_control/remove_display_entry"), ByteBufCodecs.fromCodec(Codec.STRING));

    /**
     * Each new block entity object gets a fresh id, which is not part of its state; the same id
     * registers and unregisters the port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Latest plant input per display entry key; written from the game or physics thread.
     */
    private final Map<String, SignalValue> inputs = new ConcurrentHashMap<>();
    /**
     * Mark bits pressed since the last server tick; client input ORs into it and serverTick swaps
     * it back to zero.
     */
    private final AtomicInteger pendingMarks = new AtomicInteger();
    /**
     * Decides between registering and refreshing the port, and guards unregistering.
     */
    private boolean plantRegistered;
    private double range = 500.0;
    private double tapStep = 25.0;
    private double holdStep = 10.0;
    private double minRange = 100.0;
    private double maxRange = 4000.0;
    private String linkedPlayerName = "";
    private @Nullable UUID linkedPlayerId;
    private List<TelemetryEntryConfig> displayEntries = List.of();
    /**
     * Previous input direction (1 up, -1 down, 0 none), used to tell a first press from a held
     * key.
     */
    private int lastRangeDirection;
    /**
     * Written by the server tick and read by readPlantOutput, which may run off the game thread,
     * hence volatile.
     */
    private volatile int activeMarks;
    private volatile boolean active;
    /**
     * This class assigns new vectors rather than changing them. Until a player is active, the aim
     * points along +Z and the target is the origin.
     */
    private volatile Vector3d aimDirection = new Vector3d(0.0, 0.0, 1.0);
    private volatile Vector3d targetPosition = new Vector3d();

    public NavalFireControlBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public NavalFireControlBlockEntity(BlockPos pos, BlockState state) {
        // Uses the registered type, for callers that have only a position and state.
        this(TaovWeaponBlockEntities.NAVAL_FIRE_CONTROL.get(), pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    @Override
    protected String defaultDeviceName() {
        return "Naval Fire Control";
    }

    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder builder) {
        // Max and min come before the range so a loaded range is clamped by the loaded limits.
        // The range always stays inside [min, max]; min and max may not cross.
        builder.field(MAX_RANGE).persistent().editable().sync(SyncTarget.UI)
                .validate(value -> finiteNonNegative(value) && value >= minRange)
                .bind(() -> maxRange, value -> {
                    maxRange = value;
                    // E.g. range 3000 with a new max of 2000 leaves range 2000.
                    range = Math.min(range, value);
                });
        builder.field(MIN_RANGE).persistent().editable().sync(SyncTarget.UI)
                .validate(value -> finiteNonNegative(value) && value <= maxRange)
                .bind(() -> minRange, value -> {
                    minRange = value;
                    // E.g. range 150 with a new min of 200 raises range to 200.
                    range = Math.max(range, value);
                });
        builder.field(RANGE).persistent().editable().sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(() -> range, value -> range = TaovMath.clamp(value, minRange, maxRange));
        builder.field(TAP_STEP).persistent().editable().sync(SyncTarget.UI)
                .validate(NavalFireControlBlockEntity::finiteNonNegative)
                .bind(() -> tapStep, value -> tapStep = value);
        builder.field(HOLD_STEP).persistent().editable().sync(SyncTarget.UI)
                .validate(NavalFireControlBlockEntity::finiteNonNegative)
                .bind(() -> holdStep, value -> holdStep = value);
        builder.field(LINKED_PLAYER_NAME).persistent().sync(SyncTarget.UI)
                .bind(() -> linkedPlayerName, value -> linkedPlayerName = value == null ? "" : value);
        builder.field(LINKED_PLAYER_ID).persistent()
                .bind(() -> linkedPlayerId == null ? "" : linkedPlayerId.toString(),
                        value -> linkedPlayerId = value == null || value.isBlank() ? null : UUID.fromString(value));
        builder.field(DISPLAY_ENTRIES).persistent().sync(SyncTarget.UI)
                .bind(() -> displayEntries, value -> displayEntries = List.copyOf(value));
    }

    @Override
    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_RANGE, RANGE);
        commands.registerSetField(SET_TAP_STEP, TAP_STEP);
        commands.registerSetField(SET_HOLD_STEP, HOLD_STEP);
        commands.registerSetField(SET_MIN_RANGE, MIN_RANGE);
        commands.registerSetField(SET_MAX_RANGE, MAX_RANGE);
        // The new list goes through state().set, so it persists and syncs like any other field.
        commands.register(ADD_DISPLAY_ENTRY, (context, entry) ->
                state().set(DISPLAY_ENTRIES, TelemetryEntryConfig.with(displayEntries, entry)));
        commands.register(REMOVE_DISPLAY_ENTRY, (context, key) -> {
            state().set(DISPLAY_ENTRIES, TelemetryEntryConfig.without(displayEntries, key));
            // The stored value for a removed key is dropped too, so it cannot reappear in
            // displayValues if the key is added again.
            inputs.remove(key);
        });
    }

    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        ensureNetworkInfrastructure();
        return NavalFireControlUiRenderer.render(this, player);
    }

    @Override
    protected void serverInitialize() {
        // Registers the plant port when the server side starts, before the first tick.
        refreshPlantRegistration();
    }

    @Override
    protected void serverTick() {
        // Runs every tick: it registers the port when none is registered and otherwise hands the
        // runtime a fresh port object.
        refreshPlantRegistration();
        // Marks pressed since the last tick are published for exactly this tick.
        activeMarks = pendingMarks.getAndSet(0);
        ServerPlayer player = activePlayer();
        // Whenever the player is offline, unlinked or no longer active, active is cleared and the
        // early return leaves aim and target at their last values.
        active = player != null;
        if (player == null) {
            return;
        }
        Vector3d aim = NavalFireControlViewResolver.aimForwardWorld(player);
        aimDirection = aim;
        double horizontal = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // Looking straight up or down has no heading, so the point stays at the player.
        double scale = horizontal < 1.0e-6 ? 0.0 : range / horizontal;
        targetPosition = new Vector3d(player.getX() + aim.x * scale, player.getY(), player.getZ() + aim.z * scale);
        // Sent every tick while active, with the range and the current display values.
        TaovWeaponPackets.sendNavalFireControlStatus(player, worldPosition, true, range, displayValues());
    }

    @Override
    public void onChunkUnloaded() {
        // Clearing plantRegistered here lets a later refresh register the port again.
        unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        // A removed control lets its player go; an online player's HUD is told to stop.
        if (linkedPlayerId != null && level != null && level.getServer() != null) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(linkedPlayerId);
            if (player != null) {
                NavalFireControlLinks.deactivate(player, this);
            } else {
                NavalFireControlLinks.clearActive(linkedPlayerId, this);
            }
        }
        // Runs after the link is released and before the base removal.
        unregisterPlant();
        super.remove();
    }

    public @NotNull List<TelemetryEntryConfig> displayEntries() {
        return displayEntries;
    }

    public @NotNull String linkedPlayerName() {
        return linkedPlayerName;
    }

    public @Nullable UUID linkedPlayerId() {
        return linkedPlayerId;
    }

    /**
     * With no link, equals(null) is false, so this needs no null check.
     */
    public boolean isLinkedTo(@NotNull UUID playerId) {
        return playerId.equals(linkedPlayerId);
    }

    /**
     * Called by NavalFireControlLinks once the registry points this control at the player.
     */
    public void applyRegistryLink(@NotNull ServerPlayer player) {
        // Both values go through state so they persist, and the name also syncs to the UI.
        state().set(LINKED_PLAYER_ID, player.getUUID().toString());
        state().set(LINKED_PLAYER_NAME, player.getScoreboardName());
        setChanged();
        player.displayClientMessage(TaovWeapons.UI_TEXT.text("naval_fire_control.link.linked"), true);
        // An active status is sent at once, so the HUD need not wait for the next tick.
        TaovWeaponPackets.sendNavalFireControlStatus(player, worldPosition, true, range, displayValues());
    }

    /**
     * Drops the link if it names this player. With notify, an online player's HUD is switched off
     * and told so.
     */
    public void applyRegistryUnlink(@NotNull UUID playerId, boolean notify) {
        // An unlink for any other player is ignored.
        if (!isLinkedTo(playerId)) {
            return;
        }
        state().set(LINKED_PLAYER_ID, "");
        state().set(LINKED_PLAYER_NAME, "");
        setChanged();
        ServerPlayer player = onlinePlayer(playerId);
        if (notify && player != null) {
            player.displayClientMessage(TaovWeapons.UI_TEXT.text("naval_fire_control.link.unlinked"), true);
            // The inactive status carries no display values, so the HUD has nothing to show.
            TaovWeaponPackets.sendNavalFireControlStatus(player, worldPosition, false, range, List.of());
        }
    }

    /**
     * Input of the linked player, sent every tick while the hat is worn. A range key adds TAP_STEP
     * on its first tick and HOLD_STEP on each further tick it stays down; both keys together do
     * nothing. Bit i of markMask is mark i + 1.
     */
    public void applyClientInput(boolean rangeUp, boolean rangeDown, int markMask) {
        // Up gives 1 and down -1; both keys or neither give 0.
        int direction = (rangeUp ? 1 : 0) - (rangeDown ? 1 : 0);
        if (direction != 0) {
            // E.g. tap 25, hold 10, range 500: the first tick up gives 525, and each further held
            // tick adds 10. Switching straight from up to down counts as a new tap, and the RANGE
            // binding clamps the result.
            state().set(RANGE, range + direction * (direction == lastRangeDirection ? holdStep : tapStep));
        }
        // Also updated on 0, so releasing a key and pressing it again counts as a new tap.
        lastRangeDirection = direction;
        // Only bits 0 to 5 are kept. Presses are ORed in, so every mark from several inputs within
        // one tick is published.
        pendingMarks.getAndUpdate(marks -> marks | (markMask & ((1 << MARK_COUNT) - 1)));
    }

    public @NotNull List<TelemetryValueSnapshot> displayValues() {
        // Pairs each display entry with its latest stored input.
        return TelemetryValueSnapshot.ofAll(displayEntries, inputs);
    }

    /**
     * Inputs are the display entries, by key; outputs are the link state, range, aim, aimed point
     * and marks.
     */
    public @NotNull ComponentSchema plantSchema() {
        // Kept mutable because the mark outputs are appended below.
        List<PortDef> outputs = new ArrayList<>(List.of(
                PortDef.output(ACTIVE_PORT, SignalType.BOOLEAN),
                PortDef.output(RANGE_PORT, SignalType.REAL),
                PortDef.output(AIM_DIRECTION_PORT, SignalType.VEC3),
                PortDef.output(TARGET_POSITION_PORT, SignalType.VEC3)
        ));
        // Adds mark_1 to mark_6 after the four fixed outputs.
        for (int i = 1; i <= MARK_COUNT; i++) {
            outputs.add(PortDef.output(MARK_PORT_PREFIX + i, SignalType.BOOLEAN));
        }
        // Input ports come from the current display entries, so the schema follows added and
        // removed entries.
        return ComponentSchema.of(displayEntries.stream().map(TelemetryEntryConfig::inputPort).toList(), outputs);
    }

    public void applyPlantInput(String port, SignalValue value) {
        // Values that TelemetryEntryConfig.accepts rejects are dropped without an error.
        if (TelemetryEntryConfig.accepts(displayEntries, port, value)) {
            inputs.put(port, value);
        }
    }

    public @Nullable SignalValue readPlantOutput(String port) {
        if (port == null) {
            return null;
        }
        // The pattern admits only mark_1 to mark_6, and the last digit picks the bit: mark_3 reads
        // bit 2 of activeMarks. A name such as mark_7 falls through to null.
        if (port.matches(MARK_PORT_PREFIX + "[1-6]")) {
            return new SignalValue.Bool((activeMarks & (1 << (port.charAt(port.length() - 1) - '1'))) != 0);
        }
        // Each volatile vector is read once into a local, so x, y and z come from the same vector.
        Vector3d aim = aimDirection;
        Vector3d target = targetPosition;
        return switch (port) {
            case ACTIVE_PORT -> new SignalValue.Bool(active);
            case RANGE_PORT -> new SignalValue.Real(range);
            case AIM_DIRECTION_PORT -> new SignalValue.Vec3(aim.x, aim.y, aim.z);
            case TARGET_POSITION_PORT -> new SignalValue.Vec3(target.x, target.y, target.z);
            // Unknown ports read as null.
            default -> null;
        };
    }

    /**
     * The linked player, when online and active in the link registry.
     */
    private @Nullable ServerPlayer activePlayer() {
        if (linkedPlayerId == null) {
            return null;
        }
        ServerPlayer player = onlinePlayer(linkedPlayerId);
        // Being online is not enough: the registry must also report this control as active for
        // that player.
        return player != null && NavalFireControlLinks.isActive(linkedPlayerId, this) ? player : null;
    }

    private @Nullable ServerPlayer onlinePlayer(@NotNull UUID playerId) {
        // Returns null before the entity has a level, or when the level has no server.
        return level == null || level.getServer() == null ? null : level.getServer().getPlayerList().getPlayer(playerId);
    }

    private static boolean finiteNonNegative(Double value) {
        // Null, NaN, infinite and negative values fail.
        return value != null && Double.isFinite(value) && value >= 0.0;
    }

    private void refreshPlantRegistration() {
        // Does nothing outside a server level, such as on the client.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // A new port object on every call, wrapping this entity and the same endpoint id.
        NavalFireControlPlantPort port = new NavalFireControlPlantPort(this, plantEndpointId);
        if (plantRegistered) {
            runtime.refreshPlantPort(port);
            return;
        }
        runtime.registerPlantPort(port);
        plantRegistered = true;
    }

    private void unregisterPlant() {
        // A second call does nothing, because plantRegistered is already false.
        if (level instanceof ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }
}
