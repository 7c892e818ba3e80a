// Stand-in for CBC's BigCannonPropellantBlock: a powder charge block; each one loaded behind a shell adds to its muzzle speed.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BigCannonPropellantBlock extends Block {
    private static final MapCodec<BigCannonPropellantBlock> CODEC = simpleCodec(BigCannonPropellantBlock::new);

    public BigCannonPropellantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Blocks per tick of muzzle speed this charge adds. */
    public float getChargePower() {
        return 2.0f;
    }
}
