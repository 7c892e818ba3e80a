// Stand-in for CBC More Shells' NormalAPShellBlock: the dual cannon armour-piercing shell block; its fuze travels with it like CBC's AP shell.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon.normal_ap_shell;

import java.util.List;

import com.cainiao1053.cbcmoreshells.CBCMSEntityTypes;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.AbstractDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.DualCannonProjectileBlock;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.FuzedDualCannonProjectile;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.index.CBCDataComponents;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public class NormalAPShellBlock extends DualCannonProjectileBlock<NormalAPShellProjectile> implements IBE<FuzedBlockEntity> {
    private static final MapCodec<NormalAPShellBlock> CODEC = simpleCodec(NormalAPShellBlock::new);

    public NormalAPShellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public EntityType<? extends NormalAPShellProjectile> getAssociatedEntityType() {
        return CBCMSEntityTypes.NORMAL_AP_SHELL.get();
    }

    @Override
    public Class<FuzedBlockEntity> getBlockEntityClass() {
        return FuzedBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FuzedBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.FUZED_BLOCK.get();
    }

    @Override
    public StructureTemplate.StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos localPos, Direction cannonOrientation, HolderLookup.Provider lookup) {
        StructureTemplate.StructureBlockInfo info = super.getHandloadingInfo(stack, localPos, cannonOrientation, lookup);
        ItemStack fuze = stack.getOrDefault(CBCDataComponents.FUZE, ItemContainerContents.EMPTY).copyOne();
        if (!fuze.isEmpty()) {
            info.nbt().put("Fuze", fuze.save(lookup));
        }
        return info;
    }

    @Override
    public AbstractDualCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> blocks) {
        AbstractDualCannonProjectile projectile = super.getProjectile(level, blocks);
        if (projectile instanceof FuzedDualCannonProjectile fuzed && !blocks.isEmpty() && blocks.getFirst().nbt() != null) {
            fuzed.setFuze(ItemStack.parseOptional(level.registryAccess(), blocks.getFirst().nbt().getCompound("Fuze")));
        }
        return projectile;
    }

    @Override
    public AbstractDualCannonProjectile getProjectile(Level level, ItemStack fedStack) {
        AbstractDualCannonProjectile projectile = super.getProjectile(level, fedStack);
        if (projectile instanceof FuzedDualCannonProjectile fuzed) {
            fuzed.setFuze(fedStack.getOrDefault(CBCDataComponents.FUZE, ItemContainerContents.EMPTY).copyOne());
        }
        return projectile;
    }

    @Override
    public AbstractDualCannonProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        AbstractDualCannonProjectile projectile = super.getProjectile(level, pos, state);
        if (projectile instanceof FuzedDualCannonProjectile fuzed && level.getBlockEntity(pos) instanceof FuzedBlockEntity blockEntity) {
            fuzed.setFuze(blockEntity.getFuze());
        }
        return projectile;
    }
}
