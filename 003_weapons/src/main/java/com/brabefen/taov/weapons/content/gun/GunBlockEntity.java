/*
 * Runs a gun block mounted on a physics body that fires autocannon payloads taken from a linked
 * ammo block entity, found at a stored block offset. Firing is requested by a redstone signal or
 * by a plant port registered with the level's Cimulink runtime. Each server tick refreshes that
 * registration and the ammo cache, cools the heat, syncs the firing flag, and then hands off to
 * AutocannonLauncher.fire, which calls back through the Host methods for profiles, cooldown, heat
 * and launch geometry. Fields are declared in a state schema that persists them and syncs them to
 * UI and render. The client tick rebuilds a Bézier ammo-chain curve and spins the barrel.
 */
package com.brabefen.taov.weapons.content.gun;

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
import com.brabefen.taov.weapons.content.launcher.PreparedLaunchPayload;
import com.brabefen.taov.weapons.content.machinegun.AutocannonFiringProfile;
import com.brabefen.taov.weapons.content.machinegun.AutocannonHeatProfile;
import com.brabefen.taov.weapons.content.machinegun.AutocannonLaunchPoint;
import com.brabefen.taov.weapons.content.machinegun.AutocannonLauncher;
import com.brabefen.taov.weapons.content.machinegun.AutocannonPayloadSource;
import com.brabefen.taov.weapons.content.reaction.AutocannonPayloadReaction;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponSoundEvents;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;
import com.brabefen.taov.weapons.weaponhud.event.OverheatTriggeredHudEvent;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class GunBlockEntity extends OnPhysicsBodyBlockEntity
    implements PlantEndpointProvider, AutocannonLauncher.Host, WeaponHudBindable {

    /**
     * Static and shared by every gun, and replaced only through installClientSoundHooks. The
     * defaults do nothing, so ticks and removals are harmless until hooks are installed.
     */
    private static Consumer<GunBlockEntity> clientTickHook = source -> {
    };
    private static Consumer<GunBlockEntity> clientRemovalHook = source -> {
    };

    public static final int FIRE_INTERVAL_TICKS = 2;
    public static final double PROJECTILE_SPEED = 820.0;
    public static final double PROJECTILE_SPREAD = 0.65;
    public static final int HEAT_PER_SHOT = 9;
    public static final int HEAT_COOLDOWN_PER_TICK = 1;
    public static final int HEAT_LIMIT = 260;
    public static final double HEAT_SLOWDOWN_THRESHOLD = 0.8;
    public static final int OVERHEAT_PENALTY = 120;
    public static final double SPAWN_FACE_OFFSET = 2.5;
    public static final double BARREL_ROTATION_PER_TICK = 42.0;
    /**
     * Control offsets run from -4 to 4 in steps of 1/16, which allows 8 / 0.0625 + 1 = 129
     * distinct values after sanitizeControlOffset.
     */
    public static final double CONTROL_OFFSET_MIN = -4.0;
    public static final double CONTROL_OFFSET_MAX = 4.0;
    public static final double CONTROL_OFFSET_STEP = 0.0625;
    /**
     * Compared as a squared length against 16 * 16 = 256: (0,-16,0) gives 256 and is accepted,
     * while (10,10,10) gives 300 and is rejected.
     */
    public static final int MAX_CHAIN_OFFSET_DISTANCE = 16;

    private static final double SPREAD_SCALE = 0.0015 * 1.0;
    private static final double DIRECTION_EPSILON = 1.0E-8;
    private static final BlockPos DEFAULT_AMMO_OFFSET = new BlockPos(0, -1, 0);
    private static final ResourceLocation LAUNCHER_ID = TaovWeapons.id("gun");
    /**
     * Handed unchanged to the launcher through firingProfile(); the interval, speed and spread
     * come from the public constants above.
     */
    private static final AutocannonFiringProfile FIRING_PROFILE = new AutocannonFiringProfile(
        FIRE_INTERVAL_TICKS,
        PROJECTILE_SPEED,
        PROJECTILE_SPREAD,
        SPREAD_SCALE,
        "gun",
        4
    );
    private static final AutocannonHeatProfile HEAT_PROFILE = new AutocannonHeatProfile(
        HEAT_PER_SHOT,
        HEAT_COOLDOWN_PER_TICK,
        HEAT_LIMIT,
        HEAT_SLOWDOWN_THRESHOLD,
        OVERHEAT_PENALTY
    );
    /**
     * Returned by defaultAutocannonReaction(). Its cooldown and heat per shot equal
     * FIRE_INTERVAL_TICKS and HEAT_PER_SHOT.
     */
    private static final AutocannonPayloadReaction DEFAULT_REACTION = AutocannonPayloadReaction.fallback(
        FIRE_INTERVAL_TICKS,
        HEAT_PER_SHOT,
        1.0,
        1.0
    );

    /**
     * The defaults of these keys match the initial values of the backing fields, so an unset state
     * and a fresh instance agree.
     */
    public static final StateKey<BlockPos> TRACKED_AMMO_OFFSET = StateKey.blockPos(
        TaovWeapons.id("gun/tracked_ammo_offset"),
        DEFAULT_AMMO_OFFSET
    );
    public static final StateKey<Double> HORIZONTAL_OFFSET = StateKey.doubleKey(
        TaovWeapons.id("gun/horizontal_offset"),
        2.0
    );
    public static final StateKey<Double> VERTICAL_OFFSET = StateKey.doubleKey(
        TaovWeapons.id("gun/vertical_offset"),
        0.0
    );
    public static final StateKey<Integer> HEAT = StateKey.integer(
        TaovWeapons.id("gun/heat"),
        0
    );
    public static final StateKey<Boolean> OVERHEATED = StateKey.bool(
        TaovWeapons.id("gun/overheated"),
        false
    );
    public static final StateKey<Integer> REMAINING_AMMO = StateKey.integer(
        TaovWeapons.id("gun/remaining_ammo"),
        0
    );
    public static final StateKey<Boolean> FIRING = StateKey.bool(
        TaovWeapons.id("gun/firing"),
        false
    );
    public static final StateKey<WeaponHudBinding> HUD_SEAT = WeaponHudStateKeys.binding(
        TaovWeapons.id("gun/hud_seat")
    );

    /**
     * Derived from the state keys and registered in defineBodyCommands as plain set-field
     * commands, so they pass through the same validation as the fields.
     */
    public static final CommandKey<Double> SET_HORIZONTAL_OFFSET = CommandKey.fromState(
        TaovWeapons.id("gun/set_horizontal_offset"),
        HORIZONTAL_OFFSET
    );
    public static final CommandKey<Double> SET_VERTICAL_OFFSET = CommandKey.fromState(
        TaovWeapons.id("gun/set_vertical_offset"),
        VERTICAL_OFFSET
    );

    /**
     * Created in the field initializer and not part of the state schema, so every constructed
     * instance gets a new id.
     */
    private final EndpointId plantEndpointId = EndpointId.random();

    private boolean plantRegistered;
    private int latestSignal;
    /**
     * Volatile, so a write by setPlantFireActive on one thread is visible to shouldFire on
     * another.
     */
    private volatile boolean plantFireActive;

    private BlockPos trackedAmmoOffset = DEFAULT_AMMO_OFFSET;
    private double horizontalOffset = 2.0;
    private double verticalOffset = 0.0;

    private int heat;
    private boolean overheated;
    private int cachedRemainingAmmo;
    private boolean firingForRender;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;

    /**
     * Runtime only, since it is not in the schema. The setter keeps it non-negative.
     */
    private long nextFireGameTick;

    /**
     * Client-only render state, rebuilt or advanced in clientTick and never synced.
     */
    private double clientBarrelAngle;
    private AmmoChainRenderUtil.CurveData clientChain = AmmoChainRenderUtil.CurveData.EMPTY;

    public GunBlockEntity(
        @NotNull BlockEntityType<?> type,
        @NotNull BlockPos pos,
        @NotNull BlockState state
    ) {
        super(type, pos, state);
    }

    public GunBlockEntity(
        @NotNull BlockPos pos,
        @NotNull BlockState state
    ) {
        this(TaovWeaponBlockEntities.GUN.get(), pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    @Override
    protected String defaultDeviceName() {
        return "Gun";
    }

    public @NotNull String uiTextPrefix() {
        return "gun";
    }

    /**
     * Persistent fields are saved, while runtime fields only sync. The validators reject bad
     * incoming values; the bound setters sanitize as well. FIRING reads shouldFire() on the server
     * but writes firingForRender on the receiving side, so clients see the live fire request.
     * HUD_SEAT is saved but not synced.
     */
    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder schema) {
        schema.field(TRACKED_AMMO_OFFSET)
            .persistent()
            .sync(SyncTarget.RENDER)
            .validate(GunBlockEntity::validChainOffset)
            .bind(this::trackedAmmoOffset, this::setTrackedAmmoOffset);

        schema.field(HORIZONTAL_OFFSET)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .validate(GunBlockEntity::validControlOffset)
            .bind(this::horizontalOffset, this::setHorizontalOffset);

        schema.field(VERTICAL_OFFSET)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .validate(GunBlockEntity::validControlOffset)
            .bind(this::verticalOffset, this::setVerticalOffset);

        schema.field(HEAT)
            .runtime()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(this::heat, this::applyHeat);

        schema.field(OVERHEATED)
            .runtime()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(this::overheated, this::applyOverheated);

        schema.field(REMAINING_AMMO)
            .runtime()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(this::cachedRemainingAmmo, this::applyCachedRemainingAmmo);

        schema.field(FIRING)
            .runtime()
            .sync(SyncTarget.RENDER)
            .bind(this::shouldFire, this::applyFiringForRender);

        schema.field(HUD_SEAT)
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
        // Network infrastructure is ensured before the UI is built from this entity.
        ensureNetworkInfrastructure();
        return GunUiRenderer.render(this, player);
    }

    @Override
    protected void serverInitialize() {
        // Seeds latestSignal from the strongest neighbouring signal, so a gun placed beside a
        // powered source fires without waiting for a neighbour update.
        if (level != null) {
            onRedstoneUpdate(level.getBestNeighborSignal(worldPosition));
        }
        refreshRemainingAmmoCache();
        refreshPlantRegistration();
    }

    @Override
    protected void serverTick() {
        // Heat is cooled before firing, so heat added by this tick's shot is first cooled on the
        // next tick. The firing flag syncs before the launcher runs.
        refreshPlantRegistration();
        refreshRemainingAmmoCache();
        coolDownHeat();
        updateFiringSync();
        if (shouldFire()) {
            AutocannonLauncher.fire(this);
        }
    }

    @Override
    protected void clientTick() {
        updateClientChain();
        if (firingForRender) {
            // The barrel advances 42 degrees per tick while firing and wraps at 360: for example
            // 336 + 42 = 378 becomes 18.
            clientBarrelAngle = (clientBarrelAngle + BARREL_ROTATION_PER_TICK) % 360.0;
        }
        clientTickHook.accept(this);
    }

    @Override
    protected void serverLazyTick() {
        publishWeaponHudLease();
    }

    @Override
    public void onChunkUnloaded() {
        // Each removal path runs the removal hook and unregisters the plant port. unregisterPlant
        // guards against running twice.
        clientRemovalHook.accept(this);
        unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        clientRemovalHook.accept(this);
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        clientRemovalHook.accept(this);
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        clientRemovalHook.accept(this);
        // Only destroy withdraws the HUD lease; unloads and invalidation leave it in place.
        withdrawWeaponHudLease();
        unregisterPlant();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // Setting the value through the state applies it via applyHudBinding and marks it for
        // saving. A binding with seats then publishes a lease, and an empty one withdraws it.
        state().set(HUD_SEAT, binding);
        if (!binding.seats().isEmpty()) {
            publishWeaponHudLease();
        } else {
            withdrawWeaponHudLease();
        }
    }

    @Override
    public @NotNull BlockEntity blockEntity() {
        return this;
    }

    @Override
    public @NotNull AutocannonPayloadSource inventory() {
        // With no ammo block at the tracked offset, the launcher sees the empty source: zero
        // slots, no payload and a count of 0.
        GunAmmoBlockEntity ammo = ammo();
        return ammo == null ? EmptyAutocannonPayloadSource.INSTANCE : ammo.inventory();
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

    @Override
    public int barrelCount() {
        return 1;
    }

    @Override
    public boolean canAutocannonFire() {
        // Firing is gated by the heat profile on the current heat and overheat latch.
        return HEAT_PROFILE.canFire(heat, overheated);
    }

    @Override
    public long nextAutocannonFireTick() {
        return nextFireGameTick;
    }

    @Override
    public void setNextAutocannonFireTick(long tick) {
        // Negative ticks are stored as 0.
        nextFireGameTick = Math.max(0L, tick);
    }

    @Override
    public int effectiveFireCooldownTicks(@NotNull AutocannonPayloadReaction reaction) {
        // The reaction's base cooldown is adjusted by the heat profile according to the current
        // heat and latch.
        return HEAT_PROFILE.effectiveFireIntervalTicks(reaction.cooldownTicks(), heat, overheated);
    }

    @Override
    public void onAutocannonProjectileFired(@NotNull AutocannonPayloadReaction reaction) {
        // Each fired projectile adds the reaction's heat per shot. applyHeatUpdate may set the
        // latch and emit the overheat HUD event.
        applyHeatUpdate(HEAT_PROFILE.addShot(heat, overheated, reaction.heatPerShot()));
    }

    @Override
    public @NotNull Vector3d launchDirectionWorld(@NotNull PhysicsBodyView view) {
        // The local front axis is rotated into world space. A near-zero result falls back to +Z in
        // normalizeOrDefault.
        Vector3d direction = view.bodyToWorld().transformDirection(new Vector3d(frontLocal()), new Vector3d());
        return normalizeOrDefault(direction, new Vector3d(0.0, 0.0, 1.0));
    }

    @Override
    public @NotNull AutocannonLaunchPoint launchPoint(
        @NotNull PhysicsBodyView view,
        int barrelIndex,
        int barrelCount,
        @NotNull Vector3d directionWorld
    ) {
        // The muzzle point goes from model space to body space to world space. The body-space
        // vector is reused below as the arm.
        Vector3d muzzleModel = muzzlePositionModel();
        Vector3d muzzleBody = view.modelToBodyPosition(muzzleModel, new Vector3d());
        Vector3d position = view.bodyToWorld().transformPosition(muzzleBody, new Vector3d());
        // This is the arm from the body's centre of mass (the body-space origin) to the muzzle,
        // rotated into world space without translation.
        Vector3d radiusWorld = view.bodyToWorld().transformDirection(new Vector3d(muzzleBody), new Vector3d());
        return new AutocannonLaunchPoint(position, radiusWorld);
    }

    @Override
    public void onInventoryChanged() {
        // The cache is refreshed first, then the change is forwarded to the linked ammo block if
        // there is one.
        refreshRemainingAmmoCache();
        GunAmmoBlockEntity ammo = ammo();
        if (ammo != null) {
            ammo.onInventoryChanged();
        }
    }

    public void onRedstoneUpdate(int signal) {
        // The signal is clamped to 0..15 (20 becomes 15). An unchanged value returns early, and a
        // change marks FIRING dirty because shouldFire depends on it.
        int clamped = Math.max(0, Math.min(15, signal));
        if (latestSignal == clamped) {
            return;
        }
        latestSignal = clamped;
        markStateDirty(FIRING);
    }

    public void setPlantFireActive(boolean active) {
        if (plantFireActive == active) {
            return;
        }
        plantFireActive = active;
        markStateDirty(FIRING);
    }

    public boolean shouldFire() {
        // Either source alone is enough: any redstone level from 1 to 15, or an active plant
        // request.
        return latestSignal > 0 || plantFireActive;
    }

    public boolean firingForRender() {
        return firingForRender;
    }

    /**
     * Static, so one pair of hooks serves every gun instance.
     */
    public static void installClientSoundHooks(
        @NotNull Consumer<GunBlockEntity> tickHook,
        @NotNull Consumer<GunBlockEntity> removalHook
    ) {
        clientTickHook = tickHook;
        clientRemovalHook = removalHook;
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

    public int cachedRemainingAmmo() {
        return cachedRemainingAmmo;
    }

    public int ammunitionCount() {
        return inventory().ammunitionCount();
    }

    public @NotNull ItemStack firstPayloadStack() {
        AutocannonPayloadSource source = inventory();
        // Slots are scanned in order; the first non-empty stack wins, and an empty or missing
        // source gives ItemStack.EMPTY.
        for (int i = 0; i < source.getSlots(); i++) {
            ItemStack stack = source.getStackInSlot(i);
            if (!stack.isEmpty()) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    public @NotNull BlockPos trackedAmmoOffset() {
        return trackedAmmoOffset;
    }

    public void setTrackedAmmoOffset(@NotNull BlockPos pos) {
        // An invalid offset is replaced by the default (0,-1,0), not by the current value: for
        // example (20,0,0) becomes (0,-1,0).
        BlockPos next = sanitizeChainOffset(pos, DEFAULT_AMMO_OFFSET);
        if (trackedAmmoOffset.equals(next)) {
            return;
        }
        trackedAmmoOffset = next;
        markStateDirty(TRACKED_AMMO_OFFSET);
        setChanged();
    }

    public double horizontalOffset() {
        return horizontalOffset;
    }

    public void setHorizontalOffset(double value) {
        // Sanitizing maps non-finite values to 0, clamps to ±4 and snaps to the nearest 1/16: 1.03
        // / 0.0625 = 16.48, which rounds to 16 and gives 1.0, while 5.0 gives 4.0.
        double next = sanitizeControlOffset(value);
        if (Double.compare(horizontalOffset, next) == 0) {
            return;
        }
        horizontalOffset = next;
        markStateDirty(HORIZONTAL_OFFSET);
        setChanged();
    }

    public double verticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(double value) {
        double next = sanitizeControlOffset(value);
        if (Double.compare(verticalOffset, next) == 0) {
            return;
        }
        verticalOffset = next;
        markStateDirty(VERTICAL_OFFSET);
        setChanged();
    }

    public double clientBarrelAngle(float partialTicks) {
        return clientBarrelAngle;
    }

    public @NotNull AmmoChainRenderUtil.CurveData clientChain() {
        return clientChain;
    }

    public @Nullable GunAmmoBlockEntity ammo() {
        if (level == null) {
            return null;
        }
        // The ammo position is this block's position plus the tracked offset. The result is null
        // without a level, or when the block entity there is not a GunAmmoBlockEntity.
        BlockPos ammoPos = worldPosition.offset(trackedAmmoOffset);
        return level.getBlockEntity(ammoPos) instanceof GunAmmoBlockEntity ammo ? ammo : null;
    }

    public @NotNull Vector3d muzzlePositionModel() {
        // The muzzle is the model position pushed 2.5 blocks along the front axis.
        return positionModel().add(frontLocal().mul(SPAWN_FACE_OFFSET, new Vector3d()));
    }

    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        // A fresh port object is built every call. The first call registers it and later calls
        // refresh it, so the runtime always holds the current port.
        GunPlantPort plantPort = new GunPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
        } else {
            levelRuntime.refreshPlantPort(plantPort);
        }
    }

    private void unregisterPlant() {
        // The flag check makes repeated removal callbacks unregister only once. The flag is reset
        // so a later refresh registers again.
        if (level instanceof ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }

    private void refreshRemainingAmmoCache() {
        // Counts through inventory(), so a missing ammo block gives 0. The state is marked dirty
        // only when the count actually changes.
        int next = ammunitionCount();
        if (next == cachedRemainingAmmo) {
            return;
        }
        cachedRemainingAmmo = next;
        markStateDirty(REMAINING_AMMO);
    }

    private void coolDownHeat() {
        applyHeatUpdate(HEAT_PROFILE.coolDown(heat, overheated));
    }

    private void applyHeatUpdate(@NotNull AutocannonHeatProfile.Update update) {
        // Nothing happens if neither value changed. triggered is true only on the transition from
        // unlatched to latched, so the HUD event fires once per overheat.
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

    private void updateFiringSync() {
        // Keeps the server-side render flag equal to the fire request and marks FIRING dirty only
        // on change.
        boolean active = shouldFire();
        if (active == firingForRender) {
            return;
        }
        firingForRender = active;
        markStateDirty(FIRING);
    }

    private void updateClientChain() {
        GunAmmoBlockEntity ammo = ammo();
        if (ammo == null) {
            clientChain = AmmoChainRenderUtil.CurveData.EMPTY;
            return;
        }

        // The curve starts half a block along the gun's left axis and ends at the ammo offset plus
        // the ammo's chain exit. The first control point is pushed by the horizontal and vertical
        // offsets, and the second sits 2 blocks along the ammo's left axis.
        Vector3d start = leftLocal().mul(0.5, new Vector3d());
        Vector3d end = fromBlockPos(trackedAmmoOffset).add(ammo.chainOutOffset());
        Vector3d startNormal = upLocal();
        Vector3d endNormal = ammo.upLocal();
        Vector3d startTangent = leftLocal();
        Vector3d endTangent = ammo.leftLocal();
        Vector3d control0 = new Vector3d(start)
            .add(startTangent.mul(horizontalOffset, new Vector3d()))
            .add(startNormal.mul(verticalOffset, new Vector3d()));
        Vector3d control1 = new Vector3d(end).add(endTangent.mul(2.0, new Vector3d()));
        // Segments are 16 per block of distance, clamped to 8..96: a distance of 1.5 gives 24, 0.2
        // gives ceil(3.2) = 4 and then 8, and 10 gives 160 and then 96.
        int segments = Math.max(8, Math.min(96, (int) Math.ceil(start.distance(end) * 16.0)));
        clientChain = AmmoChainRenderUtil.CurveData.bezier(start, startTangent, startNormal, control0, control1, end, endTangent, endNormal, segments);
    }

    private void applyHeat(int value) {
        // Values applied from loading or sync are floored at 0.
        heat = Math.max(0, value);
    }

    private void applyOverheated(boolean value) {
        overheated = value;
    }

    private void applyCachedRemainingAmmo(int value) {
        cachedRemainingAmmo = Math.max(0, value);
    }

    private void applyFiringForRender(boolean value) {
        firingForRender = value;
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }

    private static boolean validChainOffset(BlockPos pos) {
        // The squared length is compared so no square root is needed. Null is invalid.
        return pos != null && squaredLength(pos) <= MAX_CHAIN_OFFSET_DISTANCE * MAX_CHAIN_OFFSET_DISTANCE;
    }

    private static boolean validControlOffset(Double value) {
        // The boxed value is checked for null before its finiteness and range are tested.
        return value != null
            && Double.isFinite(value)
            && value >= CONTROL_OFFSET_MIN
            && value <= CONTROL_OFFSET_MAX;
    }

    private static double sanitizeControlOffset(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        double clamped = Math.max(CONTROL_OFFSET_MIN, Math.min(CONTROL_OFFSET_MAX, value));
        return Math.round(clamped / CONTROL_OFFSET_STEP) * CONTROL_OFFSET_STEP;
    }

    private static @NotNull BlockPos sanitizeChainOffset(@Nullable BlockPos pos, @NotNull BlockPos fallback) {
        // A valid position is stored as an immutable copy; anything else yields the fallback.
        return pos != null && validChainOffset(pos) ? pos.immutable() : fallback;
    }

    private static int squaredLength(@NotNull BlockPos pos) {
        return pos.getX() * pos.getX() + pos.getY() * pos.getY() + pos.getZ() * pos.getZ();
    }

    private static @NotNull Vector3d fromBlockPos(@NotNull BlockPos pos) {
        return new Vector3d(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Mutates and returns the given vector. A squared length below 1e-8 (a length below 1e-4)
     * takes the fallback, and +Z if the fallback is degenerate too, so the result is always unit
     * length.
     */
    private static @NotNull Vector3d normalizeOrDefault(@NotNull Vector3d direction, @NotNull Vector3d fallback) {
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(fallback);
        }
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }

    /**
     * A single shared empty source, used when no ammo block is linked.
     */
    private enum EmptyAutocannonPayloadSource implements AutocannonPayloadSource {
        INSTANCE;

        @Override
        public int getSlots() {
            return 0;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public @NotNull Optional<PreparedLaunchPayload> pollNextAutocannonPayload() {
            return Optional.empty();
        }

        @Override
        public int ammunitionCount() {
            return 0;
        }
    }
}
