/*
 * Base for launcher blocks on a physics body that hold a single item and fire from it on the
 * server tick. Fire requests come from redstone and from a Cimulink plant port. Edges queue burst
 * shots, and held inputs ask for continuous fire. These requests sit in atomic and volatile fields
 * that serverTick drains under a shared cooldown. Subclasses supply the ammo count, the payload
 * check and the launch itself. The inventory, remaining ammo and cooldown progress are exposed as
 * synced state. The plant port is registered on the first server tick, refreshed on every later
 * tick, and unregistered on each teardown path.
 */
package com.brabefen.taov.weapons.content.launcher;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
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
import com.brabefen.taov.weapons.content.ui.LdLibSelectorUtil;
import com.brabefen.taov.weapons.state.InventoryStateSnapshots;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSingleSlotLauncherBlockEntity extends OnPhysicsBodyBlockEntity implements PlantEndpointProvider {

    public static final StateKey<Integer> REMAINING_AMMO = StateKey.integer(
            TaovWeapons.id("single_slot_launcher/remaining_ammo"), 0);
    public static final StateKey<List<ItemStack>> INVENTORY = TaovWeaponStateKeys.itemStackList(
            TaovWeapons.id("single_slot_launcher/inventory"));
    public static final StateKey<Float> FIRE_COOLDOWN_PROGRESS = StateKey.floatKey(
            TaovWeapons.id("single_slot_launcher/fire_cooldown_progress"), 0f);

    /**
     * The inventory calls back into onInventoryChanged whenever its slot changes.
     */
    private final SingleSlotLauncherInventory inventory = new SingleSlotLauncherInventory(this);
    /**
     * A new random id is drawn for each instance; nothing here stores it.
     */
    private final EndpointId plantEndpointId = EndpointId.random();

    /**
     * Lets later ticks refresh the port instead of registering it again, and lets unregisterPlant
     * skip when nothing is registered.
     */
    private boolean plantRegistered;
    /**
     * While set, onInventoryChanged ignores changes, so applying a snapshot does not mark the
     * state dirty again.
     */
    private boolean loadingInventory;
    /**
     * The last redstone level, clamped to 0 to 15, used to detect rising edges.
     */
    private int latestSignal;
    /**
     * fireCooldownTicks counts down each tick, and fireCooldownMaxTicks holds the value it started
     * from. Progress is their ratio: after a launch with a 4-tick cooldown it reads 1.0, then 0.75
     * after one tick.
     */
    private int fireCooldownTicks;
    private int fireCooldownMaxTicks = 1;
    private float fireCooldownProgress;
    /**
     * The number of queued burst shots, capped at 8.
     */
    private final AtomicInteger pendingBurstShots = new AtomicInteger();
    /**
     * The previous plant burst input, so that only a false-to-true change queues a shot.
     */
    private final AtomicBoolean lastPlantBurstInput = new AtomicBoolean();
    private volatile boolean plantFireActive;
    private volatile int cachedRemainingAmmo;

    protected AbstractSingleSlotLauncherBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    @Override
    protected final void defineBodyState(@NotNull StateSchema.Builder builder) {
        // Only the inventory is persistent; cooldown progress is runtime-only, and the ammo count
        // is derived on demand.
        builder.field(INVENTORY)
                .persistent()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::inventorySnapshot, this::applyInventorySnapshot);
        builder.field(REMAINING_AMMO)
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .readOnly(this::remainingAmmo);
        builder.field(FIRE_COOLDOWN_PROGRESS)
                .runtime()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::fireCooldownProgress, this::applyFireCooldownProgress);
        // Subclass fields are added after the three base fields.
        defineLauncherState(builder);
    }

    @Override
    protected final void defineBodyCommands(@NotNull CommandRegistry commands) {
        defineLauncherCommands(commands);
    }

    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        ensureNetworkInfrastructure();
        return SingleSlotLauncherUiRenderer.render(this, player);
    }

    @Override
    protected void serverInitialize() {
        // latestSignal starts at 0, so a block that is already powered on load counts as a rising
        // edge and queues one burst shot unless redstone fires continuously.
        if (level != null) {
            onRedstoneUpdate(level.getBestNeighborSignal(worldPosition));
        }
        refreshRemainingAmmoCache();
        markRemainingAmmoDirty();
        refreshPlantRegistration();
    }

    @Override
    protected void serverTick() {
        // The first call registers the plant port; every later call refreshes it with a freshly
        // built port object.
        refreshPlantRegistration();
        refreshRemainingAmmoCache();
        if (fireCooldownTicks > 0) {
            fireCooldownTicks--;
        }
        updateFireCooldownProgress();
        // A burst shot and a continuous shot may both be tried in the same tick. The second is
        // blocked by the cooldown the first sets, unless canAttemptFireWhileCoolingDown allows it.
        // A queued burst shot stays queued until the cooldown lets it fire.
        if ((fireCooldownTicks <= 0 || canAttemptFireWhileCoolingDown("burst")) && consumeBurstShot()) {
            tryFireOnce("burst");
        }
        // This runs every tick while the input is held; tryFireOnce applies the cooldown gate.
        if (shouldFireContinuously()) {
            tryFireOnce("continuous");
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Each teardown hook unregisters first; unregisterPlant does nothing once plantRegistered
        // is false, so repeated calls are no-ops.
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

    @Override
    public void destroy() {
        unregisterPlant();
        super.destroy();
    }

    public SingleSlotLauncherInventory inventory() {
        return inventory;
    }

    public ItemStack insertOuterStack(@NotNull ItemStack stack, boolean simulate) {
        return inventory.insertItem(SingleSlotLauncherInventory.SLOT, stack, simulate);
    }

    public ItemStack extractOuterStack(boolean simulate) {
        // The whole stack is extracted, which is at most one item given the slot limit.
        ItemStack stack = inventory.getStackInSlot(SingleSlotLauncherInventory.SLOT);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return inventory.extractItem(SingleSlotLauncherInventory.SLOT, stack.getCount(), simulate);
    }

    public void dropInventory() {
        // Items are dropped only on the server.
        if (level == null || level.isClientSide()) {
            return;
        }
        ItemStack stack = inventory.getStackInSlot(SingleSlotLauncherInventory.SLOT);
        if (stack.isEmpty()) {
            return;
        }
        // A copy is dropped before the slot is cleared. Clearing the slot goes through
        // ItemStackHandler, which reports the change to onInventoryChanged.
        Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack.copy());
        inventory.setStackInSlot(SingleSlotLauncherInventory.SLOT, ItemStack.EMPTY);
    }

    public void onInventoryChanged() {
        // Changes caused by applyInventorySnapshot are skipped.
        if (loadingInventory) {
            return;
        }
        setChanged();
        markStateDirty(INVENTORY);
        markRemainingAmmoDirty();
    }

    public void onRedstoneUpdate(int signal) {
        // Only a change from 0 to a positive level is a rising edge: 0 to 7 queues a shot, 7 to 12
        // does not.
        int clamped = Math.max(0, Math.min(15, signal));
        boolean rising = latestSignal <= 0 && clamped > 0;
        latestSignal = clamped;
        // In continuous mode, shouldFireContinuously reads latestSignal each tick instead of
        // queuing shots.
        if (rising && !redstoneFiresContinuously()) {
            requestBurstFire();
        }
    }

    public void setPlantFireActive(boolean active) {
        plantFireActive = active;
    }

    public void setPlantBurstInput(boolean active) {
        // getAndSet both records the new input and returns the old one in one step, so a held
        // input queues only one shot.
        boolean previous = lastPlantBurstInput.getAndSet(active);
        if (active && !previous) {
            requestBurstFire();
        }
    }

    /**
     * Called on every server tick to refresh the cache.
     */
    public abstract int remainingAmmo();

    /**
     * Returns the value from the last serverInitialize or serverTick, without calling
     * remainingAmmo.
     */
    public int cachedRemainingAmmo() {
        return cachedRemainingAmmo;
    }

    public float fireCooldownProgress() {
        return fireCooldownProgress;
    }

    public abstract boolean canAcceptOuterStack(@NotNull ItemStack stack);

    public abstract @NotNull String uiTextPrefix();

    public @NotNull Optional<ModeSelectorConfig> modeSelectorConfig() {
        return Optional.empty();
    }

    public @NotNull Optional<ModeToggleGroupConfig> modeToggleGroupConfig() {
        return Optional.empty();
    }

    protected abstract @NotNull ComponentTypeId plantComponentType();

    protected ComponentSchema plantSchema() {
        return SingleSlotLauncherPlantPort.SCHEMA;
    }

    protected void defineLauncherState(@NotNull StateSchema.Builder builder) {
    }

    protected void defineLauncherCommands(@NotNull CommandRegistry commands) {
    }

    protected boolean redstoneFiresContinuously() {
        return false;
    }

    protected int fireIntervalTicks() {
        return 1;
    }

    /**
     * Defaults to fireIntervalTicks. tryFireOnce raises any result below 1 to 1.
     */
    protected int fireCooldownTicksAfterLaunch(@NotNull String reason) {
        return fireIntervalTicks();
    }

    /**
     * reason is "burst" or "continuous", as passed by serverTick.
     */
    protected boolean canAttemptFireWhileCoolingDown(@NotNull String reason) {
        return false;
    }

    protected abstract boolean hasPayload();

    /**
     * Returning false means nothing was launched, so no cooldown starts and no state is marked
     * dirty.
     */
    protected abstract boolean launchPayload(@NotNull ServerLevel level, @NotNull String reason);

    protected void markRemainingAmmoDirty() {
        markStateDirty(REMAINING_AMMO);
    }

    private void refreshRemainingAmmoCache() {
        cachedRemainingAmmo = remainingAmmo();
    }

    private @NotNull List<ItemStack> inventorySnapshot() {
        return InventoryStateSnapshots.snapshot(inventory, 1);
    }

    private void applyInventorySnapshot(@NotNull List<ItemStack> snapshot) {
        // The finally block clears the flag even if apply throws; onInventoryLoaded runs only
        // after a successful apply.
        loadingInventory = true;
        try {
            InventoryStateSnapshots.apply(inventory, 1, snapshot);
        } finally {
            loadingInventory = false;
        }
        onInventoryLoaded();
    }

    protected void onInventoryLoaded() {
    }

    private boolean shouldFireContinuously() {
        // && binds tighter than ||, so an active plant input fires even without redstone, while a
        // redstone signal fires only in continuous mode.
        return plantFireActive || redstoneFiresContinuously() && latestSignal > 0;
    }

    private void requestBurstFire() {
        // A request made while 8 shots are already queued leaves the count at 8.
        pendingBurstShots.updateAndGet(value -> Math.min(value + 1, 8));
    }

    private boolean consumeBurstShot() {
        // The compare-and-set loop decrements only from a positive value and retries if another
        // writer changed the count in between; at 0 it returns false and leaves the count alone.
        int current;
        do {
            current = pendingBurstShots.get();
            if (current <= 0) {
                return false;
            }
        } while (!pendingBurstShots.compareAndSet(current, current - 1));
        return true;
    }

    private void tryFireOnce(@NotNull String reason) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (fireCooldownTicks > 0 && !canAttemptFireWhileCoolingDown(reason)) {
            return;
        }
        if (!hasPayload()) {
            return;
        }
        if (!launchPayload(serverLevel, reason)) {
            return;
        }
        // The cooldown is at least one tick, and it is stored as the maximum, so progress restarts
        // at 1.0.
        fireCooldownTicks = Math.max(1, fireCooldownTicksAfterLaunch(reason));
        fireCooldownMaxTicks = fireCooldownTicks;
        updateFireCooldownProgress();
        // The inventory is marked dirty because a launch may have changed the slot contents.
        markStateDirty(INVENTORY);
        markRemainingAmmoDirty();
        setChanged();
    }

    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        SingleSlotLauncherPlantPort plantPort = new SingleSlotLauncherPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    private void updateFireCooldownProgress() {
        // Progress is ticks divided by max, clamped to 0 to 1; for example, 3 of 4 ticks gives
        // 0.75. A change at or below 1e-6 is ignored, so the state is not marked dirty again.
        float next = Math.clamp((float) fireCooldownTicks / Math.max(1, fireCooldownMaxTicks), 0f, 1f);
        if (Math.abs(next - fireCooldownProgress) <= 0.000001f) {
            return;
        }
        fireCooldownProgress = next;
        markStateDirty(FIRE_COOLDOWN_PROGRESS);
    }

    private void applyFireCooldownProgress(float value) {
        // A non-finite incoming value becomes 0.
        fireCooldownProgress = Float.isFinite(value) ? Math.clamp(value, 0f, 1f) : 0f;
    }

    public record ModeSelectorConfig(
            StateKey<Integer> stateKey,
            CommandKey<Integer> commandKey,
            List<Integer> candidates,
            Function<Integer, Component> display,
            Component label
    ) {
        public ModeSelectorConfig {
            // candidates is copied into an immutable list, and null becomes empty. display falls
            // back to a generic value text, and then it is wrapped by nullableDisplay.
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            if (display == null) {
                display = value -> TaovWeapons.UI_TEXT.text("common.value", value);
            }
            label = label == null ? Component.empty() : label;
            display = LdLibSelectorUtil.nullableDisplay(display);
        }
    }

    public record ModeToggleGroupConfig(
            StateKey<Integer> stateKey,
            CommandKey<Integer> commandKey,
            List<ModeToggleOption> options,
            Component label
    ) {
        public ModeToggleGroupConfig {
            options = options == null ? List.of() : List.copyOf(options);
            label = label == null ? Component.empty() : label;
        }
    }

    public record ModeToggleOption(
            int bit,
            ItemStack icon,
            Component label
    ) {
        public ModeToggleOption {
            // A null icon becomes EMPTY, and any other icon is copied.
            icon = icon == null ? ItemStack.EMPTY : icon.copy();
            label = label == null ? Component.empty() : label;
        }
    }
}
