/*
 * Stores a weapon-HUD seat binding in a block entity's NBT under one fixed key and reads it back.
 * It also decides whether a cannon mount's ordnance view has changed enough to send again.
 * readBinding accepts two forms: the codec form that writeBinding produces, and a compound holding
 * a dimension string plus a packed position. Anything it cannot read falls back to the empty
 * binding. stateChanged compares the loaded shots, the next shot and the reload cycle.
 */
package com.brabefen.taov.weapons.weaponhud;

import com.brabefen.taov.core.cannon.mount.CannonAmmoSlot;
import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class CannonMountHudSupport {
    public static final String BINDING_TAG = "taov_weapons:weapon_hud_binding";

    private CannonMountHudSupport() {
    }

    /**
     * An empty seat list removes the key instead of writing an empty record. If encoding fails,
     * the tag is left untouched, so any earlier value stays.
     */
    public static void writeBinding(@NotNull CompoundTag tag, @NotNull WeaponHudBinding binding) {
        if (binding.seats().isEmpty()) {
            tag.remove(BINDING_TAG);
            return;
        }
        WeaponHudBinding.CODEC.encodeStart(NbtOps.INSTANCE, binding).result()
                .ifPresent(value -> tag.put(BINDING_TAG, value));
    }

    @NotNull
    public static WeaponHudBinding readBinding(@NotNull CompoundTag tag) {
        if (!tag.contains(BINDING_TAG, CompoundTag.TAG_COMPOUND)) {
            return WeaponHudBinding.EMPTY;
        }
        CompoundTag binding = tag.getCompound(BINDING_TAG);
        // A compound without a "dimension" key is parsed by the codec, and a failed parse gives
        // the empty binding instead of throwing.
        if (!binding.contains("dimension")) {
            return WeaponHudBinding.CODEC.parse(NbtOps.INSTANCE, binding).result()
                    .orElse(WeaponHudBinding.EMPTY);
        }
        // A compound with "dimension" and "pos" keys holds a single seat directly
        ResourceLocation dimension = ResourceLocation.tryParse(binding.getString("dimension"));
        // An unparseable dimension or a missing "pos" key also yields the empty binding.
        if (dimension == null || !binding.contains("pos")) {
            return WeaponHudBinding.EMPTY;
        }
        return new WeaponHudBinding(Optional.of(new WeaponHudSeatRef(
                ResourceKey.create(Registries.DIMENSION, dimension),
                BlockPos.of(binding.getLong("pos"))
        )));
    }

    /**
     * A null previous view always counts as changed. Remaining ticks that count down within the
     * same cycle kind do not count as a change: 40 then 39 ticks gives false, but 5 then 40 gives
     * true.
     */
    public static boolean stateChanged(CannonMountOrdnanceView previous, @NotNull CannonMountOrdnanceView current) {
        return previous == null
                || !sameAmmo(previous.loadedShots(), current.loadedShots())
                || !sameSlot(previous.nextShot(), current.nextShot())
                || previous.cycle().kind() != current.cycle().kind()
                || current.cycle().remainingTicks() > previous.cycle().remainingTicks();
    }

    private static boolean sameAmmo(@NotNull List<CannonAmmoSlot> left, @NotNull List<CannonAmmoSlot> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int index = 0; index < left.size(); index++) {
            if (!sameSlot(Optional.of(left.get(index)), Optional.of(right.get(index)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two empty slots match, and an empty slot never matches a filled one. Filled slots match when
     * their display counts agree and their stacks have the same item and components.
     */
    private static boolean sameSlot(@NotNull Optional<CannonAmmoSlot> left, @NotNull Optional<CannonAmmoSlot> right) {
        if (left.isEmpty() || right.isEmpty()) {
            return left.isEmpty() == right.isEmpty();
        }
        CannonAmmoSlot a = left.orElseThrow();
        CannonAmmoSlot b = right.orElseThrow();
        return a.displayCount() == b.displayCount()
                && ItemStack.isSameItemSameComponents(a.stack(), b.stack());
    }
}
