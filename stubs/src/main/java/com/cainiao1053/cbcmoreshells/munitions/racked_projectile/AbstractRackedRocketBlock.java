// Stand-in for CBC More Shells' racked rocket block: a placed rocket whose fuze CBC's FuzedBlockEntity keeps until a rack or tube takes it up.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public class AbstractRackedRocketBlock extends Block implements IBE<FuzedBlockEntity> {
    private static final MapCodec<AbstractRackedRocketBlock> CODEC = simpleCodec(AbstractRackedRocketBlock::new);

    public AbstractRackedRocketBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public Class<FuzedBlockEntity> getBlockEntityClass() {
        return FuzedBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FuzedBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.FUZED_BLOCK.get();
    }
}
