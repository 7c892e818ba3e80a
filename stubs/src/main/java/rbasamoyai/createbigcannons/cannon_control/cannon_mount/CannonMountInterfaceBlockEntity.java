// Stand-in for CBC's CannonMountInterfaceBlockEntity: a kinetic input of a cannon mount; its speed turns the mount (yaw or pitch).
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CannonMountInterfaceBlockEntity extends KineticBlockEntity {
    public CannonMountInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
