// Stand-in for CBC's BigCannonBlockEntity: a big cannon part with one cell that can hold a loaded shell or charge.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BigCannonBlockEntity extends SmartBlockEntity implements IBigCannonBlockEntity {
    private final BigCannonBehavior cannonBehavior;

    public BigCannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        cannonBehavior = new BigCannonBehavior(pos);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return cannonBehavior;
    }
}
