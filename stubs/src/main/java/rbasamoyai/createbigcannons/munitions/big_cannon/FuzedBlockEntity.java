// Stand-in for CBC's FuzedBlockEntity: the block entity of a placed shell, keeping the shell's fuze item (saved, and carried to and from the item's CBCDataComponents.FUZE).
package rbasamoyai.createbigcannons.munitions.big_cannon;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.index.CBCDataComponents;

public class FuzedBlockEntity extends SmartBlockEntity {
    private ItemStack fuze = ItemStack.EMPTY;

    public FuzedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getFuze() {
        return fuze;
    }

    public void setFuze(ItemStack fuze) {
        this.fuze = fuze.copy();
        setChanged();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (!fuze.isEmpty()) {
            tag.put("Fuze", fuze.save(registries));
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        fuze = ItemStack.parseOptional(registries, tag.getCompound("Fuze"));
    }

    /** The data a copy of this block (schematic, blueprint) keeps. */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, false);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        fuze = input.getOrDefault(CBCDataComponents.FUZE, ItemContainerContents.EMPTY).copyOne();
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (!fuze.isEmpty()) {
            components.set(CBCDataComponents.FUZE, ItemContainerContents.fromItems(List.of(fuze)));
        }
    }

    protected void writeSafeComponents(PatchedDataComponentMap components) {
        if (!fuze.isEmpty()) {
            components.set(CBCDataComponents.FUZE, ItemContainerContents.fromItems(List.of(fuze)));
        }
    }
}
