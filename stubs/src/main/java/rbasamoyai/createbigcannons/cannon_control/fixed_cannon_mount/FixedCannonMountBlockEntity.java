// Stand-in for CBC's FixedCannonMountBlockEntity: a fixed mount; assembles the cannon in front of it (FACING) and fires it on redstone.
package rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class FixedCannonMountBlockEntity extends SmartBlockEntity implements ControlPitchContraption {
    protected @Nullable PitchOrientedContraptionEntity mountedContraption;

    public FixedCannonMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (mountedContraption != null && !mountedContraption.isAlive()) {
            mountedContraption = null;
        }
    }

    /** Declared here (as write and read are) so mixins can inject into it. */
    @Override
    public void lazyTick() {
        super.lazyTick();
    }

    public @Nullable PitchOrientedContraptionEntity getContraption() {
        return mountedContraption;
    }

    public void onRedstoneUpdate(boolean assemblyPowered, boolean prevAssemblyPowered, boolean firePowered, boolean prevFirePowered, int firePower) {
        if (assemblyPowered != prevAssemblyPowered) {
            if (assemblyPowered) {
                try {
                    assemble();
                } catch (AssemblyException ignored) {
                    return;
                }
            } else {
                disassemble();
            }
        }
        if (level instanceof ServerLevel serverLevel && mountedContraption != null
                && mountedContraption.getContraption() instanceof AbstractMountedCannonContraption cannon) {
            cannon.onRedstoneUpdate(serverLevel, mountedContraption, firePowered != prevFirePowered, firePower, this);
        }
    }

    protected void assemble() throws AssemblyException {
        if (!(level instanceof ServerLevel serverLevel) || mountedContraption != null) {
            return;
        }
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.NORTH;
        BlockPos start = worldPosition.relative(facing, 2);
        AbstractMountedCannonContraption cannon = AbstractMountedCannonContraption.assembleAt(serverLevel, start, facing);
        mountedContraption = PitchOrientedContraptionEntity.create(serverLevel, cannon, facing, this);
        mountedContraption.setPos(Vec3.atBottomCenterOf(start));
        serverLevel.addFreshEntity(mountedContraption);
        setChanged();
    }

    public void disassemble() {
        if (mountedContraption != null) {
            mountedContraption.discard();
            mountedContraption = null;
            setChanged();
        }
    }

    @Override
    public void remove() {
        super.remove();
        disassemble();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
    }
}
