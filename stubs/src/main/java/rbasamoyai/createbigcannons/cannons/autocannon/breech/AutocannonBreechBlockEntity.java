// Stand-in for CBC's AutocannonBreechBlockEntity: the breech of a built autocannon.
package rbasamoyai.createbigcannons.cannons.autocannon.breech;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AutocannonBreechBlockEntity extends AbstractAutocannonBreechBlockEntity {
    public AutocannonBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
