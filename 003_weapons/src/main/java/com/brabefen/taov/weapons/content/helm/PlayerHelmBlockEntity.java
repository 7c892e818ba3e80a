/*
 * Connects a helm block on a physics body to that body's motion. Redstone and plant inputs become
 * thrust and pivot commands, scaled by limits that updateShipStats derives from the kinetic portal
 * below, the body mass and the hull box. Every field is bound into the state schema through a
 * getter and a clamping apply method, and these fields reach the UI. Each server tick keeps the
 * plant port registered, refreshes floater buoyancy and rebuilds the physics config read by the
 * control submitted to the body; ship stats are recomputed every 100 ticks. Unload, invalidate,
 * remove and destroy all withdraw the control and unregister the plant.
 */
package com.brabefen.taov.weapons.content.helm;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyMode;
import com.brabefen.taov.core.foundation.runtime.buoyancy.SimplifiedBuoyancyProfile;
import com.brabefen.taov.core.foundation.runtime.buoyancy.TaovBuoyancy;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.state.InventoryStateSnapshots;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.joml.primitives.AABBic;

/**
 * Implements PlayerHelmInventory.Owner so the single-slot inventory can report changes back
 * through onInventoryChanged.
 */
public class PlayerHelmBlockEntity extends OnPhysicsBodyBlockEntity
        implements PlantEndpointProvider, PlayerHelmInventory.Owner {

    /**
     * Floor for the body mass used in updateShipStats; a body reporting mass 0.2 is computed as if
     * it had mass 0.8.
     */
    public static final double MIN_EFFECTIVE_MASS = 0.8D;
    /**
     * Largest model box volume rescanFloaters will walk block by block; 262144 equals a 64 by 64
     * by 64 box.
     */
    public static final int MAX_RESCAN_BLOCKS = 262_144;

    /**
     * Current thrust command, already multiplied by maxThrust in setHelmThrustOutput, so it ranges
     * over plus or minus MAX_THRUST.
     */
    public static final StateKey<Double> THRUST = StateKey.doubleKey(TaovWeapons.id("player_helm/thrust"), 0.0D);
    public static final StateKey<Double> PIVOT = StateKey.doubleKey(TaovWeapons.id("player_helm/pivot"), 0.0D);
    public static final StateKey<Double> MAX_THRUST = StateKey.doubleKey(TaovWeapons.id("player_helm/max_thrust"), 0.0D);
    public static final StateKey<Double> MAX_PIVOT = StateKey.doubleKey(TaovWeapons.id("player_helm/max_pivot"), 0.0D);
    /**
     * The lerped, coupled, velocity and omega keys mirror values the physics control keeps in
     * controlContext and telemetry; clients read the synced copies from the cached fields.
     */
    public static final StateKey<Double> LERPED_THRUST = StateKey.doubleKey(TaovWeapons.id("player_helm/lerped_thrust"), 0.0D);
    public static final StateKey<Double> LERPED_PIVOT = StateKey.doubleKey(TaovWeapons.id("player_helm/lerped_pivot"), 0.0D);
    public static final StateKey<Double> COUPLED_PIVOT = StateKey.doubleKey(TaovWeapons.id("player_helm/coupled_pivot"), 0.0D);
    public static final StateKey<Double> FORWARD_VELOCITY = StateKey.doubleKey(TaovWeapons.id("player_helm/forward_velocity"), 0.0D);
    public static final StateKey<Double> PIVOT_OMEGA = StateKey.doubleKey(TaovWeapons.id("player_helm/pivot_omega"), 0.0D);
    /**
     * Chooses how onRedstoneUpdate treats forward and backward signals: stepping through gears
     * when true, analog thrust when false.
     */
    public static final StateKey<Boolean> THRUST_SHIFT_MODE = StateKey.bool(TaovWeapons.id("player_helm/thrust_shift_mode"), false);
    /**
     * Gear index, kept within -1 to 4 by applyGear, gearUp and gearDown.
     */
    public static final StateKey<Integer> GEAR = StateKey.integer(TaovWeapons.id("player_helm/gear"), 0);
    public static final StateKey<Integer> FLOATER_COUNT = StateKey.integer(TaovWeapons.id("player_helm/floater_count"), 0);
    /**
     * Defaults to 1, and applyBuoyancyFactor never lets it drop below 1.
     */
    public static final StateKey<Double> BUOYANCY_FACTOR = StateKey.doubleKey(TaovWeapons.id("player_helm/buoyancy_factor"), 1.0D);
    public static final StateKey<Boolean> POWER_AVAILABLE = StateKey.bool(TaovWeapons.id("player_helm/power_available"), false);
    public static final StateKey<Double> STRESS = StateKey.doubleKey(TaovWeapons.id("player_helm/stress"), 0.0D);
    public static final StateKey<Double> POWER_FACTOR = StateKey.doubleKey(TaovWeapons.id("player_helm/power_factor"), 0.0D);
    /**
     * Holds the contents of the one inventory slot, which may contain an upgrade item.
     */
    public static final StateKey<List<ItemStack>> INVENTORY = TaovWeaponStateKeys.itemStackList(
            TaovWeapons.id("player_helm/inventory")
    );

    /**
     * Client command that writes THRUST_SHIFT_MODE directly through registerSetField.
     */
    public static final CommandKey<Boolean> SET_THRUST_SHIFT_MODE =
            CommandKey.fromState(TaovWeapons.id("player_helm/set_thrust_shift_mode"), THRUST_SHIFT_MODE);
    /**
     * RESET_FLOATERS and UPDATE_SHIP_STATS carry no payload; they only trigger the matching server
     * method.
     */
    public static final CommandKey<Unit> RESET_FLOATERS =
            CommandKey.of(TaovWeapons.id("player_helm/reset_floaters"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> UPDATE_SHIP_STATS =
            CommandKey.of(TaovWeapons.id("player_helm/update_ship_stats"), SynaxisCodecs.UNIT);

    /**
     * Created with this entity as owner so slot edits notify onInventoryChanged.
     */
    private final PlayerHelmInventory inventory = new PlayerHelmInventory(this);
    /**
     * Cruise acceleration limits written by updateShipStats and resetPower and handed into each
     * new physics config.
     */
    private final PlayerHelmControlProperty property = new PlayerHelmControlProperty();
    private final PlayerHelmControlContext controlContext = new PlayerHelmControlContext();
    private final PlayerHelmTelemetry telemetry = new PlayerHelmTelemetry();
    /**
     * Replaced as a whole by refreshPhysicsConfig; the supplier below returns the field's current
     * value at each call, so physicsControl sees the latest config without being rebuilt.
     */
    private PlayerHelmPhysicsConfig physicsConfig = PlayerHelmPhysicsConfig.disabled();
    private final PlayerHelmPhysicsControl physicsControl = new PlayerHelmPhysicsControl(
            () -> physicsConfig,
            controlContext,
            telemetry
    );
    /**
     * A fresh random id per instance, used for both registering and unregistering the plant port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Body the physics control is currently submitted to, or null when nothing is submitted.
     */
    private BodyId submittedBody;
    /**
     * Body carrying the simplified buoyancy profile; paired with profiledBuoyancyFactor below,
     * whose NaN value marks that no profile has been applied yet.
     */
    private BodyId buoyancyProfileBody;
    private boolean plantRegistered;
    /**
     * True while a snapshot is written into the inventory, so onInventoryChanged ignores the
     * resulting notifications.
     */
    private boolean loadingInventory;
    /**
     * These two flags limit each buoyancy warning to one log line per instance.
     */
    private boolean buoyancyModeWarned;
    private boolean buoyancyProfileWarned;
    /**
     * Signal levels from the previous redstone update, used to detect rising edges in shift mode.
     */
    private boolean previousForwardPressed;
    private boolean previousBackwardPressed;
    /**
     * Counts server ticks until the next periodic updateShipStats.
     */
    private int lazyUpdateTicks;
    private double thrust;
    private double pivot;
    private double maxThrust;
    private double maxPivot;
    private boolean thrustShiftMode;
    private int gear;
    private int cachedFloaterCount;
    private double buoyancyFactor = 1.0D;
    private boolean powerAvailable;
    private double stress;
    private double powerFactor;
    private double profiledBuoyancyFactor = Double.NaN;
    /**
     * Client-side copies of the runtime telemetry, filled by the apply methods when synced state
     * arrives.
     */
    private double cachedLerpedThrust;
    private double cachedLerpedPivot;
    private double cachedCoupledPivot;
    private double cachedForwardVelocity;
    private double cachedPivotOmega;

    public PlayerHelmBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Uses the registered PLAYER_HELM type.
     */
    public PlayerHelmBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.PLAYER_HELM.get(), pos, state);
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    @Override
    protected String defaultDeviceName() {
        return "Player Helm";
    }

    @Override
    public @NotNull PlayerHelmInventory inventory() {
        return inventory;
    }

    /**
     * Only THRUST_SHIFT_MODE, GEAR and INVENTORY are persistent; the rest are runtime values.
     * Every setter passes through an apply method that replaces non-finite values and clamps
     * ranges.
     */
    @Override
    protected void defineBodyState(StateSchema.@NotNull Builder builder) {
        builder.field(THRUST).runtime().sync(SyncTarget.UI).bind(this::thrust, this::applyThrust);
        builder.field(PIVOT).runtime().sync(SyncTarget.UI).bind(this::pivot, this::applyPivot);
        builder.field(MAX_THRUST).runtime().sync(SyncTarget.UI).bind(this::maxThrust, this::applyMaxThrust);
        builder.field(MAX_PIVOT).runtime().sync(SyncTarget.UI).bind(this::maxPivot, this::applyMaxPivot);
        builder.field(LERPED_THRUST).runtime().sync(SyncTarget.UI).bind(this::lerpedThrust, this::applyLerpedThrust);
        builder.field(LERPED_PIVOT).runtime().sync(SyncTarget.UI).bind(this::lerpedPivot, this::applyLerpedPivot);
        builder.field(COUPLED_PIVOT).runtime().sync(SyncTarget.UI).bind(this::coupledPivot, this::applyCoupledPivot);
        builder.field(FORWARD_VELOCITY).runtime().sync(SyncTarget.UI).bind(this::forwardVelocity, this::applyForwardVelocity);
        builder.field(PIVOT_OMEGA).runtime().sync(SyncTarget.UI).bind(this::pivotOmega, this::applyPivotOmega);
        builder.field(THRUST_SHIFT_MODE).persistent().editable().sync(SyncTarget.UI).bind(this::thrustShiftMode, this::setThrustShiftMode);
        builder.field(GEAR).persistent().sync(SyncTarget.UI).bind(this::gear, this::applyGear);
        builder.field(FLOATER_COUNT).runtime().sync(SyncTarget.UI).bind(this::cachedFloaterCount, this::cacheFloaterCount);
        builder.field(BUOYANCY_FACTOR).runtime().sync(SyncTarget.UI).bind(this::buoyancyFactor, this::applyBuoyancyFactor);
        builder.field(POWER_AVAILABLE).runtime().sync(SyncTarget.UI).bind(this::powerAvailable, this::applyPowerAvailable);
        builder.field(STRESS).runtime().sync(SyncTarget.UI).bind(this::stress, this::applyStress);
        builder.field(POWER_FACTOR).runtime().sync(SyncTarget.UI).bind(this::powerFactor, this::applyPowerFactor);
        builder.field(INVENTORY).persistent().sync(SyncTarget.UI, SyncTarget.RENDER).bind(this::inventorySnapshot, this::applyInventorySnapshot);
    }

    /**
     * Both Unit commands ignore their payload and run directly on this entity.
     */
    @Override
    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_THRUST_SHIFT_MODE, THRUST_SHIFT_MODE);
        commands.register(RESET_FLOATERS, (ctx, ignored) -> rescanFloaters());
        commands.register(UPDATE_SHIP_STATS, (ctx, ignored) -> updateShipStats());
    }

    /**
     * Network infrastructure is ensured first so the rendered UI can reach this entity's state and
     * commands.
     */
    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        ensureNetworkInfrastructure();
        return PlayerHelmUiRenderer.render(this, player);
    }

    /**
     * After loading, the physics config is rebuilt from the loaded fields; when the level is not a
     * ServerLevel it is set to the disabled config.
     */
    @Override
    protected void read(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        refreshPhysicsConfig();
    }

    /**
     * Stats run first so the plant port and the physics config start from fresh limits.
     */
    @Override
    protected void serverInitialize() {
        updateShipStats();
        refreshPlantRegistration();
        refreshPhysicsConfig();
    }

    /**
     * Floater state is refreshed before the physics config so the buoyancy profile uses the
     * current factor. The counter reaches 100 on the 100th tick, giving one stats update per 100
     * ticks.
     */
    @Override
    protected void serverTick() {
        refreshPlantRegistration();
        if (++lazyUpdateTicks >= 100) {
            lazyUpdateTicks = 0;
            updateShipStats();
        }
        refreshFloaterState();
        refreshPhysicsConfig();
        syncRuntimeState();
    }

    /**
     * All four teardown paths run the same pair: withdraw the physics control and buoyancy
     * profile, then unregister the plant port.
     */
    @Override
    public void onChunkUnloaded() {
        removeSubmittedControl();
        unregisterPlant();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        removeSubmittedControl();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        removeSubmittedControl();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        removeSubmittedControl();
        unregisterPlant();
        super.destroy();
    }

    /**
     * Reads the four sides relative to the facing. Pivot is (left - right) / 15, so left 15 and
     * right 0 give 1.0. In analog mode forward 15 gives thrust 1.0, while backward 15 alone gives
     * -15 / 4 / 15 = -0.25, so reverse runs at a quarter. In shift mode, forward is checked first,
     * so when both rise together only gearUp runs; with no rising edge, thrust is left as it was.
     */
    public void onRedstoneUpdate() {
        if (level == null || level.isClientSide()) {
            return;
        }
        Direction dir = getDirection();
        Direction backDir = dir.getOpposite();
        Direction leftDir = dir.getCounterClockWise();
        Direction rightDir = dir.getClockWise();
        double forwardIn = level.getSignal(worldPosition.relative(dir), dir);
        double backwardIn = level.getSignal(worldPosition.relative(backDir), backDir);
        double leftIn = level.getSignal(worldPosition.relative(leftDir), leftDir);
        double rightIn = level.getSignal(worldPosition.relative(rightDir), rightDir);
        setHelmPivotOutput((-rightIn + leftIn) / 15.0D);
        if (thrustShiftMode) {
            // Shift gears only on the rising edge of each signal
            boolean forward = forwardIn > 0.0D;
            boolean backward = backwardIn > 0.0D;
            if (forward && !previousForwardPressed) {
                setHelmThrustOutput(gearUp());
            } else if (backward && !previousBackwardPressed) {
                setHelmThrustOutput(gearDown());
            }
            previousForwardPressed = forward;
            previousBackwardPressed = backward;
        } else {
            setHelmThrustOutput((forwardIn - (backwardIn / 4.0D)) / 15.0D);
        }
    }

    /**
     * Plant input is clamped to -1..1 before scaling; setHelmThrustOutput clamps again.
     */
    public void setPlantDrive(double value) {
        setHelmThrustOutput(clamp(value, -1.0D, 1.0D));
    }

    public void setPlantPivot(double value) {
        setHelmPivotOutput(clamp(value, -1.0D, 1.0D));
    }

    /**
     * A NaN value becomes 0 inside clamp. Example: value 0.5 with maxThrust 20 stores THRUST 10.
     */
    public void setHelmThrustOutput(double value) {
        state().set(THRUST, clamp(value, -1.0D, 1.0D) * maxThrust);
    }

    /**
     * Same scaling for pivot: value -1 with maxPivot 1.07 stores PIVOT -1.07.
     */
    public void setHelmPivotOutput(double value) {
        state().set(PIVOT, clamp(value, -1.0D, 1.0D) * maxPivot);
    }

    /**
     * Returns the new gear as a thrust fraction, so gear 4 gives 1.0. GEAR is written even at the
     * top, but the sound plays only on a real change.
     */
    public double gearUp() {
        int newGear = Math.min(4, gear + 1);
        if (newGear != gear) {
            playGearSound(newGear);
        }
        state().set(GEAR, newGear);
        return newGear / 4.0D;
    }

    /**
     * Gear -1 is the floor and returns -0.25, the same reverse strength as analog backward.
     */
    public double gearDown() {
        int newGear = Math.max(-1, gear - 1);
        if (newGear != gear) {
            playGearSound(newGear);
        }
        state().set(GEAR, newGear);
        return newGear / 4.0D;
    }

    /**
     * Drops a copy of slot 0 at the block position and then empties the slot; does nothing on the
     * client or when the slot is empty.
     */
    public void dropInventory() {
        if (level == null || level.isClientSide()) {
            return;
        }
        ItemStack stack = inventory.getStackInSlot(0);
        if (!stack.isEmpty()) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack.copy());
            inventory.setStackInSlot(0, ItemStack.EMPTY);
        }
    }

    /**
     * Resets power and zeroes stress when there is no physics body or no kinetic portal directly
     * below. Otherwise computes the helm limits and cruise accelerations from stress, mass and
     * hull box.
     */
    public void updateShipStats() {
        PhysicsBodyView self = readSelfPhysics();
        if (self.isEmpty()) {
            state().set(STRESS, 0.0D);
            resetPower();
            return;
        }
        BlockEntity below = level == null ? null : level.getBlockEntity(worldPosition.below());
        if (!(below instanceof PlayerHelmKineticPortalBlockEntity portal)) {
            state().set(STRESS, 0.0D);
            resetPower();
            return;
        }
        // The mass floor keeps powerToMass finite when a body reports little or no mass.
        double mass = Math.max(MIN_EFFECTIVE_MASS, self.mass());
        // Stress is the magnitude of applied stress times speed, so negative rotation counts the
        // same.
        double stress = Math.abs(portal.calculateStressApplied() * portal.getSpeed());
        state().set(STRESS, stress);
        // Below 4096 the helm is treated as unpowered, though STRESS keeps the measured value for
        // display.
        if (stress < 4096.0D) {
            resetPower();
            return;
        }

        // Derive helm limits from supplied stress, ship mass and hull dimensions
        AABBic box = self.modelAABBi();
        // Extents are max minus min with a floor of 1. Length is taken along the axis the helm
        // faces and width across it.
        double xDiff = Math.max(1.0D, box.maxX() - box.minX());
        double zDiff = Math.max(1.0D, box.maxZ() - box.minZ());
        double length = getDirection().getAxis() == Direction.Axis.X ? xDiff : zDiff;
        double width = getDirection().getAxis() == Direction.Axis.X ? zDiff : xDiff;
        // Hulls smaller than 32 by 9 count as 32 by 9. Then l = sqrt(0.5) ≈ 0.71, and the length
        // divisor in thrustEval becomes ≈ 0.85, which raises thrust for short hulls.
        length = Math.max(32.0D, length);
        width = Math.max(9.0D, width);
        // powerToMass is the power-to-mass figure behind every limit below. For example, stress
        // 8192 and mass 100 give (4096^0.8) / 100 = 776 / 100 ≈ 7.76.
        double powerToMass = Math.pow(stress / 2.0D, 0.8D) / mass;
        state().set(POWER_FACTOR, finiteOr(powerToMass, 0.0D));
        // l and w equal 1 for a 64 by 15 hull and grow with the square root of size beyond it.
        double l = Math.sqrt(length / 64.0D);
        double w = Math.sqrt(width / 15.0D);
        double scaleRatioPenalty = getScaleRatioPenalty(length / width);

        // Each bonus is a multiplier that stays 1 when slot 0 holds no upgrade item.
        PlayerHelmUpgradeItem upgrade = upgradeItem();
        double upgradeThrustBonus = upgrade == null ? 1.0D : upgrade.thrustModifier();
        double upgradeAccelerationBonus = upgrade == null ? 1.0D : upgrade.accelModifier();
        double upgradeAccelerationRateBonus = upgrade == null ? 1.0D : upgrade.accelRateModifier();
        double upgradeRotationTimeBonus = upgrade == null ? 1.0D : upgrade.pivotSwitchTimeModifier();

        // At length 64 and width 15, l and w are both 1, so thrust becomes 9.1 * powerToMass *
        // upgrade bonus + 3. With powerToMass 7.76 that is ≈ 73.6 before the cap. Any hull larger
        // than 64 by 15 divides it down. The +3 keeps some thrust on any helm that has passed the
        // stress threshold.
        double thrustEval = (9.1D * powerToMass / ((w - 1.0D) / 1.1D + 1.0D) / ((l - 1.0D) / 2.0D + 1.0D)) * upgradeThrustBonus + 3.0D;
        // In the 64-by-15 example, pivotEval = 0.86 * 1.24 ≈ 1.07. A ratio at or below 1.25 gives
        // 0 here through scaleRatioPenalty.
        double pivotEval = (0.86D / ((w - 1.0D) / 1.7D + 1.0D)) / ((l - 1.0D) / 1.1D + 1.0D) * scaleRatioPenalty;
        // The width divisor reduces to w. With powerToMass 7.76 on a 64 by 15 hull this gives 0.45
        // * 7.76 ≈ 3.49.
        double accelEval = 0.45D * powerToMass / (w - 1.0D + 1.0D) * upgradeAccelerationBonus;
        // Uses thrustEval before the 28 cap below: 2 * 3.49 / 73.6 ≈ 0.095 in the running example.
        // The 1e-6 floor guards against division by zero.
        double accelRateEval = 2.0D * accelEval / Math.max(1e-6D, thrustEval) * upgradeAccelerationRateBonus;
        // Strong power shortens the pivot switch time, but never below 2.5. With powerToMass 7.76,
        // 13.5 / 7.76 ≈ 1.74, so it is raised to 2.5. The 1e-6 floor keeps a zero powerToMass from
        // dividing by zero.
        double pivotSwitchTime = Math.max(2.5D, (13.5D / Math.max(1e-6D, powerToMass)) * upgradeRotationTimeBonus);

        // The cap scales with the upgrade bonus; the example's 73.6 becomes 28.
        thrustEval = Math.min(thrustEval, 28.0D * upgradeThrustBonus);
        // Angular acceleration is the pivot limit spread over the switch time: 1.07 / 2.5 ≈ 0.43
        // in the example.
        double pivotAccelEval = pivotEval / pivotSwitchTime;

        // finiteOr turns any NaN or infinite result into 0 before it reaches state or the physics
        // config.
        state().set(MAX_THRUST, finiteOr(thrustEval, 0.0D));
        state().set(MAX_PIVOT, finiteOr(pivotEval, 0.0D));
        property.cruiseMaxAcceleration = finiteOr(accelEval, 0.0D);
        property.cruiseAccelerationRate = finiteOr(accelRateEval, 0.0D);
        property.cruiseMaxAngularAcceleration = finiteOr(pivotAccelEval, 0.0D);
        // This is the only place in the file where POWER_AVAILABLE becomes true.
        state().set(POWER_AVAILABLE, true);
    }

    /**
     * Counts PlayerHelmFloaterBlock blocks inside the inclusive model box, hence the +1 on each
     * extent, and stores the count for the body. The volume is computed as a long so a huge box
     * cannot overflow, and an inverted box gives volume 0 or below and is skipped with a warning.
     */
    public void rescanFloaters() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        BodyId bodyId = physicsBodyId().orElse(null);
        if (bodyId == null || bodyId.isGround()) {
            return;
        }
        AABBic box = readSelfPhysics().modelAABBi();
        long volume = (long) (box.maxX() - box.minX() + 1)
                * (long) (box.maxY() - box.minY() + 1)
                * (long) (box.maxZ() - box.minZ() + 1);
        if (volume <= 0 || volume > MAX_RESCAN_BLOCKS) {
            TaovWeapons.LOGGER.warn("Skipping player helm floater rescan for {}: model AABB volume {}", bodyId, volume);
            return;
        }
        int count = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (serverLevel.getBlockState(new BlockPos(x, y, z)).getBlock() instanceof PlayerHelmFloaterBlock) {
                        count++;
                    }
                }
            }
        }
        PlayerHelmFloaterAttachments.setCount(bodyId, count);
        refreshFloaterState();
    }

    public double thrust() {
        return thrust;
    }

    public double pivot() {
        return pivot;
    }

    public double maxThrust() {
        return maxThrust;
    }

    public double maxPivot() {
        return maxPivot;
    }

    public boolean thrustShiftMode() {
        return thrustShiftMode;
    }

    public int gear() {
        return gear;
    }

    /**
     * Returns the same cached value as cachedFloaterCount; the count itself lives in
     * PlayerHelmFloaterAttachments and is copied in by refreshFloaterState.
     */
    public int floaterCount() {
        return cachedFloaterCount;
    }

    public int cachedFloaterCount() {
        return cachedFloaterCount;
    }

    public double buoyancyFactor() {
        return buoyancyFactor;
    }

    public boolean powerAvailable() {
        return powerAvailable;
    }

    public double stress() {
        return stress;
    }

    public double powerFactor() {
        return powerFactor;
    }

    /**
     * These getters back both sides of the sync: the server reads live values from the control
     * context or telemetry, and the client reads the last synced copy.
     */
    public double lerpedThrust() {
        return clientSide() ? cachedLerpedThrust : controlContext.lerpedThrust();
    }

    public double lerpedPivot() {
        return clientSide() ? cachedLerpedPivot : controlContext.lerpedPivot();
    }

    public double coupledPivot() {
        return clientSide() ? cachedCoupledPivot : telemetry.coupledPivot();
    }

    public double forwardVelocity() {
        return clientSide() ? cachedForwardVelocity : telemetry.forwardVelocity();
    }

    public double pivotOmega() {
        return clientSide() ? cachedPivotOmega : telemetry.pivotOmega();
    }

    public PlayerHelmControlContext controlContext() {
        return controlContext;
    }

    public PlayerHelmTelemetry telemetry() {
        return telemetry;
    }

    /**
     * Skipped while a snapshot is being applied. Otherwise the inventory is saved and synced, and
     * stats are recomputed because the upgrade in slot 0 feeds the bonus multipliers.
     */
    @Override
    public void onInventoryChanged() {
        if (loadingInventory) {
            return;
        }
        setChanged();
        markStateDirty(INVENTORY);
        updateShipStats();
    }

    /**
     * Builds a new config from the current fields on every call. When the body changes, the
     * control is first removed from the old body; it is then submitted again to the current body.
     * A missing or ground body disables control entirely.
     */
    private void refreshPhysicsConfig() {
        if (!(level instanceof ServerLevel serverLevel)) {
            physicsConfig = PlayerHelmPhysicsConfig.disabled();
            return;
        }
        BodyId bodyId = physicsBodyId().orElse(null);
        if (bodyId == null || bodyId.isGround()) {
            disablePhysicsControl();
            return;
        }
        WorldBlockPos owner = WorldBlockPos.of(level, worldPosition);
        physicsConfig = new PlayerHelmPhysicsConfig(
                powerAvailable,
                frontLocal(),
                thrust,
                pivot,
                maxThrust,
                maxPivot,
                property
        );
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        refreshSimplifiedBuoyancy(serverLevel, bodyId);
        SynaxisPhysics.runtime().submitControl(bodyId, owner, physicsControl);
        submittedBody = bodyId;
    }

    /**
     * With no body, or the ground body, count is 0 and factor 1. Otherwise the factor comes from
     * the body mass and the stored floater count.
     */
    private void refreshFloaterState() {
        BodyId bodyId = physicsBodyId().orElse(null);
        if (bodyId == null || bodyId.isGround()) {
            state().set(FLOATER_COUNT, 0);
            state().set(BUOYANCY_FACTOR, 1.0D);
            return;
        }
        int count = PlayerHelmFloaterAttachments.count(bodyId);
        double factor = PlayerHelmFloaterAttachments.buoyancyFactor(readSelfPhysics().mass(), count);
        state().set(FLOATER_COUNT, count);
        state().set(BUOYANCY_FACTOR, factor);
    }

    /**
     * These values change inside the physics control, not through state().set, so they are marked
     * dirty every tick for the UI to receive new readings.
     */
    private void syncRuntimeState() {
        markStateDirty(LERPED_THRUST);
        markStateDirty(LERPED_PIVOT);
        markStateDirty(COUPLED_PIVOT);
        markStateDirty(FORWARD_VELOCITY);
        markStateDirty(PIVOT_OMEGA);
    }

    private void disablePhysicsControl() {
        physicsConfig = PlayerHelmPhysicsConfig.disabled();
        removeSubmittedControl();
    }

    /**
     * Without a level there is no owner position to remove the control under, so only the local
     * reference is dropped. The buoyancy profile is cleared in both cases.
     */
    private void removeSubmittedControl() {
        if (submittedBody != null && level != null) {
            SynaxisPhysics.runtime().removeControl(submittedBody, WorldBlockPos.of(level, worldPosition));
            submittedBody = null;
            clearSimplifiedBuoyancy();
            return;
        }
        submittedBody = null;
        clearSimplifiedBuoyancy();
    }

    /**
     * A profile left on a previous body is cleared first. The buoyancy mode is requested on every
     * call, but a failure is logged only once. The profile is reapplied only for a new body or a
     * factor change of 1e-6 or more; the NaN of a fresh state always fails that test. When
     * applying fails, buoyancyProfileBody is left unchanged, so the next call tries again.
     */
    private void refreshSimplifiedBuoyancy(ServerLevel serverLevel, BodyId bodyId) {
        if (buoyancyProfileBody != null && !buoyancyProfileBody.equals(bodyId)) {
            clearSimplifiedBuoyancy();
        }
        if (!TaovBuoyancy.setMode(serverLevel, BuoyancyMode.SIMPLIFIED)) {
            if (!buoyancyModeWarned) {
                buoyancyModeWarned = true;
                TaovWeapons.LOGGER.warn("Failed to switch Sable buoyancy to simplified mode for player helm at {}", worldPosition);
            }
        }
        if (bodyId.equals(buoyancyProfileBody) && Math.abs(profiledBuoyancyFactor - buoyancyFactor) < 1e-6D) {
            return;
        }
        SimplifiedBuoyancyProfile profile = new SimplifiedBuoyancyProfile(false, buoyancyFactor, 0.0D);
        if (TaovBuoyancy.setSimplifiedProfile(serverLevel, bodyId, profile)) {
            buoyancyProfileBody = bodyId;
            profiledBuoyancyFactor = buoyancyFactor;
            return;
        }
        if (!buoyancyProfileWarned) {
            buoyancyProfileWarned = true;
            TaovWeapons.LOGGER.warn("Failed to apply simplified buoyancy profile for player helm body {}", bodyId);
        }
    }

    /**
     * When there is no profile or no server level, only the local record is reset and no clear is
     * sent.
     */
    private void clearSimplifiedBuoyancy() {
        if (buoyancyProfileBody == null || !(level instanceof ServerLevel serverLevel)) {
            buoyancyProfileBody = null;
            profiledBuoyancyFactor = Double.NaN;
            return;
        }
        TaovBuoyancy.clearSimplifiedProfile(serverLevel, buoyancyProfileBody);
        buoyancyProfileBody = null;
        profiledBuoyancyFactor = Double.NaN;
    }

    /**
     * A new port object is built on each call. The first call registers it; later calls refresh
     * the registration so the runtime sees the current port.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
        PlayerHelmPlantPort plantPort = new PlayerHelmPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            runtime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        runtime.refreshPlantPort(plantPort);
    }

    /**
     * Does nothing unless a registration from refreshPlantRegistration is still active.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Zeroes the limits and the current commands. Cruise acceleration falls back to 0.5 and its
     * rate to 0.1, not 0.
     */
    private void resetPower() {
        state().set(MAX_THRUST, 0.0D);
        state().set(MAX_PIVOT, 0.0D);
        state().set(THRUST, 0.0D);
        state().set(PIVOT, 0.0D);
        state().set(POWER_FACTOR, 0.0D);
        property.cruiseMaxAcceleration = 0.5D;
        property.cruiseAccelerationRate = 0.1D;
        state().set(POWER_AVAILABLE, false);
    }

    /**
     * Returns null when slot 0 is empty or holds some other item.
     */
    private PlayerHelmUpgradeItem upgradeItem() {
        ItemStack stack = inventory.getStackInSlot(0);
        return stack.getItem() instanceof PlayerHelmUpgradeItem upgrade ? upgrade : null;
    }

    /**
     * Snapshots exactly one slot.
     */
    private @NotNull List<ItemStack> inventorySnapshot() {
        return InventoryStateSnapshots.snapshot(inventory, 1);
    }

    /**
     * The flag is cleared in finally so a failing apply cannot leave inventory notifications
     * switched off.
     */
    private void applyInventorySnapshot(@NotNull List<ItemStack> snapshot) {
        loadingInventory = true;
        try {
            InventoryStateSnapshots.apply(inventory, 1, snapshot);
        } finally {
            loadingInventory = false;
        }
    }

    private void applyThrust(double value) {
        thrust = finiteOr(value, 0.0D);
    }

    private void applyPivot(double value) {
        pivot = finiteOr(value, 0.0D);
    }

    /**
     * Negative or non-finite limits become 0, so the scaling in setHelmThrustOutput never reverses
     * direction.
     */
    private void applyMaxThrust(double value) {
        maxThrust = Math.max(0.0D, finiteOr(value, 0.0D));
    }

    private void applyMaxPivot(double value) {
        maxPivot = Math.max(0.0D, finiteOr(value, 0.0D));
    }

    /**
     * Unlike the other bound setters, this one marks its own key dirty.
     */
    private void setThrustShiftMode(boolean value) {
        thrustShiftMode = value;
        markStateDirty(THRUST_SHIFT_MODE);
    }

    /**
     * Out-of-range gears are clamped, so a loaded 7 becomes 4 and -3 becomes -1.
     */
    private void applyGear(int value) {
        gear = Math.max(-1, Math.min(4, value));
    }

    private void cacheFloaterCount(int value) {
        cachedFloaterCount = Math.max(0, value);
    }

    /**
     * Factors below 1, and non-finite ones, become 1, so the applied profile never falls below the
     * neutral factor.
     */
    private void applyBuoyancyFactor(double value) {
        buoyancyFactor = Math.max(1.0D, finiteOr(value, 1.0D));
    }

    private void applyPowerAvailable(boolean value) {
        powerAvailable = value;
    }

    private void applyStress(double value) {
        stress = Math.max(0.0D, finiteOr(value, 0.0D));
    }

    private void applyPowerFactor(double value) {
        powerFactor = Math.max(0.0D, finiteOr(value, 0.0D));
    }

    private void applyLerpedThrust(double value) {
        cachedLerpedThrust = finiteOr(value, 0.0D);
    }

    private void applyLerpedPivot(double value) {
        cachedLerpedPivot = finiteOr(value, 0.0D);
    }

    private void applyCoupledPivot(double value) {
        cachedCoupledPivot = finiteOr(value, 0.0D);
    }

    private void applyForwardVelocity(double value) {
        cachedForwardVelocity = finiteOr(value, 0.0D);
    }

    private void applyPivotOmega(double value) {
        cachedPivotOmega = finiteOr(value, 0.0D);
    }

    /**
     * A null level counts as server side, so getters read the live context before the entity is
     * placed.
     */
    private boolean clientSide() {
        return level != null && level.isClientSide();
    }

    /**
     * Zero up to a length-to-width ratio of 1.25, so such hulls get no pivot. The middle branch
     * rises to 6 / 3.43 ≈ 1.75 at ratio 6, and the upper branch falls from 10.5 / 6 = 1.75, so the
     * two meet. A 64 by 15 hull has ratio ≈ 4.27, giving ≈ 1.24.
     */
    private double getScaleRatioPenalty(double ratio) {
        if (ratio > 6.0D) {
            return 10.5D / ratio;
        }
        if (ratio > 1.25D) {
            return ratio / 3.43D;
        }
        return 0.0D;
    }

    /**
     * Pitch rises 0.1 per gear, from 0.7 at gear -1 to 1.2 at gear 4.
     */
    private void playGearSound(int newGear) {
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.ANVIL_PLACE, SoundSource.NEUTRAL, 2.0F, 0.8F + newGear * 0.1F);
        }
    }

    /**
     * NaN is turned into 0 before clamping, because Math.max and Math.min would pass NaN through.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, finiteOr(value, 0.0D)));
    }

    /**
     * Substitutes the fallback for NaN and for both infinities.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
