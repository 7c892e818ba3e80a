/*
 * Extends the fuzed shell block entity with one optional dynamic munition spec that survives
 * saving, loading and conversion to and from item components. The spec is written to NBT under
 * "TaovDynamicMunition" in both full saves and writeSafe output. It is exchanged with the
 * DYNAMIC_MUNITION component when the block is placed from an item or turned back into one. Shell
 * blocks read it through dynamicSpec() when firing.
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public final class DynamicFuzedBlockEntity extends FuzedBlockEntity {
    /**
     * Null until loaded from NBT or applied from components; null means no spec, and nothing is
     * written out.
     */
    private DynamicMunitionSpec spec;

    public DynamicFuzedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // Unchecked cast so the type fits the parent constructor's parameter.
        super((BlockEntityType<FuzedBlockEntity>)type, pos, state);
    }

    public DynamicMunitionSpec dynamicSpec() {
        return spec;
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        writeSpec(tag, lookup);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // A tag without the key keeps the current spec; a key that fails to decode clears it to
        // null.
        if (tag.contains("TaovDynamicMunition")) {
            spec = DynamicMunitionSpec.CODEC.parse(lookup.createSerializationContext(NbtOps.INSTANCE), tag.get("TaovDynamicMunition"))
                .result()
                .orElse(null);
        }
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider lookup) {
        super.writeSafe(tag, lookup);
        writeSpec(tag, lookup);
    }

    /**
     * Shared by both save paths; an encoding failure is dropped silently, leaving the key absent.
     */
    private void writeSpec(CompoundTag tag, HolderLookup.Provider lookup) {
        if (spec != null) {
            DynamicMunitionSpec.CODEC.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), spec)
                .result()
                .ifPresent(value -> tag.put("TaovDynamicMunition", value));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        // Replaces the spec each time, setting it to null when the item had no component.
        spec = input.get(TaovWeaponDataComponents.DYNAMIC_MUNITION.get());
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (spec != null) {
            components.set(TaovWeaponDataComponents.DYNAMIC_MUNITION.get(), spec);
        }
    }

    @Override
    protected void writeSafeComponents(PatchedDataComponentMap components) {
        super.writeSafeComponents(components);
        if (spec != null) {
            components.set(TaovWeaponDataComponents.DYNAMIC_MUNITION.get(), spec);
        }
    }
}
