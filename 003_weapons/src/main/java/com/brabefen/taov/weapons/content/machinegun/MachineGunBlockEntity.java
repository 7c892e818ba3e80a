/*
 * A machine gun mounted on a physics body that fires while either a redstone signal or a plant
 * fire flag is active. Each server tick refreshes its plant-port registration, cools the heat, and
 * then, if firing is requested, passes itself as the host to AutocannonLauncher.fire. The Host
 * overrides below supply the barrel count, launch points, cooldown and the heat hooks. Heat and
 * the overheat latch live in fields, change only through the heat profile's updates, and reach the
 * UI and renderer through state keys. Offsets are snapped and clamped before they are stored, and
 * the HUD lease is published on lazy ticks.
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
import com.brabefen.taov.weapons.content.reaction.AutocannonPayloadReaction;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponSoundEvents;
import com.brabefen.taov.weapons.state.InventoryStateSnapshots;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;
import com.brabefen.taov.weapons.weaponhud.event.OverheatTriggeredHudEvent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public class MachineGunBlockEntity extends OnPhysicsBodyBlockEntity
        implements PlantEndpointProvider, AutocannonLauncher.Host, WeaponHudBindable {

    /**
     * Shared range for both offsets; sanitizeOffset snaps to multiples of OFFSET_STEP before
     * clamping, so each side of zero has 24 steps (1.5 / 0.0625).
     */
    public static final double OFFSET_MIN = -1.5;
    public static final double OFFSET_MAX = 1.5;
    public static final double OFFSET_STEP = 0.0625;

    /**
     * RENDER_FACE_OFFSET is the forward push used by renderOffset, SPAWN_FACE_OFFSET the forward
     * push from the mount centre to the muzzle, and BARREL_GAP the spacing between parallel
     * barrels.
     */
    public static final double RENDER_FACE_OFFSET = 0.5;
    public static final double SPAWN_FACE_OFFSET = 2.5;
    public static final double BARREL_GAP = 0.25;

    /**
     * These values only take effect through FIRING_PROFILE, HEAT_PROFILE and DEFAULT_REACTION
     * below.
     */
    public static final int FIRE_INTERVAL_TICKS = 2;
    public static final double PROJECTILE_SPEED = 800.0;
    public static final double PROJECTILE_SPREAD = 0.5;
    public static final int HEAT_PER_SHOT = 7;
    public static final int HEAT_COOLDOWN_PER_TICK = 1;
    public static final int HEAT_LIMIT = 200;
    public static final double HEAT_SLOWDOWN_THRESHOLD = 0.80;
    public static final int OVERHEAT_PENALTY = 80;

    /**
     * DIRECTION_EPSILON is compared against a squared length, not a length.
     */
    private static final double SPREAD_SCALE = 0.0015;
    private static final double DIRECTION_EPSILON = 1.0e-8;
    private static final AutocannonFiringProfile FIRING_PROFILE = new AutocannonFiringProfile(
            FIRE_INTERVAL_TICKS,
            PROJECTILE_SPEED,
            PROJECTILE_SPREAD,
            SPREAD_SCALE,
            "machine_gun",
            4
    );
    private static final AutocannonHeatProfile HEAT_PROFILE = new AutocannonHeatProfile(
            HEAT_PER_SHOT,
            HEAT_COOLDOWN_PER_TICK,
            HEAT_LIMIT,
            HEAT_SLOWDOWN_THRESHOLD,
            OVERHEAT_PENALTY
    );
    private static final ResourceLocation LAUNCHER_ID = TaovWeapons.id("machine_gun");
    /**
     * The fallback reaction reuses the gun's own interval and heat per shot, so unmapped payload
     * reactions behave like the base profile.
     */
    private static final AutocannonPayloadReaction DEFAULT_REACTION = AutocannonPayloadReaction.fallback(
            FIRE_INTERVAL_TICKS,
            HEAT_PER_SHOT,
            1.0,
            1.0
    );

    /**
     * Both offsets default to 0.0, which centres the barrels on the mount.
     */
    public static final StateKey<Double> HORIZONTAL_OFFSET = StateKey.doubleKey(
            TaovWeapons.id("machine_gun/horizontal_offset"),
            0.0
    );
    public static final StateKey<Double> VERTICAL_OFFSET = StateKey.doubleKey(
            TaovWeapons.id("machine_gun/vertical_offset"),
            0.0
    );
    /**
     * Command keys built from the state keys; defineBodyCommands registers them as plain field
     * setters.
     */
    public static final CommandKey<Double> SET_HORIZONTAL_OFFSET = CommandKey.fromState(
            TaovWeapons.id("machine_gun/set_horizontal_offset"),
            HORIZONTAL_OFFSET
    );
    public static final CommandKey<Double> SET_VERTICAL_OFFSET = CommandKey.fromState(
            TaovWeapons.id("machine_gun/set_vertical_offset"),
            VERTICAL_OFFSET
    );
    public static final StateKey<List<ItemStack>> INVENTORY = TaovWeaponStateKeys.itemStackList(
            TaovWeapons.id("machine_gun/inventory")
    );
    /**
     * HEAT and OVERHEATED are declared runtime() rather than persistent(), unlike the offsets,
     * inventory and HUD seat.
     */
    public static final StateKey<Integer> HEAT = StateKey.integer(
            TaovWeapons.id("machine_gun/heat"),
            0
    );
    public static final StateKey<Boolean> OVERHEATED = StateKey.bool(
            TaovWeapons.id("machine_gun/overheated"),
            false
    );
    /**
     * Persisted but given no sync target, so it is not pushed to the UI or renderer.
     */
    public static final StateKey<WeaponHudBinding> HUD_SEAT = WeaponHudStateKeys.binding(
            TaovWeapons.id("machine_gun/hud_seat")
    );

    /**
     * The inventory gets this entity as its Owner, so every slot change calls onInventoryChanged
     * here.
     */
    private final MachineGunInventory inventory = new MachineGunInventory(this);
    /**
     * Fresh for each instance; the same id is used to register, refresh and unregister the plant
     * port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();

    /**
     * Decides whether refreshPlantRegistration registers or refreshes, and makes unregisterPlant a
     * no-op when nothing is registered.
     */
    private boolean plantRegistered;
    /**
     * Set only while applyInventorySnapshot runs, so that loading a snapshot does not mark the
     * state dirty again.
     */
    private boolean loadingInventory;
    private double horizontalOffset;
    private double verticalOffset;
    private int latestSignal;
    /**
     * Volatile so that a write from another thread is visible to the tick that reads it in
     * shouldFire.
     */
    private volatile boolean plantFireActive;
    private int heat;
    private boolean overheated;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;
    /**
     * The earliest game tick the launcher may fire again; the setter keeps it non-negative.
     */
    private long nextFireGameTick;

    public MachineGunBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public MachineGunBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.MACHINE_GUN.get(), pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    @Override
    protected String defaultDeviceName() {
        return "Machine Gun";
    }

    @Override
    protected @NotNull String launcherKind() {
        return "machine_gun";
    }

    @Override
    public @NotNull String uiTextPrefix() {
        return "machine_gun";
    }

    /**
     * Each field binds a getter and setter. The inventory and both offsets are persistent; the
     * offsets are also editable and pass validOffset before their setters run.
     */
    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder builder) {
        builder.field(INVENTORY)
                .persistent()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::inventorySnapshot, this::applyInventorySnapshot);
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

    @Override
    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_HORIZONTAL_OFFSET, HORIZONTAL_OFFSET);
        commands.registerSetField(SET_VERTICAL_OFFSET, VERTICAL_OFFSET);
    }

    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        ensureNetworkInfrastructure();
        return MachineGunUiRenderer.render(this, player);
    }

    /**
     * Reads the neighbour signal at start-up, so a gun placed beside powered redstone starts
     * firing without waiting for a neighbour update.
     */
    @Override
    protected void serverInitialize() {
        if (level != null) {
            onRedstoneUpdate(level.getBestNeighborSignal(worldPosition));
        }
        refreshPlantRegistration();
    }

    /**
     * Registration comes first so the plant port exists before firing; cooling runs before the
     * fire check on every tick.
     */
    @Override
    protected void serverTick() {
        refreshPlantRegistration();
        coolDownHeat();

        if (shouldFire()) {
            fire();
        }
    }

    @Override
    protected void serverLazyTick() {
        publishWeaponHudLease();
    }

    /**
     * Chunk unload, invalidate, remove and destroy all unregister the port; repeated calls are
     * harmless because unregisterPlant clears plantRegistered.
     */
    @Override
    public void onChunkUnloaded() {
        unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        unregisterPlant();
        super.remove();
    }

    /**
     * Only destroy also withdraws the HUD lease.
     */
    @Override
    public void destroy() {
        withdrawWeaponHudLease();
        unregisterPlant();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    /**
     * Writes through state() instead of the field, so the HUD_SEAT binding (applyHudBinding)
     * stores the value. Non-empty seats publish a lease; an empty seat list withdraws it.
     */
    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        state().set(HUD_SEAT, binding);
        if (!binding.seats().isEmpty()) {
            publishWeaponHudLease();
        } else {
            withdrawWeaponHudLease();
        }
    }

    @Override
    public @NotNull MachineGunInventory inventory() {
        return inventory;
    }

    @Override
    public @NotNull BlockEntity blockEntity() {
        return this;
    }

    @Override
    public @NotNull AutocannonFiringProfile firingProfile() {
        return FIRING_PROFILE;
    }

    @Override
    public @NotNull ResourceLocation launcherId() {
        return LAUNCHER_ID;
    }

    @Override
    public @NotNull AutocannonPayloadReaction defaultAutocannonReaction() {
        return DEFAULT_REACTION;
    }

    @Override
    public @NotNull SoundEvent defaultAutocannonFireSound() {
        return TaovWeaponSoundEvents.AUTOCANNON_FIRE.get();
    }

    /**
     * Skipped during snapshot loading. Otherwise the block entity is marked changed for saving,
     * and INVENTORY is marked for sync.
     */
    @Override
    public void onInventoryChanged() {
        if (loadingInventory) {
            return;
        }
        setChanged();
        markStateDirty(INVENTORY);
    }

    public double horizontalOffset() {
        return horizontalOffset;
    }

    public double verticalOffset() {
        return verticalOffset;
    }

    /**
     * Clamps to the redstone range, for example 20 becomes 15 and -3 becomes 0; an unchanged value
     * returns early.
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
     * The two inputs are independent: dropping the redstone signal does not stop fire requested by
     * the plant, and the reverse also holds.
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

    @Override
    public boolean canAutocannonFire() {
        return HEAT_PROFILE.canFire(heat, overheated);
    }

    @Override
    public long nextAutocannonFireTick() {
        return nextFireGameTick;
    }

    /**
     * A negative tick is stored as 0.
     */
    @Override
    public void setNextAutocannonFireTick(long tick) {
        nextFireGameTick = Math.max(0L, tick);
    }

    /**
     * Starts from the reaction's own cooldown and lets the heat profile lengthen it by current
     * heat and latch state.
     */
    @Override
    public int effectiveFireCooldownTicks(@NotNull AutocannonPayloadReaction reaction) {
        return HEAT_PROFILE.effectiveFireIntervalTicks(reaction.cooldownTicks(), heat, overheated);
    }

    /**
     * Each projectile adds the reaction's heat per shot; applyHeatUpdate may latch the overheat
     * and emit the HUD event.
     */
    @Override
    public void onAutocannonProjectileFired(@NotNull AutocannonPayloadReaction reaction) {
        applyHeatUpdate(HEAT_PROFILE.addShot(heat, overheated, reaction.heatPerShot()));
    }

    /**
     * Falls back to 1 when the block state has no PARALLEL_COUNT property.
     */
    public int parallelCount() {
        BlockState state = getBlockState();
        return state.hasProperty(MachineGunBlock.PARALLEL_COUNT)
                ? state.getValue(MachineGunBlock.PARALLEL_COUNT)
                : 1;
    }

    @Override
    public int barrelCount() {
        return parallelCount();
    }

    /**
     * Builds the model-space muzzle point, then converts it with this body's own physics view.
     */
    public Vector3d muzzlePositionWorld(int barrelIndex, int parallelCount) {
        Vector3d model = muzzlePositionModel(barrelIndex, parallelCount);
        return readSelfPhysics().modelToWorldPosition(model, new Vector3d());
    }

    /**
     * Unlike launchOffsetCenterModel, this does not add positionModel. Example: barrel 2 of 3 with
     * a horizontal offset of 0.25 gives a left component of 0.25 + (2 - 1) * 0.25 = 0.5, plus
     * front * 0.5.
     */
    public Vector3d renderOffset(int barrelIndex) {
        int parallelCount = parallelCount();
        Vector3d offset = frontLocal().mul(RENDER_FACE_OFFSET, new Vector3d());
        offset.add(leftLocal().mul(horizontalOffset + barrelLateralShift(barrelIndex, parallelCount), new Vector3d()));
        offset.add(upLocal().mul(verticalOffset, new Vector3d()));
        return offset;
    }

    /**
     * The muzzle sits SPAWN_FACE_OFFSET (2.5) ahead of the barrel's centre point along the front
     * axis.
     */
    public Vector3d muzzlePositionModel(int barrelIndex, int parallelCount) {
        Vector3d offset = launchOffsetCenterModel(barrelIndex, parallelCount);
        offset.add(frontLocal().mul(SPAWN_FACE_OFFSET, new Vector3d()));
        return offset;
    }

    /**
     * Server only. Each non-empty slot is dropped as a copy and then cleared; the clear goes
     * through onContentsChanged and so marks INVENTORY dirty.
     */
    public void dropInventory() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(
                        level,
                        worldPosition.getX(),
                        worldPosition.getY(),
                        worldPosition.getZ(),
                        stack.copy()
                );
                inventory.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    protected void fire() {
        AutocannonLauncher.fire(this);
    }

    /**
     * Rotates the local front axis into world space without translation; a near-zero result falls
     * back to +Z.
     */
    @Override
    public @NotNull Vector3d launchDirectionWorld(@NotNull PhysicsBodyView view) {
        Vector3d direction = view.bodyToWorld().transformDirection(new Vector3d(frontLocal()), new Vector3d());
        return normalizeOrDefault(direction, new Vector3d(0.0, 0.0, 1.0));
    }

    @Override
    public @NotNull AutocannonLaunchPoint launchPoint(
            @NotNull PhysicsBodyView view,
            int barrelIndex,
            int parallelCount,
            @NotNull Vector3d directionWorld
    ) {
        // radiusWorld is the muzzle's offset from the body's centre of mass (the body-space
        // origin), rotated into world space but not translated.
        Vector3d muzzleModel = muzzlePositionModel(barrelIndex, parallelCount);
        // The position uses the full body-to-world transform including translation; the radius
        // below reuses the same body-space point with rotation only.
        Vector3d muzzleBody = view.modelToBodyPosition(muzzleModel, new Vector3d());
        Vector3d position = view.bodyToWorld().transformPosition(muzzleBody, new Vector3d());
        Vector3d radiusWorld = view.bodyToWorld().transformDirection(
                new Vector3d(muzzleBody),
                new Vector3d()
        );
        return new AutocannonLaunchPoint(position, radiusWorld);
    }

    /**
     * Centre of one barrel: positionModel plus left * (horizontalOffset + barrel shift) plus up *
     * verticalOffset.
     */
    protected @NotNull Vector3d launchOffsetCenterModel(int barrelIndex, int parallelCount) {
        Vector3d offset = leftLocal().mul(horizontalOffset + barrelLateralShift(barrelIndex, parallelCount), new Vector3d());
        offset.add(upLocal().mul(verticalOffset, new Vector3d()));
        return positionModel().add(offset);
    }

    private @NotNull List<ItemStack> inventorySnapshot() {
        return InventoryStateSnapshots.snapshot(inventory, MachineGunInventory.SLOT_COUNT);
    }

    /**
     * The flag is cleared in finally, so a failing apply cannot leave inventory notifications
     * switched off.
     */
    private void applyInventorySnapshot(@NotNull List<ItemStack> snapshot) {
        loadingInventory = true;
        try {
            InventoryStateSnapshots.apply(inventory, MachineGunInventory.SLOT_COUNT, snapshot);
        } finally {
            loadingInventory = false;
        }
    }

    /**
     * Client levels are skipped. A new port object is built on every call: the first call
     * registers it and later calls refresh it, so this must run each tick to keep the runtime
     * current.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        MachineGunPlantPort plantPort = new MachineGunPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Clearing the flag means the next refreshPlantRegistration on a server level registers again
     * instead of refreshing.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Schema setter: the value is sanitised before storing, then marked dirty so the clamped value
     * is what syncs and saves.
     */
    public void setHorizontalOffset(double value) {
        applyHorizontalOffset(value);
        markStateDirty(HORIZONTAL_OFFSET);
    }

    public void setVerticalOffset(double value) {
        applyVerticalOffset(value);
        markStateDirty(VERTICAL_OFFSET);
    }

    private void applyHorizontalOffset(double value) {
        horizontalOffset = sanitizeOffset(value);
    }

    private void applyVerticalOffset(double value) {
        verticalOffset = sanitizeOffset(value);
    }

    /**
     * Runs every tick, whether or not the gun fires.
     */
    private void coolDownHeat() {
        applyHeatUpdate(HEAT_PROFILE.coolDown(heat, overheated));
    }

    /**
     * Returns early when nothing changed, so no sync traffic is produced. The HUD event fires only
     * on a false-to-true latch transition, and both keys are always dirtied together.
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
     * Setter for incoming state: it clamps negatives to 0 and neither marks dirty nor emits the
     * overheat event.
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

    /**
     * Rejects null, NaN, infinities and values outside ±1.5; snapping is left to sanitizeOffset.
     */
    private boolean validOffset(Double value) {
        return value != null
                && Double.isFinite(value)
                && value >= OFFSET_MIN
                && value <= OFFSET_MAX;
    }

    /**
     * Non-finite input becomes 0.0. Otherwise it snaps, then clamps: 0.1 / 0.0625 = 1.6, which
     * rounds to 2, giving 0.125; 2.0 snaps to 2.0, then clamps to 1.5.
     */
    private static double sanitizeOffset(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(OFFSET_MIN, Math.min(OFFSET_MAX, snapOffset(value)));
    }

    private static double snapOffset(double value) {
        return Math.round(value / OFFSET_STEP) * OFFSET_STEP;
    }

    // Sideways shift of a barrel so that parallel barrels sit centred around the mount.
    private static double barrelLateralShift(int barrelIndex, int parallelCount) {
        // The count is clamped to 1..3, so 5 behaves like 3. For two barrels, index 0 gets -0.125
        // and any other index +0.125; for three, indices 0, 1, 2 give -0.25, 0, 0.25.
        return switch (Math.max(1, Math.min(3, parallelCount))) {
            case 2 -> barrelIndex == 0 ? -BARREL_GAP * 0.5 : BARREL_GAP * 0.5;
            case 3 -> (barrelIndex - 1) * BARREL_GAP;
            default -> 0.0;
        };
    }

    /**
     * Mutates and returns the passed vector. The second check covers a fallback that is itself
     * near zero by forcing +Z before normalising.
     */
    protected static @NotNull Vector3d normalizeOrDefault(@NotNull Vector3d direction, @NotNull Vector3d fallback) {
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(fallback);
        }
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }
}
