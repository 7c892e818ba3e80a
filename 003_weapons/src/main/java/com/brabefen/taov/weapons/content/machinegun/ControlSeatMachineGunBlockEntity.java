/*
 * Runs a single-barrel machine gun that rides on a physics body, fires when it gets a redstone
 * signal or a control-network fire flag, and aims along a linked control seat's view, a direction
 * pushed in from the bus, or the body's own front. Each server tick re-registers the network plant
 * port, resolves and syncs the aim, cools the heat and, if firing is requested, hands this object
 * as the Host to AutocannonLauncher, whose callbacks read the firing profile, heat gate, cooldown,
 * direction and launch point defined here. Persistent and runtime values are declared as state
 * fields bound to getter and setter pairs, so setters mark their key dirty rather than syncing
 * directly. Removal paths unregister the plant port, and destroy also withdraws the HUD lease.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.guided.GuidedViewProviders;
import com.brabefen.taov.weapons.content.guided.GuidedViewSample;
import com.brabefen.taov.weapons.content.reaction.AutocannonPayloadReaction;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.state.InventoryStateSnapshots;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;
import com.brabefen.taov.weapons.weaponhud.event.OverheatTriggeredHudEvent;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public class ControlSeatMachineGunBlockEntity extends OnPhysicsBodyBlockEntity
        implements PlantEndpointProvider, AutocannonLauncher.Host, WeaponHudBindable {
    /**
     * Offsets are measured along the model's left, up and front axes and limited to ±1.5;
     * sanitizeOffset snaps them to sixteenths of this range.
     */
    public static final double OFFSET_MIN = -1.5;
    public static final double OFFSET_MAX = 1.5;
    public static final double OFFSET_STEP = 1.0 / 16.0;
    /**
     * RENDER_FACE_OFFSET pushes the rendered muzzle along the front axis in model space, while
     * SPAWN_FACE_OFFSET moves the projectile spawn 2.5 along the world launch direction.
     */
    public static final double RENDER_FACE_OFFSET = 0.5;
    public static final double SPAWN_FACE_OFFSET = 2.5;

    public static final int FIRE_INTERVAL_TICKS = 2;
    public static final double PROJECTILE_SPEED = 800.0;
    public static final double PROJECTILE_SPREAD = 0.5;

    /**
     * These values only feed HEAT_PROFILE, which holds the rules for adding heat, cooling, slowing
     * down and latching overheat.
     */
    public static final int HEAT_PER_SHOT = 5;
    public static final int HEAT_COOLDOWN_PER_TICK = 1;
    public static final int HEAT_LIMIT = 440;
    public static final double HEAT_SLOWDOWN_THRESHOLD = 0.8;
    public static final int OVERHEAT_PENALTY = 50;

    /**
     * AIM_SYNC_EPSILON is compared with squared lengths and squared distances, so 1e-6 corresponds
     * to a distance of 0.001 between unit aim vectors.
     */
    private static final double SPREAD_SCALE = 1.5 / 1000.0;
    private static final double AIM_SYNC_EPSILON = 1.0e-6;
    private static final double DIRECTION_EPSILON = 1.0e-8;
    private static final AutocannonFiringProfile FIRING_PROFILE = new AutocannonFiringProfile(
            FIRE_INTERVAL_TICKS,
            PROJECTILE_SPEED,
            PROJECTILE_SPREAD,
            SPREAD_SCALE,
            "control_seat_machine_gun",
            4
    );
    private static final AutocannonHeatProfile HEAT_PROFILE = new AutocannonHeatProfile(
            HEAT_PER_SHOT,
            HEAT_COOLDOWN_PER_TICK,
            HEAT_LIMIT,
            HEAT_SLOWDOWN_THRESHOLD,
            OVERHEAT_PENALTY
    );
    private static final ResourceLocation LAUNCHER_ID = TaovWeapons.id("control_seat_machine_gun");
    /**
     * This is the reaction returned to the launcher by defaultAutocannonReaction, built from the
     * same interval and heat per shot as the profiles above.
     */
    private static final AutocannonPayloadReaction DEFAULT_REACTION =
            AutocannonPayloadReaction.fallback(FIRE_INTERVAL_TICKS, HEAT_PER_SHOT, 1.0, 1.0);

    public static final StateKey<List<ItemStack>> INVENTORY =
            TaovWeaponStateKeys.itemStackList(TaovWeapons.id("control_seat_machine_gun/inventory"));
    public static final StateKey<Double> HORIZONTAL_OFFSET =
            StateKey.doubleKey(TaovWeapons.id("control_seat_machine_gun/horizontal_offset"), 0.0);
    public static final StateKey<Double> VERTICAL_OFFSET =
            StateKey.doubleKey(TaovWeapons.id("control_seat_machine_gun/vertical_offset"), 0.0);
    /**
     * BlockPos.ZERO is the default and also the value sampleLinkedControlSeat reads as "no seat
     * linked".
     */
    public static final StateKey<BlockPos> LINKED_CONTROL_SEAT =
            StateKey.blockPos(TaovWeapons.id("control_seat_machine_gun/linked_control_seat"), BlockPos.ZERO);
    public static final StateKey<Boolean> AIM_VALID =
            StateKey.bool(TaovWeapons.id("control_seat_machine_gun/aim_valid"), false);
    public static final StateKey<Double> AIM_FORWARD_X =
            StateKey.doubleKey(TaovWeapons.id("control_seat_machine_gun/aim_forward_x"), 0.0);
    public static final StateKey<Double> AIM_FORWARD_Y =
            StateKey.doubleKey(TaovWeapons.id("control_seat_machine_gun/aim_forward_y"), 0.0);
    /**
     * The aim keys default to (0, 0, 1), the same unit vector the applyAimForward setters and
     * safeDirection use as their last fallback.
     */
    public static final StateKey<Double> AIM_FORWARD_Z =
            StateKey.doubleKey(TaovWeapons.id("control_seat_machine_gun/aim_forward_z"), 1.0);
    public static final StateKey<Double> FORWARD_OFFSET =
            StateKey.doubleKey(TaovWeapons.id("control_seat_machine_gun/forward_offset"), 0.0);
    public static final StateKey<Integer> HEAT =
            StateKey.integer(TaovWeapons.id("control_seat_machine_gun/heat"), 0);
    public static final StateKey<Boolean> OVERHEATED =
            StateKey.bool(TaovWeapons.id("control_seat_machine_gun/overheated"), false);
    public static final StateKey<WeaponHudBinding> HUD_SEAT =
            WeaponHudStateKeys.binding(TaovWeapons.id("control_seat_machine_gun/hud_seat"));

    /**
     * Each command is registered in defineBodyCommands as a plain set of the state field it wraps.
     */
    public static final CommandKey<Double> SET_HORIZONTAL_OFFSET = CommandKey.fromState(
            TaovWeapons.id("control_seat_machine_gun/set_horizontal_offset"),
            HORIZONTAL_OFFSET
    );
    public static final CommandKey<Double> SET_VERTICAL_OFFSET = CommandKey.fromState(
            TaovWeapons.id("control_seat_machine_gun/set_vertical_offset"),
            VERTICAL_OFFSET
    );
    public static final CommandKey<BlockPos> SET_LINKED_CONTROL_SEAT = CommandKey.fromState(
            TaovWeapons.id("control_seat_machine_gun/set_linked_control_seat"),
            LINKED_CONTROL_SEAT
    );
    public static final CommandKey<Double> SET_FORWARD_OFFSET = CommandKey.fromState(
            TaovWeapons.id("control_seat_machine_gun/set_forward_offset"),
            FORWARD_OFFSET
    );

    /**
     * The inventory gets this block entity so that it can call onInventoryChanged.
     */
    private final MachineGunInventory inventory = new MachineGunInventory(this);
    /**
     * The endpoint id is not part of the state schema, so each new instance gets a fresh one, and
     * it is the id used to register and unregister the plant port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();

    /**
     * Set only while a synced or loaded snapshot is being applied, so that onInventoryChanged does
     * not mark the field dirty again in the middle of its own update.
     */
    private boolean loadingInventory;
    private boolean plantRegistered;
    private double horizontalOffset;
    private double verticalOffset;
    private double forwardOffset;
    /**
     * The last redstone strength, always clamped to 0..15 by onRedstoneUpdate.
     */
    private int latestSignal;
    /**
     * The volatile fields below can be written from any thread and still be seen by the server
     * tick that reads them.
     */
    private volatile boolean plantFireActive;
    private volatile BlockPos linkedControlSeat = BlockPos.ZERO;
    private volatile boolean aimValid;
    private volatile double aimForwardX;
    private volatile double aimForwardY;
    private volatile double aimForwardZ = 1.0;
    /**
     * A direction set by setBusAimForward. It keeps being used by resolveAimForward on every tick
     * until a later call replaces it.
     */
    private volatile Vec3 pendingBusForward = Vec3.ZERO;
    private volatile boolean pendingBusForwardValid;
    private int heat;
    private boolean overheated;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;
    /**
     * The game tick before which the launcher should not fire again. It is never negative.
     */
    private long nextFireGameTick;

    public ControlSeatMachineGunBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Uses the registered block entity type.
     */
    public ControlSeatMachineGunBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.CONTROL_SEAT_MACHINE_GUN.get(), pos, state);
    }

    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    protected String defaultDeviceName() {
        return "Control Seat Machine Gun";
    }

    @NotNull
    public String uiTextPrefix() {
        return "control_seat_machine_gun";
    }

    /**
     * Persistent fields are saved, runtime fields are not. Aim is synced only to the renderer,
     * heat and offsets go to both UI and renderer, and the HUD binding is saved but not synced.
     */
    protected void defineBodyState(@NotNull StateSchema.Builder builder) {
        builder.field(INVENTORY)
                .persistent()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::inventorySnapshot, this::applyInventorySnapshot);
        // The validator rejects values outside the offset range, while the bound setter still
        // snaps accepted values to the step.
        builder.field(HORIZONTAL_OFFSET)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validOffset)
                .bind(this::horizontalOffset, this::setHorizontalOffset);
        builder.field(VERTICAL_OFFSET)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validOffset)
                .bind(this::verticalOffset, this::setVerticalOffset);
        builder.field(LINKED_CONTROL_SEAT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::linkedControlSeat, this::setLinkedControlSeat);
        builder.field(AIM_VALID)
                .runtime()
                .sync(SyncTarget.RENDER)
                .bind(this::aimValid, this::applyAimValid);
        builder.field(AIM_FORWARD_X)
                .runtime()
                .sync(SyncTarget.RENDER)
                .bind(() -> aimForwardX, this::applyAimForwardX);
        builder.field(AIM_FORWARD_Y)
                .runtime()
                .sync(SyncTarget.RENDER)
                .bind(() -> aimForwardY, this::applyAimForwardY);
        builder.field(AIM_FORWARD_Z)
                .runtime()
                .sync(SyncTarget.RENDER)
                .bind(() -> aimForwardZ, this::applyAimForwardZ);
        builder.field(FORWARD_OFFSET)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validOffset)
                .bind(this::forwardOffset, this::setForwardOffset);
        builder.field(HEAT)
                .runtime()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::heat, this::applyHeat);
        builder.field(OVERHEATED)
                .runtime()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::overheated, this::applyOverheated);
        builder.field(HUD_SEAT)
                .persistent()
                .bind(() -> hudBinding, this::applyHudBinding);
    }

    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_HORIZONTAL_OFFSET, HORIZONTAL_OFFSET);
        commands.registerSetField(SET_VERTICAL_OFFSET, VERTICAL_OFFSET);
        commands.registerSetField(SET_LINKED_CONTROL_SEAT, LINKED_CONTROL_SEAT);
        commands.registerSetField(SET_FORWARD_OFFSET, FORWARD_OFFSET);
    }

    /**
     * The network infrastructure is set up before the UI is built, since the UI is rendered from
     * this block entity's state.
     */
    @NotNull
    public ModularUI createModularUI(@NotNull Player player) {
        ensureNetworkInfrastructure();
        return MachineGunUiRenderer.render(this, player);
    }

    /**
     * Legacy tag rewriting runs only for saved data, not client sync packets, and it has to run
     * before super.read parses the fields.
     */
    @Override
    protected void read(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries, boolean clientPacket) {
        if (!clientPacket) {
            ControlSeatMachineGunNbtMigration.rewriteLegacyState(tag);
        }
        super.read(tag, registries, clientPacket);
    }

    /**
     * Reads the current neighbour signal first, so a gun placed or loaded next to a powered block
     * starts firing without waiting for a neighbour change.
     */
    protected void serverInitialize() {
        if (level != null) {
            onRedstoneUpdate(level.getBestNeighborSignal(worldPosition));
        }
        updateAimForward();
        refreshControlSeatPlantRegistration();
    }

    /**
     * Aim is updated and heat cooled before the fire check, so a shot this tick uses the current
     * direction and heat.
     */
    protected void serverTick() {
        refreshControlSeatPlantRegistration();
        updateAimForward();
        coolDownHeat();
        if (shouldFire()) {
            fire();
        }
    }

    /**
     * The HUD lease is republished on the slow tick so it stays alive while the gun exists.
     */
    protected void serverLazyTick() {
        publishWeaponHudLease();
    }

    @Override
    public void onChunkUnloaded() {
        unregisterControlSeatPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        unregisterControlSeatPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        unregisterControlSeatPlant();
        super.remove();
    }

    /**
     * Only destroy withdraws the HUD lease. The other removal paths unregister the plant port
     * alone.
     */
    @Override
    public void destroy() {
        withdrawWeaponHudLease();
        unregisterControlSeatPlant();
        super.destroy();
    }

    @Override
    @NotNull
    public WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    /**
     * Writes through the state so the persistent HUD_SEAT field records the binding, then
     * publishes a lease only if at least one seat is bound and withdraws it otherwise.
     */
    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        state().set(HUD_SEAT, binding);
        if (binding.seats().isEmpty()) {
            withdrawWeaponHudLease();
        } else {
            publishWeaponHudLease();
        }
    }

    @Override
    @NotNull
    public BlockEntity blockEntity() {
        return this;
    }

    @Override
    @NotNull
    public MachineGunInventory inventory() {
        return inventory;
    }

    @Override
    @NotNull
    public AutocannonFiringProfile firingProfile() {
        return FIRING_PROFILE;
    }

    @Override
    @NotNull
    public ResourceLocation launcherId() {
        return LAUNCHER_ID;
    }

    @Override
    @NotNull
    public AutocannonPayloadReaction defaultAutocannonReaction() {
        return DEFAULT_REACTION;
    }

    /**
     * One barrel and one parallel shot per firing, so launch points are always computed for barrel
     * index 0 of 1.
     */
    @Override
    public int barrelCount() {
        return 1;
    }

    public int parallelCount() {
        return 1;
    }

    /**
     * Flags the block for saving and resyncs the inventory field, except while a snapshot is being
     * applied.
     */
    @Override
    public void onInventoryChanged() {
        if (loadingInventory) {
            return;
        }
        setChanged();
        markStateDirty(INVENTORY);
    }

    /**
     * Only runs on the server. Each stack is dropped as a copy and its slot is then emptied, so no
     * item stays both in the world and in the inventory.
     */
    public void dropInventory() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack.copy());
                inventory.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public double horizontalOffset() {
        return horizontalOffset;
    }

    public double verticalOffset() {
        return verticalOffset;
    }

    public double forwardOffset() {
        return forwardOffset;
    }

    /**
     * The offset setters snap the value before storing it and marking the field dirty for save and
     * sync.
     */
    public void setHorizontalOffset(double value) {
        horizontalOffset = sanitizeOffset(value);
        markStateDirty(HORIZONTAL_OFFSET);
    }

    public void setVerticalOffset(double value) {
        verticalOffset = sanitizeOffset(value);
        markStateDirty(VERTICAL_OFFSET);
    }

    public void setForwardOffset(double value) {
        forwardOffset = sanitizeOffset(value);
        markStateDirty(FORWARD_OFFSET);
    }

    /**
     * Out-of-range strengths are clamped, for example 20 becomes 15 and -3 becomes 0. The value is
     * only stored, and shouldFire reads it on the next tick.
     */
    public void onRedstoneUpdate(int signal) {
        int clamped = Math.max(0, Math.min(15, signal));
        if (latestSignal == clamped) {
            return;
        }
        latestSignal = clamped;
    }

    public void setPlantFireActive(boolean active) {
        if (plantFireActive == active) {
            return;
        }
        plantFireActive = active;
    }

    /**
     * Either source alone is enough: any redstone strength above 0, or the fire flag set through
     * the plant port.
     */
    public boolean shouldFire() {
        return latestSignal > 0 || plantFireActive;
    }

    public int heat() {
        return heat;
    }

    public boolean overheated() {
        return overheated;
    }

    public double heatRatio() {
        return HEAT_PROFILE.ratio(heat);
    }

    /**
     * Whether a shot is allowed at the current heat and latch state is decided entirely by
     * HEAT_PROFILE.
     */
    @Override
    public boolean canAutocannonFire() {
        return HEAT_PROFILE.canFire(heat, overheated);
    }

    @Override
    public long nextAutocannonFireTick() {
        return nextFireGameTick;
    }

    /**
     * Negative ticks are clamped to 0.
     */
    @Override
    public void setNextAutocannonFireTick(long tick) {
        nextFireGameTick = Math.max(0L, tick);
    }

    /**
     * The reaction's cooldown is stretched by HEAT_PROFILE according to the current heat and
     * overheat latch.
     */
    @Override
    public int effectiveFireCooldownTicks(@NotNull AutocannonPayloadReaction reaction) {
        return HEAT_PROFILE.effectiveFireIntervalTicks(reaction.cooldownTicks(), heat, overheated);
    }

    /**
     * Each projectile adds the reaction's heat per shot, and applyHeatUpdate raises the HUD event
     * if this shot latches overheat.
     */
    @Override
    public void onAutocannonProjectileFired(@NotNull AutocannonPayloadReaction reaction) {
        applyHeatUpdate(HEAT_PROFILE.addShot(heat, overheated, reaction.heatPerShot()));
    }

    public void fire() {
        AutocannonLauncher.fire(this);
    }

    @NotNull
    public BlockPos linkedControlSeat() {
        return linkedControlSeat;
    }

    /**
     * The position is stored as an immutable copy so that a mutable position passed in cannot
     * change the link later.
     */
    public void setLinkedControlSeat(@NotNull BlockPos linkedControlSeat) {
        this.linkedControlSeat = linkedControlSeat.immutable();
        markStateDirty(LINKED_CONTROL_SEAT);
        setChanged();
    }

    public boolean aimValid() {
        return aimValid;
    }

    /**
     * Rebuilds the stored components into a unit vector and falls back to (0, 0, 1) if they are
     * non-finite or near zero.
     */
    @NotNull
    public Vec3 aimAbsForward() {
        return safeDirection(new Vec3(aimForwardX, aimForwardY, aimForwardZ), new Vec3(0.0, 0.0, 1.0));
    }

    /**
     * A direction is valid only if it is finite with squared length above 1e-6. For example (3, 0,
     * 4) is stored as (0.6, 0, 0.8) and marked valid, while (0, 0, 0) becomes (0, 0, 1) and is
     * marked invalid, so resolveAimForward ignores it.
     */
    public void setBusAimForward(@NotNull Vec3 forward, long sequence) {
        Vec3 normalized = safeDirection(forward, Vec3.ZERO);
        pendingBusForward = normalized;
        pendingBusForwardValid = Double.isFinite(forward.x) && Double.isFinite(forward.y) && Double.isFinite(forward.z)
                && forward.lengthSqr() > AIM_SYNC_EPSILON;
    }

    @NotNull
    public Vec3 readPlantAimForward() {
        return aimAbsForward();
    }

    /**
     * Gives the muzzle position relative to the body's model position, moved half a unit along the
     * front axis for drawing.
     */
    public Vector3d renderOffset(int barrelIndex) {
        return launchOffsetCenterModel(barrelIndex, 1).sub(positionModel()).add(frontLocal().mul(RENDER_FACE_OFFSET, new Vector3d()));
    }

    /**
     * The synced aim is already a world direction. If it degenerates, the body's front in world
     * space is used instead.
     */
    @Override
    @NotNull
    public Vector3d launchDirectionWorld(@NotNull PhysicsBodyView view) {
        Vec3 aim = aimAbsForward();
        return normalizeOrDefault(new Vector3d(aim.x, aim.y, aim.z), baseLaunchDirectionWorld(view));
    }

    /**
     * The barrel centre is carried from model space to body space and then to world space, and the
     * spawn point is moved 2.5 along the normalized direction so the projectile starts clear of
     * the gun.
     */
    @Override
    @NotNull
    public AutocannonLaunchPoint launchPoint(@NotNull PhysicsBodyView view, int barrelIndex, int barrelCount, @NotNull Vector3d directionWorld) {
        Vector3d centerModel = launchOffsetCenterModel(barrelIndex, barrelCount);
        Vector3d centerBody = view.modelToBodyPosition(centerModel, new Vector3d());
        Vector3d centerWorld = view.bodyToWorld().transformPosition(centerBody, new Vector3d());
        Vector3d direction = normalizeOrDefault(new Vector3d(directionWorld), baseLaunchDirectionWorld(view));
        Vector3d position = new Vector3d(centerWorld).fma(SPAWN_FACE_OFFSET, direction);
        // The spin lever arm runs from the body's centre of mass to the launch point.
        return new AutocannonLaunchPoint(position, new Vector3d(position).sub(view.positionWorld()));
    }

    /**
     * For example, with horizontal 0.5, vertical -0.25 and forward 0, the result is positionModel
     * + 0.5·left − 0.25·up.
     */
    @NotNull
    protected Vector3d launchOffsetCenterModel(int barrelIndex, int barrelCount) {
        Vector3d offset = leftLocal().mul(horizontalOffset, new Vector3d());
        offset.add(upLocal().mul(verticalOffset, new Vector3d()));
        offset.add(frontLocal().mul(forwardOffset, new Vector3d()));
        return positionModel().add(offset);
    }

    private void updateAimForward() {
        AimSample sample = resolveAimForward();
        applyAimForward(sample.forward(), sample.valid());
    }

    /**
     * An active linked seat takes priority, then a valid bus direction. Otherwise the body's front
     * is used and marked invalid.
     */
    @NotNull
    private AimSample resolveAimForward() {
        Optional<GuidedViewSample> linkedSample = sampleLinkedControlSeat();
        if (linkedSample.isPresent() && linkedSample.orElseThrow().active()) {
            return new AimSample(linkedSample.orElseThrow().absForward(), true);
        }
        if (pendingBusForwardValid) {
            return new AimSample(pendingBusForward, true);
        }
        return new AimSample(fallbackDirectionWorld(), false);
    }

    @NotNull
    private Optional<GuidedViewSample> sampleLinkedControlSeat() {
        if (level == null || linkedControlSeat.equals(BlockPos.ZERO)) {
            return Optional.empty();
        }
        return GuidedViewProviders.sample(level, linkedControlSeat);
    }

    /**
     * State is written only when validity changes or the direction moves more than 0.001. All four
     * keys are written together so the renderer gets a consistent vector and unchanged aim sends
     * no sync traffic.
     */
    private void applyAimForward(@NotNull Vec3 rawForward, boolean valid) {
        Vec3 next = safeDirection(rawForward, fallbackDirectionWorld());
        boolean directionChanged = distanceToCurrentAimSqr(next) > AIM_SYNC_EPSILON;
        if (aimValid == valid && !directionChanged) {
            return;
        }
        state().set(AIM_VALID, valid);
        state().set(AIM_FORWARD_X, next.x);
        state().set(AIM_FORWARD_Y, next.y);
        state().set(AIM_FORWARD_Z, next.z);
    }

    private double distanceToCurrentAimSqr(@NotNull Vec3 next) {
        double dx = next.x - aimForwardX;
        double dy = next.y - aimForwardY;
        double dz = next.z - aimForwardZ;
        return dx * dx + dy * dy + dz * dz;
    }

    @NotNull
    private Vec3 fallbackDirectionWorld() {
        Vector3d direction = baseLaunchDirectionWorld(readSelfPhysics());
        return new Vec3(direction.x(), direction.y(), direction.z());
    }

    /**
     * Uses transformDirection so only the body's rotation applies, with no translation, and the
     * result is renormalized with +Z as the last fallback.
     */
    @NotNull
    private Vector3d baseLaunchDirectionWorld(@NotNull PhysicsBodyView view) {
        Vector3d direction = view.bodyToWorld().transformDirection(new Vector3d(frontLocal()), new Vector3d());
        return normalizeOrDefault(direction, new Vector3d(0.0, 0.0, 1.0));
    }

    @NotNull
    private List<ItemStack> inventorySnapshot() {
        // The inventory is snapshotted and applied as four slots, in both directions.
        return InventoryStateSnapshots.snapshot(inventory, 4);
    }

    /**
     * The flag is cleared in finally, so an exception during the apply cannot leave inventory
     * changes silenced.
     */
    private void applyInventorySnapshot(@NotNull List<ItemStack> snapshot) {
        loadingInventory = true;
        try {
            InventoryStateSnapshots.apply(inventory, 4, snapshot);
        } finally {
            loadingInventory = false;
        }
    }

    private void coolDownHeat() {
        applyHeatUpdate(HEAT_PROFILE.coolDown(heat, overheated));
    }

    /**
     * Does nothing when neither value changes. The HUD event is raised only on the change from
     * unlatched to latched, so it fires once per overheat rather than on every tick the latch
     * holds.
     */
    private void applyHeatUpdate(@NotNull AutocannonHeatProfile.Update update) {
        if (heat == update.heat() && overheated == update.latched()) {
            return;
        }
        boolean triggered = !overheated && update.latched();
        heat = update.heat();
        overheated = update.latched();
        markStateDirty(HEAT);
        markStateDirty(OVERHEATED);
        if (triggered) {
            WeaponHudService.emit(this, new OverheatTriggeredHudEvent());
        }
    }

    /**
     * The apply methods are the schema's setters for synced or loaded values. Heat is clamped to
     * at least 0, and the aim components fall back to the key defaults (0, 0, 1) when they are
     * non-finite.
     */
    private void applyHeat(int value) {
        heat = Math.max(0, value);
    }

    private void applyOverheated(boolean value) {
        overheated = value;
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }

    private void applyAimValid(boolean value) {
        aimValid = value;
    }

    private void applyAimForwardX(double value) {
        aimForwardX = finiteOr(value, 0.0);
    }

    private void applyAimForwardY(double value) {
        aimForwardY = finiteOr(value, 0.0);
    }

    private void applyAimForwardZ(double value) {
        aimForwardZ = finiteOr(value, 1.0);
    }

    /**
     * Only runs on the server. The first call registers a new port object, and later calls refresh
     * it every tick so the runtime sees the current port.
     */
    private void refreshControlSeatPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        ControlSeatMachineGunPlantPort plantPort = new ControlSeatMachineGunPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Clearing the flag means a later tick's refresh registers the port again instead of only
     * refreshing it.
     */
    private void unregisterControlSeatPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Rejects null, NaN, infinities and values outside ±1.5. Values that are off the step are
     * accepted here and snapped by the setter.
     */
    private boolean validOffset(Double value) {
        return value != null && Double.isFinite(value) && value >= OFFSET_MIN && value <= OFFSET_MAX;
    }

    /**
     * Non-finite values become 0. Others are clamped and rounded to the nearest 1/16, for example
     * 0.1 → 1.6 steps → 2 → 0.125, and 2.0 → 1.5.
     */
    private static double sanitizeOffset(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        double clamped = Math.max(OFFSET_MIN, Math.min(OFFSET_MAX, value));
        return Math.round(clamped / OFFSET_STEP) * OFFSET_STEP;
    }

    /**
     * Falls back in stages: a non-finite or near-zero value is replaced by the fallback, and a
     * near-zero fallback by (0, 0, 1), before normalizing.
     */
    @NotNull
    private static Vec3 safeDirection(@NotNull Vec3 value, @NotNull Vec3 fallback) {
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
            value = fallback;
        }
        if (value.lengthSqr() <= AIM_SYNC_EPSILON) {
            value = fallback;
        }
        if (value.lengthSqr() <= AIM_SYNC_EPSILON) {
            value = new Vec3(0.0, 0.0, 1.0);
        }
        return value.normalize();
    }

    /**
     * Modifies and returns the vector it is given, using a strict less-than test against 1e-8
     * before falling back.
     */
    @NotNull
    private static Vector3d normalizeOrDefault(@NotNull Vector3d direction, @NotNull Vector3d fallback) {
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(fallback);
        }
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * A null direction becomes zero, which applyAimForward's safeDirection then replaces with the
     * body's front.
     */
    private record AimSample(Vec3 forward, boolean valid) {
        private AimSample {
            forward = forward == null ? Vec3.ZERO : forward;
        }
    }
}
