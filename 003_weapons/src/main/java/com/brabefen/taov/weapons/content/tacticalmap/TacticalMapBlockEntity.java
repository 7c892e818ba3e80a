/*
 * Player commands from the map UI change the state fields through state(), and the bound setters
 * keep the private fields in step. Each server tick refreshes the circuit plant port, settles the
 * target's height once its chunk can be read, drops expired pings and rebuilds the telemetry
 * snapshots from the latest inputs. The plant port calls applyPlantInput and readPlantOutput.
 * Inputs go into a concurrent map keyed by display entry, and outputs are read straight from the
 * target and button fields. Registration is tracked in plantRegistered and undone on chunk unload
 * or removal.
 */
package com.brabefen.taov.weapons.content.tacticalmap;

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
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.config.TaovWeaponConfigs;
import com.brabefen.taov.weapons.content.telemetry.TelemetryEntryConfig;
import com.brabefen.taov.weapons.content.telemetry.TelemetryValueSnapshot;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tactical map on a physics body. It holds a target column, six toggle buttons, the saved map view
 * and telemetry entries fed by plant inputs. Pressing a button that turns on drops a ping at the
 * target.
 */
public class TacticalMapBlockEntity extends OnPhysicsBodyBlockEntity implements PlantEndpointProvider {
    /**
     * Output port names; readPlantOutput matches these exact strings.
     */
    public static final String TARGET_VALID_PORT = "target_valid";
    public static final String TARGET_POSITION_PORT = "target_position";
    /**
     * Button outputs are "button_1" to "button_6", true while the button is on.
     */
    public static final String BUTTON_PORT_PREFIX = "button_";
    /**
     * Must agree with the length of BUTTON_COLORS and with the "[1-6]" pattern in readPlantOutput.
     */
    private static final int BUTTON_COUNT = 6;
    /**
     * ARGB colors, indexed by button number minus one.
     */
    private static final int[] BUTTON_COLORS = {0xFFFF5A5A, 0xFF5AFF7A, 0xFF5AA8FF, 0xFFFFD84A, 0xFFE070FF, 0xFF5AF0F0};
    /**
     * Lifetime of a ping in game ticks, added to the current game time to get untilTick.
     */
    private static final int PING_TICKS = 200;
    /**
     * Ring radius in world blocks, passed unchanged to each ping.
     */
    private static final double PING_RADIUS = 24.0;
    /**
     * Cap on live pings; when a new ping goes past it, the oldest are cut off first.
     */
    private static final int MAX_PINGS = 16;

    /**
     * Configured entries are persistent; the values below are runtime only and rebuilt each tick.
     */
    public static final StateKey<List<TelemetryEntryConfig>> DISPLAY_ENTRIES = StateKey.codec(
            TaovWeapons.id("tactical_map/display_entries"), TelemetryEntryConfig.CODEC.listOf(), List.of());
    public static final StateKey<List<TelemetryValueSnapshot>> DISPLAY_VALUES = StateKey.codec(
            TaovWeapons.id("tactical_map/display_values"), TelemetryValueSnapshot.CODEC.listOf(), List.of());
    public static final StateKey<TacticalMapViewState> MAP_VIEW = StateKey.codec(
            TaovWeapons.id("tactical_map/map_view"), TacticalMapViewState.CODEC, TacticalMapViewState.DEFAULT);
    public static final StateKey<Boolean> TARGET_VALID = StateKey.bool(TaovWeapons.id("tactical_map/target_valid"), false);
    public static final StateKey<BlockPos> TARGET_POS = StateKey.blockPos(TaovWeapons.id("tactical_map/target_pos"), BlockPos.ZERO);
    /**
     * Pings are runtime only, so they are not saved with the block.
     */
    public static final StateKey<List<TacticalMapPing>> PINGS = StateKey.codec(
            TaovWeapons.id("tactical_map/pings"), TacticalMapPing.CODEC.listOf(), List.of());
    /**
     * Bit i - 1 is button i.
     */
    public static final StateKey<Integer> BUTTON_MASK = StateKey.integer(TaovWeapons.id("tactical_map/button_mask"), 0);

