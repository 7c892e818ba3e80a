// Stand-in for CBC's CannonMountPoint: a mechanical arm point on a cannon mount; inserted shells and charges are loaded into the mounted cannon.
package rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.breeches.quick_firing_breech.DualCannonMountPoint;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;

public class CannonMountPoint extends ArmInteractionPoint {
    public CannonMountPoint(ArmInteractionPointType type, Level level, BlockPos pos, BlockState state) {
        super(type, level, pos, state);
    }

    @Override
    public ItemStack insert(ItemStack stack, boolean simulate) {
        if (level.getBlockEntity(pos) instanceof CannonMountBlockEntity mount && mount.getContraption() != null
                && mount.getContraption().getContraption() instanceof AbstractMountedCannonContraption cannon) {
            return getInsertedResultAndDoSomething(stack, simulate, cannon, mount.getContraption());
        }
        return stack;
    }

    @Override
    public ItemStack extract(int amount, boolean simulate) {
        return ItemStack.EMPTY;
    }

    protected ItemStack getInsertedResultAndDoSomething(ItemStack stack, boolean simulate, AbstractMountedCannonContraption cannon,
                                                        PitchOrientedContraptionEntity contraption) {
        if (cannon instanceof MountedBigCannonContraption big) {
            return bigCannonInsert(stack, simulate, big, contraption);
        }
        if (cannon instanceof MountedDualCannonContraption dual) {
            return DualCannonMountPoint.dualCannonInsert(stack, simulate, dual, contraption);
        }
        return stack;
    }

    /** Loads one shell or charge into the first empty cell from the start position forward; returns what is left. */
    public static ItemStack bigCannonInsert(ItemStack stack, boolean simulate, MountedBigCannonContraption cannon, PitchOrientedContraptionEntity contraption) {
        if (!(stack.getItem() instanceof BlockItem item)
                || !(item.getBlock() instanceof ProjectileBlock<?> || item.getBlock() instanceof BigCannonPropellantBlock)) {
            return stack;
        }
        for (BlockPos pos = cannon.getStartPos(); cannon.presentBlockEntities.get(pos) instanceof IBigCannonBlockEntity cell;
             pos = pos.relative(cannon.initialOrientation())) {
            if (cell.cannonBehavior().isEmpty()) {
                if (!simulate) {
                    cell.cannonBehavior().loadBlock(item.getBlock() instanceof ProjectileBlock<?> projectile
                            ? projectile.getHandloadingInfo(stack, pos, cannon.initialOrientation(), contraption.registryAccess())
                            : new StructureTemplate.StructureBlockInfo(pos, item.getBlock().defaultBlockState(), null));
                }
                return stack.copyWithCount(stack.getCount() - 1);
            }
        }
        return stack;
    }
}
