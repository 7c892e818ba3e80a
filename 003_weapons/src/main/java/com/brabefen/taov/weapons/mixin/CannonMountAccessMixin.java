/*
 * Mixin into the Create Big Cannons mount block entity that implements the cannon-mount and
 * HUD-bindable interfaces on top of the mount's own fields and methods. Aim reads come straight
 * from the shadowed yaw and pitch fields, and aim writes go through the mount's setters, while
 * turn rates are converted from degrees per second into the kinetic speed set on the yaw and pitch
 * interfaces. Fire readiness, reload and spread queries branch on the mounted contraption's type:
 * dual cannon, autocannon or big cannon. A shot counter that only taov$recordSuccessfulShot raises
 * lets tryFire detect success. The tick and lazyTick injections publish HUD snapshots only while
 * the binding has seats, and write, read and remove keep that binding saved, synced and withdrawn.
 */
package com.brabefen.taov.weapons.mixin;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.breeches.quick_firing_breech.DualCannonQuickfiringBreechBlockEntity;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.brabefen.taov.core.cannon.mount.CannonBarrelExtensions;
import com.brabefen.taov.core.cannon.mount.CannonFireActuation;
import com.brabefen.taov.core.cannon.mount.CannonFireAttempt;
import com.brabefen.taov.core.cannon.mount.CannonMountFireState;
import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;
import com.brabefen.taov.weapons.cannon.CannonMountOrdnanceResolver;
import com.brabefen.taov.weapons.cannon.CbcCannonLoader;
import com.brabefen.taov.weapons.mixinduck.CannonMountAccessDuck;
import com.brabefen.taov.weapons.weaponhud.CannonMountHudSnapshots;
import com.brabefen.taov.weapons.weaponhud.CannonMountHudSupport;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountInterfaceBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;

@Pseudo
@Mixin(CannonMountBlockEntity.class)
public abstract class CannonMountAccessMixin implements CannonMountAccessDuck, WeaponHudBindable {
    /**
     * The mount's turn rate in degrees per tick for one unit of interface speed (angular
     * conversion of speed 1 times the 0.125 factor as written), multiplied by 20 ticks per second;
     * taov$interfaceSpeed divides by this to get the speed to request.
     */
    @Unique
    private static final double TAOV$CBC_MOUNT_DEGREES_PER_SECOND_PER_SPEED =
            KineticBlockEntity.convertToAngular(1.0F) * 0.125F * 20.0F;

    /**
     * previousYawDegrees and previousPitchDegrees return prevYaw and prevPitch unchanged, beside
     * the current cannonYaw and cannonPitch.
     */
    @Shadow(remap = false) protected float cannonYaw; @Shadow(remap = false) protected float cannonPitch; @Shadow(remap = false) private float prevYaw; @Shadow(remap = false) private float prevPitch;
    @Shadow(remap = false) protected PitchOrientedContraptionEntity mountedContraption;
    @Shadow(remap = false) @Final protected CannonMountInterfaceBlockEntity pitchInterface; @Shadow(remap = false) @Final protected CannonMountInterfaceBlockEntity yawInterface;
    @Shadow(remap = false) public abstract void setYaw(float yaw); @Shadow(remap = false) public abstract void setPitch(float pitch);
    @Shadow(remap = false) protected abstract void assemble() throws AssemblyException;
    @Shadow(remap = false) public abstract void disassemble(); @Shadow(remap = false) public abstract PitchOrientedContraptionEntity getContraption(); @Shadow(remap = false) public abstract CannonMountBlockEntity getCannonMount();
    /**
     * Starts true, so mounts react to redstone as usual until it is turned off. The write and read
     * injections do not save it, so a reloaded mount starts at true again.
     */
    @Unique private boolean taov$allowExternalRedstoneFire = true;
    /**
     * Raised only by taov$recordSuccessfulShot and never saved. tryFire compares it before and
     * after a shot, and every fire state reports it.
     */
    @Unique private long taov$shotSequence;
    /**
     * A binding with seats turns on heartbeat and snapshot publishing. EMPTY, or any binding with
     * no seats, leaves the HUD withdrawn.
     */
    @Unique private WeaponHudBinding taov$weaponHudBinding = WeaponHudBinding.EMPTY;
    /**
     * Largest cycle total any resolved ordnance view has reported. It is passed back to the
     * resolver and, because of Math.max, never shrinks.
     */
    @Unique private int taov$rememberedCycleTotal;
    /**
     * Baseline that tick compares against so it publishes only on change. lazyTick replaces it,
     * and it is nulled whenever the mount is not on a server or is unbound.
     */
    @Unique private CannonMountOrdnanceView taov$lastObservedOrdnance;

