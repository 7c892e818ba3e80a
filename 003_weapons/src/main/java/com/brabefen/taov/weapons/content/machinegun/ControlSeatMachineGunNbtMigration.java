/*
 * Rewrites saved block NBT in place, moving the inventory and both offset fields from machine_gun
 * keys to control_seat_machine_gun keys under synaxis_state.fields. rewriteLegacyState returns
 * false for a null tag or a missing root or fields compound. Otherwise it returns true when at
 * least one legacy key was found and removed.
 */
package com.brabefen.taov.weapons.content.machinegun;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ControlSeatMachineGunNbtMigration {
    private static final String ROOT_TAG = "synaxis_state";
    private static final String FIELDS_TAG = "fields";
    private static final String LEGACY_INVENTORY = "taov_weapons:machine_gun/inventory";
    private static final String LEGACY_HORIZONTAL_OFFSET = "taov_weapons:machine_gun/horizontal_offset";
    private static final String LEGACY_VERTICAL_OFFSET = "taov_weapons:machine_gun/vertical_offset";
    private static final String INVENTORY = "taov_weapons:control_seat_machine_gun/inventory";
    private static final String HORIZONTAL_OFFSET = "taov_weapons:control_seat_machine_gun/horizontal_offset";
    private static final String VERTICAL_OFFSET = "taov_weapons:control_seat_machine_gun/vertical_offset";

    private ControlSeatMachineGunNbtMigration() {
    }

    public static boolean rewriteLegacyState(@Nullable CompoundTag tag) {
        if (tag == null || !tag.contains(ROOT_TAG, Tag.TAG_COMPOUND)) {
            return false;
        }
        CompoundTag root = tag.getCompound(ROOT_TAG);
        if (!root.contains(FIELDS_TAG, Tag.TAG_COMPOUND)) {
            return false;
        }
        CompoundTag fields = root.getCompound(FIELDS_TAG);
        boolean changed = false;
        // The non-short-circuit |= runs every move, so all three keys are migrated even after an
        // earlier one changed.
        changed |= move(fields, LEGACY_INVENTORY, INVENTORY);
        changed |= move(fields, LEGACY_HORIZONTAL_OFFSET, HORIZONTAL_OFFSET);
        changed |= move(fields, LEGACY_VERTICAL_OFFSET, VERTICAL_OFFSET);
        return changed;
    }

    /**
     * Returns true whenever legacyKey existed. If newKey already holds a value, that value is
     * kept, and the legacy entry is deleted without being copied.
     */
    private static boolean move(@NotNull CompoundTag fields, @NotNull String legacyKey, @NotNull String newKey) {
        if (!fields.contains(legacyKey)) {
            return false;
        }
        if (!fields.contains(newKey)) {
            // The legacy value is copied so the new key holds its own tag instance.
            fields.put(newKey, fields.get(legacyKey).copy());
        }
        fields.remove(legacyKey);
        return true;
    }
}