    /**
     * These commands are handled in defineBodyCommands. SET_MAP_VIEW is built from the MAP_VIEW
     * state key and is applied as a plain field set.
     */
    public static final CommandKey<TelemetryEntryConfig> ADD_DISPLAY_ENTRY = CommandKey.of(
            TaovWeapons.id("tactical_map/add_display_entry"), ByteBufCodecs.fromCodec(TelemetryEntryConfig.CODEC));
    public static final CommandKey<String> REMOVE_DISPLAY_ENTRY = CommandKey.of(
            TaovWeapons.id("tactical_map/remove_display_entry"), ByteBufCodecs.fromCodec(Codec.STRING));
    public static final CommandKey<Integer> PRESS_BUTTON = CommandKey.of(
            TaovWeapons.id("tactical_map/press_button"), ByteBufCodecs.fromCodec(Codec.INT));
    public static final CommandKey<BlockPos> SET_TARGET = CommandKey.of(
            TaovWeapons.id("tactical_map/set_target"), ByteBufCodecs.fromCodec(BlockPos.CODEC));
    public static final CommandKey<TacticalMapViewState> SET_MAP_VIEW = CommandKey.fromState(
            TaovWeapons.id("tactical_map/set_map_view"), MAP_VIEW);

    /**
     * A new id on each construction; it is not a state field, so it is not saved.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Latest plant input per display entry key; written from the game or physics thread.
     */
    private final Map<String, SignalValue> inputs = new ConcurrentHashMap<>();
    /**
     * Decides between register and refresh, and whether unregistering is needed.
     */
    private boolean plantRegistered;
    private List<TelemetryEntryConfig> displayEntries = List.of();
    private List<TelemetryValueSnapshot> displayValues = List.of();
    private TacticalMapViewState mapView = TacticalMapViewState.DEFAULT;
    private boolean targetValid;
    private BlockPos targetPos = BlockPos.ZERO;
    /**
     * False while the target still carries the Y the client sent.
     */
    private boolean targetYResolved = true;
    private List<TacticalMapPing> pings = List.of();
    private int buttonMask;

