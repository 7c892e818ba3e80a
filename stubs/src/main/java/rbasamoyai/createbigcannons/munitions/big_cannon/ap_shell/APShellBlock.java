// Stand-in for CBC's APShellBlock: the armour-piercing shell block; its fuze travels between item, block entity, loaded block and fired shell.
package rbasamoyai.createbigcannons.munitions.big_cannon.ap_shell;

import java.util.List;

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
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;

public class APShellBlock extends ProjectileBlock<APShellProjectile> implements IBE<FuzedBlockEntity> {
    private static final MapCodec<APShellBlock> CODEC = simpleCodec(APShellBlock::new);

    public APShellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public EntityType<? extends APShellProjectile> getAssociatedEntityType() {
        return CBCEntityTypes.AP_SHELL.get();
    }

    @Override
    public Class<FuzedBlockEntity> getBlockEntityClass() {
        return FuzedBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FuzedBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.FUZED_BLOCK.get();
    }

    /** The fuze goes into the loaded block's tag as "Fuze". */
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
    public ItemStack getExtractedItem(StructureTemplate.StructureBlockInfo info, HolderLookup.Provider lookup) {
        ItemStack stack = super.getExtractedItem(info, lookup);
        ItemStack fuze = info.nbt() == null ? ItemStack.EMPTY : ItemStack.parseOptional(lookup, info.nbt().getCompound("Fuze"));
        if (!fuze.isEmpty()) {
            stack.set(CBCDataComponents.FUZE, ItemContainerContents.fromItems(List.of(fuze)));
        }
        return stack;
    }

    @Override
    public AbstractBigCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> blocks) {
        AbstractBigCannonProjectile projectile = super.getProjectile(level, blocks);
        if (projectile instanceof FuzedBigCannonProjectile fuzed && !blocks.isEmpty() && blocks.getFirst().nbt() != null) {
            fuzed.setFuze(ItemStack.parseOptional(level.registryAccess(), blocks.getFirst().nbt().getCompound("Fuze")));
        }
        return projectile;
    }

    @Override
    public AbstractBigCannonProjectile getProjectile(Level level, ItemStack fedStack) {
        AbstractBigCannonProjectile projectile = super.getProjectile(level, fedStack);
        if (projectile instanceof FuzedBigCannonProjectile fuzed) {
            fuzed.setFuze(fedStack.getOrDefault(CBCDataComponents.FUZE, ItemContainerContents.EMPTY).copyOne());
        }
        return projectile;
    }

    @Override
    public AbstractBigCannonProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        AbstractBigCannonProjectile projectile = super.getProjectile(level, pos, state);
        if (projectile instanceof FuzedBigCannonProjectile fuzed && level.getBlockEntity(pos) instanceof FuzedBlockEntity blockEntity) {
            fuzed.setFuze(blockEntity.getFuze());
        }
        return projectile;
    }
}
