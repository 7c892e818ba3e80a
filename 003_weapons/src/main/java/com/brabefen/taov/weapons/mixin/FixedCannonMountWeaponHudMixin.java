/*
 * Gives the fixed cannon mount block entity a weapon HUD binding, saves it through the entity's
 * NBT write and read, and reports the mount to the HUD service while any seat is bound. On a
 * server level with seats, every lazy tick sends a heartbeat and publishes a snapshot. Every full
 * tick republishes only when the ordnance view differs from the one seen on the previous tick.
 * Setting an empty binding, or removing the block entity, withdraws the mount from the service.
 * The remembered cycle total is passed into each ordnance resolve and can only grow.
 */
package com.brabefen.taov.weapons.mixin;

import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;
import com.brabefen.taov.weapons.cannon.CannonMountOrdnanceResolver;
import com.brabefen.taov.weapons.weaponhud.CannonMountHudSnapshots;
import com.brabefen.taov.weapons.weaponhud.CannonMountHudSupport;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlockEntity;

/**
 * Pseudo lets the mixin be skipped when the target class is not on the classpath.
 */
@Pseudo
@Mixin(FixedCannonMountBlockEntity.class)
public abstract class FixedCannonMountWeaponHudMixin implements WeaponHudBindable {

    @Shadow(remap = false)
    protected PitchOrientedContraptionEntity mountedContraption;

    @Unique
    private WeaponHudBinding taov$weaponHudBinding = WeaponHudBinding.EMPTY;

    @Unique
    private int taov$rememberedCycleTotal;

    @Unique
    private CannonMountOrdnanceView taov$lastObservedOrdnance;

    @Override
    @NotNull
    public WeaponHudBinding weaponHudBinding() {
        return taov$weaponHudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        this.taov$weaponHudBinding = binding;
        final var self = self();
        // Marking the entity changed makes the new binding get saved through the write injection
        // below.
        self.setChanged();
        // Publishing at once shows the new seats their HUD without waiting for the next lazy tick.
        if (!binding.seats().isEmpty()) {
            WeaponHudService.heartbeat(self);
            CannonMountHudSnapshots.publish(self, taov$ordnanceView());
        } else {
            WeaponHudService.withdraw(self);
        }
    }

    @Inject(method = "lazyTick", at = @At("TAIL"), remap = false)
    private void taov$publishWeaponHud(final CallbackInfo ci) {
        final var self = self();
        if (!(self.getLevel() instanceof ServerLevel) || taov$weaponHudBinding.seats().isEmpty()) {
            return;
        }
        WeaponHudService.heartbeat(self);
        final var view = taov$ordnanceView();
        // Recording the view here keeps the next full tick from republishing the same state.
        taov$lastObservedOrdnance = view;
        CannonMountHudSnapshots.publish(self, view);
    }

    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void taov$observeWeaponHudState(final CallbackInfo ci) {
        final var self = self();
        if (!(self.getLevel() instanceof ServerLevel) || taov$weaponHudBinding.seats().isEmpty()) {
            taov$lastObservedOrdnance = null;
            return;
        }
        final var current = taov$ordnanceView();
        // Only a change between consecutive ticks triggers a publish, which keeps snapshot traffic
        // down on ordinary ticks.
        if (CannonMountHudSupport.stateChanged(taov$lastObservedOrdnance, current)) {
            CannonMountHudSnapshots.publish(self, current);
        }
        taov$lastObservedOrdnance = current;
    }

    /**
     * Injected at HEAD so the service drops the mount before the removal itself runs.
     */
    @Inject(method = "remove", at = @At("HEAD"), remap = false)
    private void taov$withdrawWeaponHud(final CallbackInfo ci) {
        WeaponHudService.withdraw(self());
    }

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void taov$writeWeaponHudBinding(
            final CompoundTag tag,
            final HolderLookup.Provider registries,
            final boolean clientPacket,
            final CallbackInfo ci
    ) {
        CannonMountHudSupport.writeBinding(tag, taov$weaponHudBinding);
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void taov$readWeaponHudBinding(
            final CompoundTag tag,
            final HolderLookup.Provider registries,
            final boolean clientPacket,
            final CallbackInfo ci
    ) {
        // The loaded binding replaces the field directly, with no heartbeat or publish; the next
        // lazy tick does that.
        taov$weaponHudBinding = CannonMountHudSupport.readBinding(tag);
    }

    @Unique
    @NotNull
    private CannonMountOrdnanceView taov$ordnanceView() {
        final var self = self();
        final var view = CannonMountOrdnanceResolver.resolve(
                self.getLevel(),
                mountedContraption,
                taov$rememberedCycleTotal
        );
        // Example: remembered 40 and a view with 60 total ticks gives 60; a later view reporting 0
        // leaves it at 60.
        taov$rememberedCycleTotal = Math.max(taov$rememberedCycleTotal, view.cycle().totalTicks());
        return view;
    }

    @Unique
    @NotNull
    private FixedCannonMountBlockEntity self() {
        // The cast goes through Object because the mixin class is not declared as a subtype of the
        // target.
        return (FixedCannonMountBlockEntity) (Object) this;
    }
}