    public TacticalMapBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TacticalMapBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.TACTICAL_MAP.get(), pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    @Override
    protected String defaultDeviceName() {
        return "Tactical Map";
    }

    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder builder) {
        // The lists are copied on set, so callers cannot mutate the stored list afterwards.
        builder.field(DISPLAY_ENTRIES).persistent().sync(SyncTarget.UI)
                .bind(() -> displayEntries, value -> displayEntries = List.copyOf(value));
        builder.field(DISPLAY_VALUES).runtime().sync(SyncTarget.UI)
                .bind(() -> displayValues, value -> displayValues = List.copyOf(value));
        // Only this field is editable, and the null check rejects a missing view.
        builder.field(MAP_VIEW).persistent().editable().sync(SyncTarget.UI)
                .validate(value -> value != null)
                .bind(() -> mapView, value -> mapView = value);
        builder.field(TARGET_VALID).persistent().sync(SyncTarget.UI).bind(() -> targetValid, value -> targetValid = value);
        // immutable() keeps a mutable position from being stored and later changed in place.
        builder.field(TARGET_POS).persistent().sync(SyncTarget.UI).bind(() -> targetPos, value -> targetPos = value.immutable());
        builder.field(PINGS).runtime().sync(SyncTarget.UI).bind(() -> pings, value -> pings = List.copyOf(value));
        builder.field(BUTTON_MASK).persistent().sync(SyncTarget.UI).bind(() -> buttonMask, value -> buttonMask = value);
    }

    @Override
    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.register(ADD_DISPLAY_ENTRY, (context, entry) ->
                state().set(DISPLAY_ENTRIES, TelemetryEntryConfig.with(displayEntries, entry)));
        // Dropping the stored input too means that re-adding the same key later starts from the
        // default value, not an old reading.
        commands.register(REMOVE_DISPLAY_ENTRY, (context, key) -> {
            state().set(DISPLAY_ENTRIES, TelemetryEntryConfig.without(displayEntries, key));
            inputs.remove(key);
        });
        commands.register(PRESS_BUTTON, (context, index) -> pressButton(index));
        commands.register(SET_TARGET, (context, pos) -> setTarget(pos));
        commands.registerSetField(SET_MAP_VIEW, MAP_VIEW);
    }

    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        // Called before rendering, so the UI is built on network setup that is already in place.
        ensureNetworkInfrastructure();
        return TacticalMapUiRouter.render(this, player);
    }

    @Override
    protected void serverInitialize() {
        // A loaded target may still carry the Y the client sent, which is not saved as such, so
        // its surface height is read again.
        targetYResolved = false;
        // Forces one height lookup for a loaded target; resolveTargetY runs on later ticks until
        // it succeeds.
        refreshPlantRegistration();
    }

    @Override
    protected void serverTick() {
        // Runs every tick, so a changed entry list (and with it the input ports) reaches the
        // runtime within one tick.
        refreshPlantRegistration();
        resolveTargetY();
        // Without a level the time is 0. A ping counts as active while the time is below its
        // untilTick.
        long now = level == null ? 0L : level.getGameTime();
        // Sets PINGS only when at least one ping has expired, to avoid a state update on every
        // tick.
        if (pings.stream().anyMatch(ping -> !ping.activeAt(now))) {
            state().set(PINGS, pings.stream().filter(ping -> ping.activeAt(now)).toList());
        }
        // Example: entries [speed REAL] with no input for "speed" give a snapshot of 0.0, shown as
        // "0.00".
        List<TelemetryValueSnapshot> values = TelemetryValueSnapshot.ofAll(displayEntries, inputs);
        // Compared by value so that unchanged readings cause no UI sync.
        if (!values.equals(displayValues)) {
            state().set(DISPLAY_VALUES, values);
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Unregistered before the superclass unload, while level is still set.
        unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        unregisterPlant();
        super.remove();
    }

    public @NotNull List<TelemetryEntryConfig> displayEntries() {
        return displayEntries;
    }

    public @NotNull List<TelemetryValueSnapshot> displayValues() {
        return displayValues;
    }

    public @NotNull TacticalMapViewState mapView() {
        return mapView;
    }

    public boolean targetValid() {
        return targetValid;
    }

    public @NotNull BlockPos targetPos() {
        return targetPos;
    }

    public @NotNull Iterable<TacticalMapPing> pings() {
        return pings;
    }

    /**
     * Sets the target column. The Y sent by the client is kept until the server can read the
     * surface there (see resolveTargetY).
     */
    private void setTarget(@NotNull BlockPos pos) {
        // The Y sent by the client is stored as it is, and marked unresolved just below.
        state().set(TARGET_POS, pos.immutable());
        state().set(TARGET_VALID, true);
        targetYResolved = false;
        // May resolve at once if the chunk is loaded; otherwise serverTick keeps trying.
        resolveTargetY();
        setChanged();
    }

    /**
     * Buttons 1 to 6 toggle; other numbers are ignored. A button turning on drops a ping of its
     * color at a valid target.
     */
    private void pressButton(int index) {
        // Index 0, negatives and 7 or more are ignored, so the shift below stays within bits 0 to
        // 5.
        if (index < 1 || index > BUTTON_COUNT) {
            return;
        }
        // Example: button 3 gives bit 1 << 2 = 4.
        int bit = 1 << (index - 1);
        // XOR toggles the bit. Example: mask 5 (buttons 1 and 3 on) with button 3 pressed gives 1,
        // which turns button 3 off.
        state().set(BUTTON_MASK, buttonMask ^ bit);
        // Tested after the set, so a ping is added only when the press left the bit on, the target
        // is valid and a level exists.
        if ((buttonMask & bit) != 0 && targetValid && level != null) {
            List<TacticalMapPing> next = new ArrayList<>(pings);
            // The ring is centered on the middle of the target block column, hence +0.5 on X and
            // Z.
            next.add(new TacticalMapPing(targetPos.getX() + 0.5, targetPos.getZ() + 0.5, PING_RADIUS,
                    BUTTON_COLORS[index - 1], level.getGameTime() + PING_TICKS));
            // Keeps the newest MAX_PINGS. Example: 17 pings give subList(1, 17), dropping the
            // oldest.
            state().set(PINGS, List.copyOf(next.subList(Math.max(0, next.size() - MAX_PINGS), next.size())));
        }
        setChanged();
    }

    /**
     * Inputs are the display entries, by key; outputs are the target and the buttons.
     */
    public @NotNull ComponentSchema plantSchema() {
        // Outputs are fixed: target valid, target position, then button_1 to button_6, in that
        // order.
        List<PortDef> outputs = new ArrayList<>();
        outputs.add(PortDef.output(TARGET_VALID_PORT, SignalType.BOOLEAN));
        outputs.add(PortDef.output(TARGET_POSITION_PORT, SignalType.VEC3));
        for (int i = 1; i <= BUTTON_COUNT; i++) {
            outputs.add(PortDef.output(BUTTON_PORT_PREFIX + i, SignalType.BOOLEAN));
        }
        // Inputs follow the entries in order. Each takes the entry's key as its port name and the
        // mode's signal type.
        return ComponentSchema.of(displayEntries.stream().map(TelemetryEntryConfig::inputPort).toList(), outputs);
    }

    public void applyPlantInput(String port, SignalValue value) {
        // Values for unknown keys or of the wrong type are dropped, so the map holds only entries
        // that can be shown.
        if (TelemetryEntryConfig.accepts(displayEntries, port, value)) {
            inputs.put(port, value);
        }
    }

    public @Nullable SignalValue readPlantOutput(String port) {
        if (TARGET_VALID_PORT.equals(port)) {
            return new SignalValue.Bool(targetValid);
        }
        if (TARGET_POSITION_PORT.equals(port)) {
            // X and Z are block centers. Y is the stored block Y, which is the surface height once
            // resolved and the client's Y before that.
            return new SignalValue.Vec3(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
        }
        // The null check comes first because the port can be null. The pattern allows one digit
        // from 1 to 6 only.
        if (port != null && port.matches(BUTTON_PORT_PREFIX + "[1-6]")) {
            // The last character picks the bit. Example: "button_4" gives '4' - '1' = 3, so it
            // tests bit 8.
            return new SignalValue.Bool((buttonMask & (1 << (port.charAt(port.length() - 1) - '1'))) != 0);
        }
        return null;
    }

    /**
     * Reads the surface height at the target once its chunk is loaded. With the server config
     * tacticalMap.allowTargetChunkLoad on (default off), the read may load the chunk right away.
     */
    private void resolveTargetY() {
        // Does nothing when already resolved, when there is no target, or off the server.
        if (targetYResolved || !targetValid || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // With the chunk unloaded and the config off, this returns and the next tick retries.
        if (!serverLevel.hasChunkAt(targetPos) && !TaovWeaponConfigs.SERVER.tacticalMap.allowTargetChunkLoad()) {
            return;
        }
        // Reads the WORLD_SURFACE heightmap for the target column; the X and Z of the target are
        // kept.
        int y = serverLevel.getHeight(Heightmap.Types.WORLD_SURFACE, targetPos.getX(), targetPos.getZ());
        // Marked resolved before the set, so the set does not trigger another lookup.
        targetYResolved = true;
        state().set(TARGET_POS, new BlockPos(targetPos.getX(), y, targetPos.getZ()));
    }

    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Builds a new port object on every call, both for the first registration and for each
        // refresh.
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        TacticalMapPlantPort port = new TacticalMapPlantPort(this, plantEndpointId);
        if (plantRegistered) {
            // Once registered, only refreshes, so the runtime sees the current schema.
            runtime.refreshPlantPort(port);
            return;
        }
        runtime.registerPlantPort(port);
        plantRegistered = true;
    }

    private void unregisterPlant() {
        // Skipped off the server or if the port was never registered. The flag is cleared, so a
        // second call does nothing.
        if (level instanceof ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }
}
