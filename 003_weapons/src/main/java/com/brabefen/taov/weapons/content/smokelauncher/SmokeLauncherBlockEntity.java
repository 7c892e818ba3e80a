/*
 * Runs a smoke launcher mounted on a physics body, turning fire requests into spawned projectiles.
 * Redstone rising edges and the plant fire and burst inputs each add to an atomic queue capped at
 * eight, and every server tick removes at most one request and tries one shot. A shot uses a
 * creative munition from any slot first, or else polls inventory ammo and maps it to a projectile.
 * It then builds the muzzle position and velocity from the aim angles, the offsets and the body's
 * motion, spawns the projectile, tags it and starts a cooldown taken from the payload reaction.
 * Aim and offset values are clamped and snapped by their setters and exposed through the state
 * schema and set-field commands, while the plant port is re-registered each tick and removed by
 * every teardown hook.
 */
package com.brabefen.taov.weapons.content.smokelauncher;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.airweapon.identity.AirWeaponIds;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibLaunchTags;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibSourceBodies;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.launcher.PreparedLaunchPayload;
import com.brabefen.taov.weapons.content.reaction.PayloadReactions;
import com.brabefen.taov.weapons.content.reaction.SmokeLauncherPayloadReaction;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.state.InventoryStateSnapshots;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SmokeLauncherBlockEntity extends OnPhysicsBodyBlockEntity
        implements PlantEndpointProvider, SmokeLauncherInventory.Owner, WeaponHudBindable {

    /* ─── Mechanical constants ─── */

    public static final double OFFSET_MIN = -1.5;
    public static final double OFFSET_MAX = 1.5;
    /**
     * The sanitize step that offsets snap to: a setter given 0.1 computes round(0.1 / 0.0625) =
     * round(1.6) = 2, giving 0.125.
     */
    public static final double OFFSET_STEP = 0.0625;

    /**
     * Both ends pass validYaw, so -180 and 180 are accepted and point the same way.
     */
    public static final double YAW_MIN = -180.0;
    public static final double YAW_MAX = 180.0;

    public static final double PITCH_MIN = -85.0;
    public static final double PITCH_MAX = 85.0;

    /**
     * Angles are rounded to whole degrees by sanitize, so a yaw of 12.6 is stored as 13.
     */
    public static final double ANGLE_STEP = 1.0;

    /**
     * Used only by renderOffset, which moves the drawn launcher half a unit further along the
     * front axis than the firing anchor.
     */
    public static final double RENDER_FACE_OFFSET = 0.5;

    /**
     * Distance along the local launch direction from the anchor to the point where a projectile
     * spawns.
     */
    public static final double SPAWN_FORWARD_OFFSET = 0.75;
    /**
     * Per-second speed, multiplied by the reaction's velocity multiplier before launchKinematics
     * converts it to per-tick units.
     */
    public static final double PROJECTILE_SPEED = 80.0;
    /**
     * Used as the cooldown inside DEFAULT_REACTION and as the starting denominator for cooldown
     * progress, before any shot has set one.
     */
    public static final int FIRE_COOLDOWN_TICKS = 140;
    /**
     * Cap on queued requests: with eight already pending, requestFire leaves the count at eight.
     */
    public static final int PENDING_SHOT_LIMIT = 8;
    /**
     * Reported by remainingAmmo whenever a creative smoke munition sits in any slot, in place of a
     * real count.
     */
    public static final int INFINITE_REMAINING_AMMO = 9999;

    /**
     * Converts per-second velocity to per-tick velocity at 20 ticks a second: 80 × 0.05 = 4 per
     * tick.
     */
    private static final double SECONDS_TO_TICKS = 0.05;
    /**
     * Compared with squared lengths in normalizeOrDefault, so a vector shorter than 1e-4 counts as
     * zero.
     */
    private static final double DIRECTION_EPSILON = 1.0e-8;
    private static final int LAUNCH_TAG_TTL_TICKS = 8;
    private static final ResourceLocation LAUNCHER_ID = TaovWeapons.id("smoke_launcher");
    /**
     * Passed to PayloadReactions.smokeLauncher as the fallback reaction, so every shot gets a
     * cooldown and launch multiplier.
     */
    private static final SmokeLauncherPayloadReaction DEFAULT_REACTION = SmokeLauncherPayloadReaction.fallback(
            FIRE_COOLDOWN_TICKS, 1.0, 1.0
    );

    /**
     * Persisted and synced to UI and render through a four-slot snapshot; unlike the aim fields it
     * is not marked editable.
     */
    public static final StateKey<List<ItemStack>> INVENTORY = TaovWeaponStateKeys.itemStackList(
            TaovWeapons.id("smoke_launcher/inventory")
    );

    public static final StateKey<Double> YAW_DEGREES = StateKey.doubleKey(
            TaovWeapons.id("smoke_launcher/yaw_degrees"), 0.0
    );

    public static final StateKey<Double> PITCH_DEGREES = StateKey.doubleKey(
            TaovWeapons.id("smoke_launcher/pitch_degrees"), 0.0
    );

    public static final StateKey<Double> HORIZONTAL_OFFSET = StateKey.doubleKey(
            TaovWeapons.id("smoke_launcher/horizontal_offset"), 0.0
    );

    public static final StateKey<Double> VERTICAL_OFFSET = StateKey.doubleKey(
            TaovWeapons.id("smoke_launcher/vertical_offset"), 0.0
    );

    public static final StateKey<Double> FORWARD_OFFSET = StateKey.doubleKey(
            TaovWeapons.id("smoke_launcher/forward_offset"), 0.0
    );
    /**
     * Declared runtime rather than persistent, so progress is recomputed from fireCooldownTicks
     * and not restored from save data.
     */
    public static final StateKey<Float> FIRE_COOLDOWN_PROGRESS = StateKey.floatKey(
            TaovWeapons.id("smoke_launcher/fire_cooldown_progress"), 0.0F
    );
    /**
     * Persisted but given no sync target, so the binding is saved without being sent to UI or
     * render.
     */
    public static final StateKey<WeaponHudBinding> HUD_SEAT = WeaponHudStateKeys.binding(
            TaovWeapons.id("smoke_launcher/hud_seat")
    );

    /**
     * Each command key is tied to its state key here and registered in defineBodyCommands to set
     * that same field.
     */
    public static final CommandKey<Double> SET_YAW_DEGREES = CommandKey.fromState(
            TaovWeapons.id("smoke_launcher/set_yaw_degrees"), YAW_DEGREES
    );

    public static final CommandKey<Double> SET_PITCH_DEGREES = CommandKey.fromState(
            TaovWeapons.id("smoke_launcher/set_pitch_degrees"), PITCH_DEGREES
    );

    public static final CommandKey<Double> SET_HORIZONTAL_OFFSET = CommandKey.fromState(
            TaovWeapons.id("smoke_launcher/set_horizontal_offset"), HORIZONTAL_OFFSET
    );

    public static final CommandKey<Double> SET_VERTICAL_OFFSET = CommandKey.fromState(
            TaovWeapons.id("smoke_launcher/set_vertical_offset"), VERTICAL_OFFSET
    );

    public static final CommandKey<Double> SET_FORWARD_OFFSET = CommandKey.fromState(
            TaovWeapons.id("smoke_launcher/set_forward_offset"), FORWARD_OFFSET
    );

    /* ─── Runtime fields ─── */

    private final SmokeLauncherInventory inventory = new SmokeLauncherInventory(this);
    /**
     * Created fresh with each instance and not a schema field, so the plant port gets a new id
     * every time the block entity is constructed.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Requested shots, increased by requestFire and decreased one per tick by consumePendingShot;
     * atomic updates keep concurrent increments and decrements from being lost.
     */
    private final AtomicInteger pendingShots = new AtomicInteger();
    /**
     * Previous plant input levels, kept so only a false-to-true change queues a shot.
     */
    private final AtomicBoolean lastPlantFireInput = new AtomicBoolean();
    private final AtomicBoolean lastPlantBurstInput = new AtomicBoolean();

    /**
     * Set while a snapshot is applied so onInventoryChanged does not mark the inventory dirty
     * during that load.
     */
    private boolean loadingInventory;
    private boolean plantRegistered;
    /**
     * Last clamped redstone level, compared with the next one to detect rising edges.
     */
    private int latestSignal;
    /**
     * Ticks left before another shot may fire; zero means ready.
     */
    private int fireCooldownTicks;
    /**
     * Length of the last cooldown, the denominator for fireCooldownProgress.
     */
    private int fireCooldownMaxTicks = SmokeLauncherBlockEntity.FIRE_COOLDOWN_TICKS;
    private float fireCooldownProgress;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;

    private double yawDegrees;
    private double pitchDegrees;
    private double horizontalOffset;
    private double verticalOffset;
    private double forwardOffset;

    /**
     * Refreshed each tick and on inventory changes; volatile so readers on other threads see the
     * latest write without recounting slots.
     */
    private volatile int cachedRemainingAmmo;

    public SmokeLauncherBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SmokeLauncherBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.SMOKE_LAUNCHER.get(), pos, state);
    }

    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    @Override
    protected String defaultDeviceName() {
        return "Smoke Launcher";
    }

    @Override
    public @NotNull String uiTextPrefix() {
        return "smoke_launcher";
    }

    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder builder) {
        // Aim and offset fields are editable and validated, while INVENTORY and HUD_SEAT are only
        // bound; values passing validation still go through the sanitizing setters.
        builder.field(INVENTORY).persistent().sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::inventorySnapshot, this::applyInventorySnapshot);
        builder.field(YAW_DEGREES).persistent().editable().sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validYaw).bind(this::yawDegrees, this::setYawDegrees);
        builder.field(PITCH_DEGREES).persistent().editable().sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validPitch).bind(this::pitchDegrees, this::setPitchDegrees);
        builder.field(HORIZONTAL_OFFSET).persistent().editable().sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validOffset).bind(this::horizontalOffset, this::setHorizontalOffset);
        builder.field(VERTICAL_OFFSET).persistent().editable().sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validOffset).bind(this::verticalOffset, this::setVerticalOffset);
        builder.field(FORWARD_OFFSET).persistent().editable().sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(this::validOffset).bind(this::forwardOffset, this::setForwardOffset);
        // Cooldown progress syncs only to the renderer and is never saved.
        builder.field(FIRE_COOLDOWN_PROGRESS).runtime().sync(SyncTarget.RENDER)
                .bind(this::fireCooldownProgress, this::applyFireCooldownProgress);
        builder.field(HUD_SEAT).persistent().bind(() -> hudBinding, this::applyHudBinding);
    }

    @Override
    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_YAW_DEGREES, YAW_DEGREES);
        commands.registerSetField(SET_PITCH_DEGREES, PITCH_DEGREES);
        commands.registerSetField(SET_HORIZONTAL_OFFSET, HORIZONTAL_OFFSET);
        commands.registerSetField(SET_VERTICAL_OFFSET, VERTICAL_OFFSET);
        commands.registerSetField(SET_FORWARD_OFFSET, FORWARD_OFFSET);
    }

    /* ─── Lifecycle ─── */

    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        // Network infrastructure is ensured before the UI is built from this block entity.
        ensureNetworkInfrastructure();
        return SmokeLauncherUiRenderer.render(this, player);
    }

    @Override
    protected void serverInitialize() {
        // latestSignal starts at zero, so a block that is already powered when it initializes
        // counts as a rising edge and queues one shot.
        if (level != null) {
            onRedstoneUpdate(level.getBestNeighborSignal(worldPosition));
        }
        refreshRemainingAmmoCache();
        refreshPlantRegistration();
    }

    @Override
    protected void serverTick() {
        // Registration and the ammo cache are refreshed before firing. A pending request is
        // removed whenever one exists, even if tryFireOnce then returns early for cooldown or lack
        // of ammo, so requests made during a cooldown drain at one per tick. Because the decrement
        // comes first, a 140-tick cooldown set on tick T reaches zero and allows a shot on tick
        // T+140.
        refreshPlantRegistration();
        refreshRemainingAmmoCache();
        if (fireCooldownTicks > 0) {
            fireCooldownTicks--;
        }
        if (consumePendingShot()) {
            tryFireOnce();
        }
        updateFireCooldownProgress();
    }

    @Override
    protected void serverLazyTick() {
        // The HUD lease is republished on the slower lazy tick rather than on every tick.
        publishWeaponHudLease();
    }

    @Override
    public void onChunkUnloaded() {
        // unregisterPlant does nothing unless a port is registered, so several of these hooks
        // running in turn only unregister once.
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
        // Only destroy also withdraws the HUD lease; unload, invalidate and remove keep it.
        withdrawWeaponHudLease();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // Written through state() so the bound setter applyHudBinding stores it in hudBinding.
        state().set(HUD_SEAT, binding);
        // A binding with seats publishes the lease, and an empty one withdraws it.
        if (!binding.seats().isEmpty()) {
            publishWeaponHudLease();
        } else {
            withdrawWeaponHudLease();
        }
    }

    /* ─── Inventory ─── */

    public @NotNull SmokeLauncherInventory inventory() {
        return inventory;
    }

    @Override
    public void onInventoryChanged() {
        // applyInventorySnapshot refreshes the cache itself after loading, so skipping here avoids
        // marking INVENTORY dirty while it is being loaded.
        if (loadingInventory) {
            return;
        }
        refreshRemainingAmmoCache();
        setChanged();
        markStateDirty(INVENTORY);
    }

    public int remainingAmmo() {
        // A creative supply overrides the real count, so mixed inventories report 9999.
        if (hasCreativeSmokeSupply()) {
            return INFINITE_REMAINING_AMMO;
        }
        return inventory.ammunitionCount();
    }

    public int cachedRemainingAmmo() {
        return cachedRemainingAmmo;
    }

    public float fireCooldownProgress() {
        return fireCooldownProgress;
    }

    /* ─── External triggers ─── */

    public void onRedstoneUpdate(int signal) {
        // The signal is clamped to 0–15, and only a change from 0 to above 0 queues a shot: 0→7
        // fires, 7→15 does not, and 15→0 re-arms.
        int clamped = Math.max(0, Math.min(15, signal));
        boolean rising = latestSignal <= 0 && clamped > 0;
        latestSignal = clamped;
        if (rising) {
            requestFire();
        }
    }

    public void setPlantFireActive(boolean active) {
        // getAndSet returns the old value, so a held input queues exactly one shot until it goes
        // false again.
        boolean previous = lastPlantFireInput.getAndSet(active);
        if (active && !previous) {
            requestFire();
        }
    }

    public void setPlantBurstInput(boolean active) {
        boolean previous = lastPlantBurstInput.getAndSet(active);
        if (active && !previous) {
            requestFire();
        }
    }

    public void dropInventory() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Each non-empty slot is dropped as a copy at the block's corner coordinates and then
        // cleared, leaving the inventory empty; client calls do nothing.
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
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

    /* ─── Mechanical accessors ─── */

    public double yawDegrees() {
        return yawDegrees;
    }

    public double pitchDegrees() {
        return pitchDegrees;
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

    public void setYawDegrees(double value) {
        // Setters clamp and snap instead of rejecting, so a direct call with 200 stores a yaw of
        // 180 and NaN stores 0.
        this.yawDegrees = sanitizeYaw(value);
        markStateDirty(YAW_DEGREES);
    }

    public void setPitchDegrees(double value) {
        this.pitchDegrees = sanitizePitch(value);
        markStateDirty(PITCH_DEGREES);
    }

    public void setHorizontalOffset(double value) {
        this.horizontalOffset = sanitizeOffset(value);
        markStateDirty(HORIZONTAL_OFFSET);
    }

    public void setVerticalOffset(double value) {
        this.verticalOffset = sanitizeOffset(value);
        markStateDirty(VERTICAL_OFFSET);
    }

    public void setForwardOffset(double value) {
        this.forwardOffset = sanitizeOffset(value);
        markStateDirty(FORWARD_OFFSET);
    }

    public @NotNull Vector3d launchDirectionLocal() {
        // The angles are turned into a vector on the front, left and up axes: yaw swings from
        // front toward left and pitch lifts toward up. Yaw 0 and pitch 0 give front, while yaw 90
        // and pitch 0 give left.
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double cosPitch = Math.cos(pitch);

        Vector3d direction = frontLocal()
                .mul(Math.cos(yaw) * cosPitch, new Vector3d());
        direction.add(leftLocal().mul(Math.sin(yaw) * cosPitch, new Vector3d()));
        direction.add(upLocal().mul(Math.sin(pitch), new Vector3d()));

        // A near-zero result falls back to the front axis.
        return normalizeOrDefault(direction, new Vector3d(frontLocal()));
    }

    public @NotNull Vector3d launchDirectionWorld(@NotNull PhysicsBodyView view) {
        // The local direction is rotated into world axes by the body transform, with +Z used if
        // the result is near zero.
        Vector3d direction = view.bodyToWorld().transformDirection(launchDirectionLocal(), new Vector3d());
        return normalizeOrDefault(direction, new Vector3d(0.0, 0.0, 1.0));
    }

    public @NotNull Vector3d anchorOffset() {
        // Sums each offset along its local axis, left for horizontal, up for vertical and front
        // for forward, without normalizing.
        Vector3d offset = leftLocal().mul(horizontalOffset, new Vector3d());
        offset.add(upLocal().mul(verticalOffset, new Vector3d()));
        offset.add(frontLocal().mul(forwardOffset, new Vector3d()));
        return offset;
    }

    public @NotNull Vector3d renderOffset() {
        return anchorOffset().add(frontLocal().mul(RENDER_FACE_OFFSET, new Vector3d()));
    }

    /* ─── Helpers ─── */

    private void requestFire() {
        // Increments by one but never above PENDING_SHOT_LIMIT.
        pendingShots.updateAndGet(value -> Math.min(value + 1, PENDING_SHOT_LIMIT));
    }

    private boolean consumePendingShot() {
        // Compare-and-set loop: the count never drops below zero, and a lost race rereads the
        // value and retries.
        while (true) {
            int current = pendingShots.get();
            if (current <= 0) {
                return false;
            }
            if (pendingShots.compareAndSet(current, current - 1)) {
                return true;
            }
        }
    }

    private void tryFireOnce() {
        // Firing happens only on a server level with the cooldown at zero; otherwise the consumed
        // request is simply dropped.
        if (!(level instanceof ServerLevel serverLevel) || fireCooldownTicks > 0) {
            return;
        }

        Optional<PreparedLaunchPayload> maybePayload = nextPayload();
        if (maybePayload.isEmpty()) {
            return;
        }

        PreparedLaunchPayload payload = maybePayload.orElseThrow();
        TaovShaolibPayloadMapper.MappedProjectile mappedProjectile = payload.projectile();
        // The reaction is looked up by launcher id and projectile resource id, with
        // DEFAULT_REACTION as the fallback, and it supplies both the speed multiplier and the
        // cooldown.
        SmokeLauncherPayloadReaction reaction = PayloadReactions.smokeLauncher(
                LAUNCHER_ID,
                mappedProjectile.resourceId(),
                DEFAULT_REACTION
        );
        LaunchKinematics kinematics = launchKinematics(reaction.launchVelocityMultiplier());

        Optional<ProjectileHandle<?>> handle = mappedProjectile.spawn(
                serverLevel,
                kinematics.position(),
                kinematics.velocity(),
                kinematics.angularVelocity(),
                kinematics.direction()
        );

        // On a failed spawn, ammo taken from the inventory is put back and no cooldown starts, so
        // a later request can retry at once.
        if (handle.isEmpty()) {
            payload.restoreIfConsumed();
            TaovWeapons.LOGGER.warn(
                    "Smoke launcher fire failed for {} from {}",
                    mappedProjectile.id(),
                    this.getBlockPos().toShortString()
            );
            return;
        }

        ProjectileHandle<?> projectile = handle.orElseThrow();
        // The physics body id is both written into the launch tags and marked as a source body on
        // the projectile.
        Optional<BodyId> fireBody = physicsBodyId();
        Optional<UUID> fireBodyId = TaovShaolibSourceBodies.primarySourceBodyId(fireBody);
        TaovShaolibLaunchTags.write(
                projectile,
                AirWeaponIds.fromBlockEntity(this),
                worldPosition,
                fireBodyId,
                mappedProjectile.id(),
                "smoke_launcher",
                0.0D
        );
        TaovShaolibSourceBodies.markSourceBodies(projectile, fireBody);
        // The launch sound pitch varies randomly between 0.85 and 1.0.
        serverLevel.playSound(
                null,
                worldPosition,
                SoundEvents.DISPENSER_LAUNCH,
                SoundSource.BLOCKS,
                1.0f,
                0.85f + serverLevel.random.nextFloat() * 0.15f
        );
        // The maximum is reset along with the cooldown, so progress starts at 1 and falls to 0.
        fireCooldownTicks = reaction.cooldownTicks();
        fireCooldownMaxTicks = fireCooldownTicks;
        refreshRemainingAmmoCache();
        markStateDirty(INVENTORY);
        setChanged();
    }

    private @NotNull Optional<PreparedLaunchPayload> nextPayload() {
        // Creative payloads take priority, so real ammo is never polled while any slot holds a
        // creative munition that maps to a projectile.
        Optional<PreparedLaunchPayload> creative = nextCreativePayload();
        if (creative.isPresent()) {
            return creative;
        }

        // poll removes the ammo up front; an item that fails to map is restored at once, and a
        // mapped one carries a restore callback in case the spawn fails.
        SmokeLauncherInventory.PolledAmmo ammo = inventory.poll();
        if (ammo == null) {
            return Optional.empty();
        }

        Optional<TaovShaolibPayloadMapper.MappedProjectile> mapped =
                TaovShaolibPayloadMapper.smoke(ammo.stack());
        if (mapped.isEmpty()) {
            inventory.restore(ammo);
            TaovWeapons.LOGGER.warn(
                    "Smoke launcher cannot map payload item {}",
                    BuiltInRegistries.ITEM.getKey(ammo.stack().getItem())
            );
            return Optional.empty();
        }
        return Optional.of(PreparedLaunchPayload.consumed(mapped.orElseThrow(), ammo.stack(), () -> inventory.restore(ammo)));
    }

    private @NotNull Optional<PreparedLaunchPayload> nextCreativePayload() {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            // Returns a virtual payload for the first slot whose creative spec allows
            // smoke-launcher fire and maps by id, leaving the stack in place.
            if (!CreativeMunitionItem.is(stack)) {
                continue;
            }
            CreativeMunitionSpec spec = CreativeMunitionItem.spec(stack);
            if (!spec.canFireFromSmokeLauncher()) {
                continue;
            }
            Optional<TaovShaolibPayloadMapper.MappedProjectile> mapped =
                    TaovShaolibPayloadMapper.byId(spec.munitionType().id(), spec.payloadTraits());
            if (mapped.isPresent()) {
                return Optional.of(PreparedLaunchPayload.virtual(mapped.orElseThrow(), stack));
            }
        }
        return Optional.empty();
    }

    /**
     * Checks only the spec flag, not whether byId can map the munition.
     */
    private boolean hasCreativeSmokeSupply() {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (CreativeMunitionItem.is(stack) && CreativeMunitionItem.spec(stack).canFireFromSmokeLauncher()) {
                return true;
            }
        }
        return false;
    }

    private @NotNull LaunchKinematics launchKinematics(double velocityMultiplier) {
        // The muzzle is found in model coordinates (body position plus anchor offset, then 0.75
        // along the local launch direction), converted to body and then world space, and its
        // body-space position serves as the lever arm.
        PhysicsBodyView view = readSelfPhysics();
        Vector3d direction = launchDirectionWorld(view);
        Vector3d anchorModel = positionModel().add(anchorOffset(), new Vector3d());
        Vector3d muzzleModel = new Vector3d(anchorModel).fma(SPAWN_FORWARD_OFFSET, launchDirectionLocal());

        Vector3d muzzleBody = view.modelToBodyPosition(muzzleModel, new Vector3d());
        Vector3d position = view.bodyToWorld().transformPosition(muzzleBody, new Vector3d());
        Vector3d radiusWorld = view.bodyToWorld().transformDirection(
                new Vector3d(muzzleBody),
                new Vector3d()
        );

        // The projectile inherits the body's angular velocity as its own spin.
        Vector3d angularVelocity = new Vector3d(view.omega());
        Vector3d velocity = new Vector3d(direction).mul(PROJECTILE_SPEED * velocityMultiplier);
        // The term omega × radius adds the tangential speed of the muzzle on a spinning body. The
        // radius runs from the body's centre of mass to the muzzle, in world axes, so a shot from a
        // turning craft keeps the sideways motion of its barrel.
        velocity.add(new Vector3d(view.omega()).cross(radiusWorld));
        // The body's linear velocity is added before the whole sum is scaled to per tick; from a
        // body at rest with multiplier 1 the speed is 80 × 0.05 = 4 per tick.
        velocity.add(view.velocity());
        velocity.mul(SECONDS_TO_TICKS);

        return new LaunchKinematics(
                toVec3(position),
                toVec3(velocity),
                toVec3(angularVelocity),
                toVec3(direction)
        );
    }
    private void refreshRemainingAmmoCache() {
        cachedRemainingAmmo = remainingAmmo();
    }

    private void updateFireCooldownProgress() {
        // Progress is remaining ticks over the last cooldown length, with the denominator at least
        // 1: 70 of 140 gives 0.5. Changes of 1e-6 or less are skipped so an idle launcher does not
        // mark state dirty every tick.
        float next = (float) fireCooldownTicks / Math.max(1, fireCooldownMaxTicks);
        if (Math.abs(next - fireCooldownProgress) <= 1.0e-6F) {
            return;
        }
        fireCooldownProgress = next;
        markStateDirty(FIRE_COOLDOWN_PROGRESS);
    }

    private void applyFireCooldownProgress(float value) {
        // Incoming progress is clamped to 0–1, and NaN or infinite values become 0.
        fireCooldownProgress = Float.isFinite(value) ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }

    private @NotNull List<ItemStack> inventorySnapshot() {
        // Snapshots and applies exactly four slots.
        return InventoryStateSnapshots.snapshot(inventory, 4);
    }

    private void applyInventorySnapshot(@NotNull List<ItemStack> snapshot) {
        // The flag is cleared in finally so a failed apply cannot leave inventory-change handling
        // switched off.
        loadingInventory = true;
        try {
            InventoryStateSnapshots.apply(inventory, 4, snapshot);
        } finally {
            loadingInventory = false;
        }
        refreshRemainingAmmoCache();
    }

    private void refreshPlantRegistration() {
        if (level instanceof ServerLevel serverLevel) {
            CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
            // A new port object is built on every call; the first successful call registers it,
            // and later calls refresh it under the same endpoint id.
            SmokeLauncherPlantPort plantPort = new SmokeLauncherPlantPort(this, plantEndpointId);
            if (!plantRegistered) {
                levelRuntime.registerPlantPort(plantPort);
                plantRegistered = true;
            } else {
                levelRuntime.refreshPlantPort(plantPort);
            }
        }
    }

    private void unregisterPlant() {
        if (level instanceof ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }

    /* ─── Validation / sanitization ─── */

    private boolean validYaw(Double value) {
        // Validators reject null, non-finite and out-of-range values without snapping; snapping
        // happens only in the setters.
        return value != null
                && Double.isFinite(value)
                && value >= YAW_MIN
                && value <= YAW_MAX;
    }

    private boolean validPitch(Double value) {
        return value != null
                && Double.isFinite(value)
                && value >= PITCH_MIN
                && value <= PITCH_MAX;
    }

    private boolean validOffset(Double value) {
        return value != null
                && Double.isFinite(value)
                && value >= OFFSET_MIN
                && value <= OFFSET_MAX;
    }

    private static double sanitizeYaw(double value) {
        return sanitize(value, YAW_MIN, YAW_MAX, ANGLE_STEP);
    }

    private static double sanitizePitch(double value) {
        return sanitize(value, PITCH_MIN, PITCH_MAX, ANGLE_STEP);
    }

    private static double sanitizeOffset(double value) {
        return sanitize(value, OFFSET_MIN, OFFSET_MAX, OFFSET_STEP);
    }

    /**
     * Non-finite values become 0, and others are clamped and then rounded to the step. An offset
     * of 1.49 gives round(23.84) = 24, which is 1.5, and every range bound is a whole multiple of
     * its step, so rounding never leaves the range.
     */
    private static double sanitize(double value, double min, double max, double step) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        double clamped = Math.max(min, Math.min(max, value));
        return Math.round(clamped / step) * step;
    }

    private static @NotNull Vector3d normalizeOrDefault(
            @NotNull Vector3d direction,
            @NotNull Vector3d fallback
    ) {
        // Two-stage fallback: the given fallback first, then +Z if that is also near zero, so
        // normalize never gets a zero vector.
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(fallback);
        }
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }

    private static @NotNull Vec3 toVec3(@NotNull Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Launch values converted to Minecraft Vec3 for the projectile spawn call.
     */
    private record LaunchKinematics(
            Vec3 position,
            Vec3 velocity,
            Vec3 angularVelocity,
            Vec3 direction
    ) {
    }
}