    @Override public @NotNull BlockPos blockPos() { return getCannonMount().getBlockPos(); }
    @Override public boolean taov$isRemoved() { return getCannonMount().isRemoved(); }
    /**
     * All three must hold: the mount is not removed, a contraption is mounted, and that
     * contraption is still alive.
     */
    @Override public boolean taov$isAssembled() { return !taov$isRemoved() && mountedContraption != null && mountedContraption.isAlive(); }
    /**
     * True only for big cannon, autocannon or dual cannon contraptions; an empty mount or any
     * other contraption gives false.
     */
    @Override public boolean canAutoControl() { return mountedContraption != null && (mountedContraption.getContraption() instanceof MountedBigCannonContraption
            || mountedContraption.getContraption() instanceof MountedAutocannonContraption || mountedContraption.getContraption() instanceof MountedDualCannonContraption); }
    @Override public double yawDegrees() { return cannonYaw; }
    @Override public double previousYawDegrees() { return prevYaw; }
    @Override public void setYawDegrees(double yawDegrees) { setYaw((float) yawDegrees); }
    /**
     * A missing yaw interface makes the call a no-op. Otherwise the rate is converted, so 2× the
     * per-speed constant in degrees per second sets speed 2.
     */
    @Override public void setYawSpeed(double degreePerSecond) { if (yawInterface != null) yawInterface.setSpeed(taov$interfaceSpeed(degreePerSecond)); }
    @Override public void taov$disassemble() { disassemble(); }
    @Override public double pitchDegrees() { return cannonPitch; }
    @Override public double previousPitchDegrees() { return prevPitch; }
    @Override public void setPitchDegrees(double pitchDegrees) { setPitch((float) pitchDegrees); }
    @Override public void setPitchSpeed(double degreePerSecond) { if (pitchInterface != null) pitchInterface.setSpeed(taov$interfaceSpeed(degreePerSecond)); }
    /**
     * With nothing mounted there is no initial orientation, so the block's own facing stands in.
     */
    @Override public @NotNull Direction taov$initialDirection() { return mountedContraption == null ? taov$facing() : mountedContraption.getInitialOrientation(); }
    /**
     * Checks vertical direction first, then full facing, then horizontal facing, and falls back to
     * NORTH when the state has none of them.
     */
    @Override public @NotNull Direction taov$facing() {
        BlockState state = getCannonMount().getBlockState();
        if (state.hasProperty(BlockStateProperties.VERTICAL_DIRECTION)) return state.getValue(BlockStateProperties.VERTICAL_DIRECTION);
        if (state.hasProperty(BlockStateProperties.FACING)) return state.getValue(BlockStateProperties.FACING);
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return Direction.NORTH;
    }
    /**
     * Block centre: a mount at (10, 64, -3) gives (10.5, 64.5, -2.5).
     */
    @Override public @NotNull Vector3d mountCenterModel() { BlockPos pos = blockPos(); return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5); }
    /**
     * Two blocks opposite the vertical direction, so VERTICAL_DIRECTION UP gives (0, -2, 0). A
     * state without that property gives the zero vector.
     */
    @Override public @NotNull Vector3d cannonOriginOffsetModel() {
        BlockState state = getCannonMount().getBlockState();
        if (!state.hasProperty(BlockStateProperties.VERTICAL_DIRECTION)) return new Vector3d();
        return directionVector(state.getValue(BlockStateProperties.VERTICAL_DIRECTION).getOpposite(), 2.0);
    }
    @Unique private static @NotNull Vector3d directionVector(@NotNull Direction direction, double scale) {
        return new Vector3d(direction.getStepX() * scale, direction.getStepY() * scale, direction.getStepZ() * scale);
    }
    /** Sign of the pitch speed for the contraption's initial direction. */
    @Unique private double pitchSpeedSign() {
        Direction direction = taov$initialDirection();
        boolean xAxis = direction.getAxis() == Direction.Axis.X;
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // Gives -1 for EAST, NORTH and DOWN, and +1 for WEST, SOUTH and UP.
        return xAxis == positive ? -1.0 : 1.0;
    }
    /**
     * NaN or infinite rates become 0 and the guard avoids dividing by a near-zero constant. The
     * sign passes through, so negative rates turn the other way.
     */
    @Unique private static float taov$interfaceSpeed(double degreePerSecond) {
        double value = Double.isFinite(degreePerSecond) ? degreePerSecond : 0.0;
        if (TAOV$CBC_MOUNT_DEGREES_PER_SECOND_PER_SPEED <= 1.0e-6) return 0.0f;
        return (float) (value / TAOV$CBC_MOUNT_DEGREES_PER_SECOND_PER_SPEED);
    }

    /**
     * An AssemblyException is swallowed, so a failed attempt just leaves the mount unassembled;
     * callers must check taov$isAssembled.
     */
    @Override public void taov$assemble() { try { assemble(); } catch (AssemblyException ignored) {} }
    /**
     * Server-side only, and a no-op with nothing mounted. It calls the contraption's
     * onRedstoneUpdate directly with the mount as controller, so it does not pass through the
     * mount's onRedstoneUpdate and the allowExternalRedstoneFire check never sees it.
     */
    @Override public void fire(int strength, boolean fireChanged) {
        CannonMountBlockEntity self = getCannonMount();
        if (!(self.getLevel() instanceof ServerLevel level) || mountedContraption == null) return;
        Contraption contraption = mountedContraption.getContraption();
        if (contraption instanceof AbstractMountedCannonContraption cannon) cannon.onRedstoneUpdate(level, mountedContraption, fireChanged, strength, self);
    }

    @Override
    public @NotNull CannonFireActuation fireActuation() {
        // Autocannons fire while the demand is held; every other case, including an empty mount,
        // is treated as a pulse.
        return mountedContraption != null && mountedContraption.getContraption() instanceof MountedAutocannonContraption
                ? CannonFireActuation.HELD : CannonFireActuation.PULSE;
    }

    @Override
    public void setFireDemand(boolean active, int strength) {
        // For held fire each call sends the strength, or 0 when inactive, with fireChanged true.
        // Pulse mounts fall back to the interface's default handling.
        if (fireActuation() == CannonFireActuation.HELD) fire(active ? strength : 0, true);
        else CannonMountAccessDuck.super.setFireDemand(active, strength);
    }

    @Override
    public @NotNull CannonMountFireState fireControlState() {
        // Checks run in order: unassembled gives UNAVAILABLE, then dual, autocannon and big cannon
        // get their own checks, and anything else gives UNSUPPORTED. Each result carries the shot
        // counter and a reason key.
        if (!taov$isAssembled()) return new CannonMountFireState(CannonMountFireState.Readiness.UNAVAILABLE, taov$shotSequence, "not_assembled");
        if (mountedContraption.getContraption() instanceof MountedDualCannonContraption dual) {
            // The breech sits one block behind the start position, against the initial
            // orientation: start (0,0,0) facing NORTH puts it at (0,0,1). Any open progress blocks
            // firing even when loaded.
            BlockPos breechPosition = dual.getStartPos().relative(dual.initialOrientation().getOpposite());
            if (dual.presentBlockEntities.get(breechPosition) instanceof DualCannonQuickfiringBreechBlockEntity breech
                    && breech.getOpenProgress() > 0.0f)
                return new CannonMountFireState(CannonMountFireState.Readiness.NOT_READY, taov$shotSequence, "dual_breech_open");
            // Dual cannons count as ready only when the loaded munition is non-null and non-empty.
            ItemStack loaded = dual.getLoadedMunition(getCannonMount().getLevel());
            boolean ready = loaded != null && !loaded.isEmpty();
            return new CannonMountFireState(ready ? CannonMountFireState.Readiness.READY : CannonMountFireState.Readiness.NOT_READY, taov$shotSequence, ready ? "dual_loaded" : "dual_empty");
        }
        if (mountedContraption.getContraption() instanceof MountedAutocannonContraption autocannon) {
            // Unlike the big and dual checks, the autocannon breech is looked up at the start
            // position itself.
            if (!(autocannon.presentBlockEntities.get(autocannon.getStartPos()) instanceof AbstractAutocannonBreechBlockEntity breech))
                return new CannonMountFireState(CannonMountFireState.Readiness.NOT_READY, taov$shotSequence, "autocannon_breech_missing");
            // Ammo can come from the breech's input buffer or its magazine. Even with ammo, a
            // positive firing cooldown read through the accessor keeps the state NOT_READY.
            boolean hasAmmo = !breech.getInputBuffer().isEmpty()
                    || AutocannonAmmoContainerItem.getTotalAmmoCount(breech.getMagazine()) > 0;
            if (!hasAmmo) return new CannonMountFireState(CannonMountFireState.Readiness.NOT_READY, taov$shotSequence, "autocannon_empty");
            int cooldown = ((AbstractAutocannonBreechBlockEntityAccessor) breech).taov$getFiringCooldown();
            return new CannonMountFireState(cooldown <= 0 ? CannonMountFireState.Readiness.READY : CannonMountFireState.Readiness.NOT_READY,
                    taov$shotSequence, cooldown <= 0 ? "autocannon_loaded" : "autocannon_cooldown");
        }
        if (mountedContraption.getContraption() instanceof MountedBigCannonContraption cbc) {
            BlockPos breechPosition = cbc.getStartPos().relative(cbc.initialOrientation().getOpposite());
            if (cbc.presentBlockEntities.get(breechPosition) instanceof QuickfiringBreechBlockEntity breech && breech.getOpenProgress() > 0.0f)
                return new CannonMountFireState(CannonMountFireState.Readiness.NOT_READY, taov$shotSequence, "cbc_breech_open");
            // Scans every cannon block entity in the barrel for at least one projectile and one
            // propellant, without checking their order or position. A block matching
            // ProjectileBlock is never also counted as propellant.
            boolean propellant = false;
            boolean projectile = false;
            for (BlockEntity entry : cbc.presentBlockEntities.values()) {
                if (!(entry instanceof IBigCannonBlockEntity cannonBlockEntity)) continue;
                BlockState contained = cannonBlockEntity.cannonBehavior().block().state();
                if (contained.getBlock() instanceof ProjectileBlock) projectile = true;
                else if (contained.getBlock() instanceof BigCannonPropellantBlock) propellant = true;
            }
            boolean ready = propellant && projectile;
            return new CannonMountFireState(ready ? CannonMountFireState.Readiness.READY : CannonMountFireState.Readiness.NOT_READY,
                    taov$shotSequence, ready ? "cbc_loaded" : "cbc_missing_charge_or_projectile");
        }
        return new CannonMountFireState(CannonMountFireState.Readiness.UNSUPPORTED, taov$shotSequence, "unsupported_contraption");
    }

    @Override
    public @NotNull CannonMountOrdnanceView ordnanceView() {
        CannonMountBlockEntity self = getCannonMount();
        // The resolver receives the largest cycle total seen so far, and the view it returns can
        // only raise that remembered value.
        CannonMountOrdnanceView view = CannonMountOrdnanceResolver.resolve(
                self.getLevel(), mountedContraption, taov$rememberedCycleTotal);
        taov$rememberedCycleTotal = Math.max(taov$rememberedCycleTotal, view.cycle().totalTicks());
        return view;
    }

    @Override
    public @NotNull CannonFireAttempt tryFire(int strength) {
        // Success means the counter rose during fire, so tryFire reports true only if
        // taov$recordSuccessfulShot runs inside that fire call.
        long before = taov$shotSequence;
        fire(strength, true);
        return new CannonFireAttempt(taov$shotSequence > before, taov$shotSequence);
    }

    @Override
    public void taov$recordSuccessfulShot() {
        // A snapshot is published after each recorded shot only while HUD seats are bound.
        taov$shotSequence++;
        if (!taov$weaponHudBinding.seats().isEmpty()) {
            CannonMountBlockEntity self = getCannonMount();
            CannonMountHudSnapshots.publish(self, ordnanceView());
        }
    }

    @Override public @NotNull WeaponHudBinding weaponHudBinding() { return taov$weaponHudBinding; }
    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        taov$weaponHudBinding = binding;
        CannonMountBlockEntity self = getCannonMount();
        // Marks the block entity dirty so the write injection saves the new binding. A binding
        // with seats starts the heartbeat and publishes at once; a binding without seats withdraws
        // the HUD.
        self.setChanged();
        if (!binding.seats().isEmpty()) {
            WeaponHudService.heartbeat(self);
            CannonMountHudSnapshots.publish(self, ordnanceView());
        } else WeaponHudService.withdraw(self);
    }

    /**
     * Inserts through the shared CBC loader against the mounted contraption entity, honouring
     * simulate.
     */
    @Override public @NotNull ItemStack reload(@NotNull ItemStack stack, boolean simulate) { return CbcCannonLoader.insert(stack, simulate, getContraption()); }
    /**
     * Dual cannons use their modifier in seconds times 20, clamped to at least 1 tick, so 0.5
     * gives 10 and 0.01 gives 1. Every other case gives 20 ticks.
     */
    @Override public double reloadTimeTicks() { return mountedContraption != null && mountedContraption.getContraption() instanceof MountedDualCannonContraption cannon ? Math.max(1.0, cannon.getReloadTimeModifier() * 20.0) : 20.0; }
    @Override public double additionalSpread() { return mountedContraption != null && mountedContraption.getContraption() instanceof MountedDualCannonContraption cannon ? cannon.getAdditionalSpreadCoef() : 1.0; }
    /**
     * Only dual cannons accept the value, narrowed to float; false means nothing was changed.
     */
    @Override public boolean setAdditionalSpread(double additionalSpread) { if (mountedContraption != null && mountedContraption.getContraption() instanceof MountedDualCannonContraption cannon) { cannon.setAdditionalSpreadCoef((float) additionalSpread); return true; } return false; }
    @Override
    public double addedProjectileLifetimeTicks() {
        if (mountedContraption == null || !(mountedContraption.getContraption() instanceof MountedDualCannonContraption cannon)) return 0.0;
        // Command lifetime modifier times the barrel material's added lifetime; non-dual mounts
        // add nothing.
        return cannon.commandLifetimeModifier * cannon.getCannonMaterial().properties().addedLifetime();
    }
    @Override public void setAllowExternalRedstoneFire(boolean allow) { taov$allowExternalRedstoneFire = allow; }
    @Override public boolean allowExternalRedstoneFire() { return taov$allowExternalRedstoneFire; }

    @Override
    public @NotNull CannonBarrelExtensions barrelExtensions() {
        // Extension lengths come through the accessor. The flag is true when the initial
        // orientation points along the positive axis, and an empty or non-cannon mount gives ZERO.
        if (mountedContraption != null && mountedContraption.getContraption() instanceof AbstractMountedCannonContraption cannon) {
            AbstractMountedCannonContraptionAccessor access = (AbstractMountedCannonContraptionAccessor) cannon;
            return new CannonBarrelExtensions(
                    access.taov$getBackExtensionLength(),
                    access.taov$getFrontExtensionLength(),
                    cannon.initialOrientation().getAxisDirection() == net.minecraft.core.Direction.AxisDirection.POSITIVE);
        }
        return CannonBarrelExtensions.ZERO;
    }

    @Inject(method = "lazyTick", at = @At("TAIL"), remap = false)
    private void taov$publishWeaponHud(CallbackInfo ci) {
        CannonMountBlockEntity self = getCannonMount();
        // On every lazy tick while bound on a server, it sends a heartbeat and publishes
        // unconditionally, then resets the change baseline that tick uses.
        if (!(self.getLevel() instanceof ServerLevel) || taov$weaponHudBinding.seats().isEmpty()) return;
        WeaponHudService.heartbeat(self);
        CannonMountOrdnanceView view = ordnanceView();
        taov$lastObservedOrdnance = view;
        CannonMountHudSnapshots.publish(self, view);
    }

    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void taov$observeWeaponHudState(CallbackInfo ci) {
        CannonMountBlockEntity self = getCannonMount();
        // Clearing the baseline makes the first bound tick compare against null.
        if (!(self.getLevel() instanceof ServerLevel) || taov$weaponHudBinding.seats().isEmpty()) {
            taov$lastObservedOrdnance = null;
            return;
        }
        CannonMountOrdnanceView current = ordnanceView();
        CannonMountOrdnanceView previous = taov$lastObservedOrdnance;
        // Publishes only when the support class reports a difference from the previous view.
        boolean changed = CannonMountHudSupport.stateChanged(previous, current);
        taov$lastObservedOrdnance = current;
        if (changed) CannonMountHudSnapshots.publish(self, current);
    }

    /**
     * Withdraws at the start of removal whether or not a binding exists.
     */
    @Inject(method = "remove", at = @At("HEAD"), remap = false)
    private void taov$withdrawWeaponHud(CallbackInfo ci) { WeaponHudService.withdraw(getCannonMount()); }

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void taov$writeWeaponHudBinding(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // There is no clientPacket check, so the binding goes into both saves and client sync
        // packets.
        CannonMountHudSupport.writeBinding(tag, taov$weaponHudBinding);
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void taov$readWeaponHudBinding(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Replaces the binding with whatever is read from the tag each time the mount loads.
        taov$weaponHudBinding = CannonMountHudSupport.readBinding(tag);
    }

    /** Cancels redstone fire changes while external redstone fire is disallowed. */
    @Inject(method = "onRedstoneUpdate",
            at = @At(value = "INVOKE",
                    target = "Lrbasamoyai/createbigcannons/cannon_control/contraption/AbstractMountedCannonContraption;onRedstoneUpdate(Lnet/minecraft/server/level/ServerLevel;Lrbasamoyai/createbigcannons/cannon_control/contraption/PitchOrientedContraptionEntity;ZILrbasamoyai/createbigcannons/cannon_control/ControlPitchContraption;)V"),
            cancellable = true, remap = false)
    private void taov$blockExternalRedstoneFire(boolean assemblyPowered, boolean prevAssemblyPowered,
                                                boolean firePowered, boolean prevFirePowered,
                                                int firePower, CallbackInfo ci) {
        // Cancels only when the fire input flips, which skips the contraption call and the rest of
        // the method. Steady power and assembly changes pass through.
        if (!taov$allowExternalRedstoneFire && firePowered != prevFirePowered) ci.cancel();
    }

}
