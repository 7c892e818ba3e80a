// Stand-in for CBC's QuickfiringBreechBlock: the closed back end of a big cannon, holding a quickfiring breech.
package rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;

public class QuickfiringBreechBlock extends Block implements IBE<QuickfiringBreechBlockEntity> {
    private static final MapCodec<QuickfiringBreechBlock> CODEC = simpleCodec(QuickfiringBreechBlock::new);

    public QuickfiringBreechBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public Class<QuickfiringBreechBlockEntity> getBlockEntityClass() {
        return QuickfiringBreechBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends QuickfiringBreechBlockEntity> getBlockEntityType() {
        return CBCBlockEntities.QUICKFIRING_BREECH.get();
    }
}
