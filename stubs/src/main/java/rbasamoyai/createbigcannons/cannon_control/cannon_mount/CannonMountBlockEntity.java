// Stand-in for CBC's CannonMountBlockEntity: a kinetic cannon mount; assembles the cannon two blocks against its vertical direction, turns it with its yaw and pitch inputs, and fires it on redstone.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class CannonMountBlockEntity extends KineticBlockEntity implements ControlPitchContraption {
    protected float cannonYaw;
    protected float cannonPitch;
    private float prevYaw;
    private float prevPitch;
    protected @Nullable PitchOrientedContraptionEntity mountedContraption;
    /** The mount's two kinetic inputs, kept inside it. */
    protected final CannonMountInterfaceBlockEntity pitchInterface;
    protected final CannonMountInterfaceBlockEntity yawInterface;

    public CannonMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        pitchInterface = new CannonMountInterfaceBlockEntity(type, pos, state);
        yawInterface = new CannonMountInterfaceBlockEntity(type, pos, state);
    }

    /**
     * Each tick the inputs turn the cannon by an eighth of their angular speed: a positive yaw speed
     * turns it counter-clockwise seen from above (yaw falls), and a positive pitch speed raises a
     * cannon facing north or east and lowers one facing south or west, as the pitch shaft turns the
     * same way along its axis; pitch (the elevation) stays within ±90.
     */
    @Override
    public void tick() {
        super.tick();
        prevYaw = cannonYaw;
        prevPitch = cannonPitch;
        if (mountedContraption != null && !mountedContraption.isAlive()) {
            mountedContraption = null;
        }
        Direction facing = mountedContraption == null ? Direction.NORTH : mountedContraption.getInitialOrientation();
        float pitchSign = (facing.getAxis() == Direction.Axis.X) == (facing.getAxisDirection() == Direction.AxisDirection.POSITIVE) ? 1f : -1f;
        setYaw(cannonYaw - convertToAngular(yawInterface.getSpeed()) * 0.125f);
        setPitch(cannonPitch + pitchSign * convertToAngular(pitchInterface.getSpeed()) * 0.125f);
    }

    /** Declared here (as write and read are) so mixins can inject into it. */
    @Override
    public void lazyTick() {
        super.lazyTick();
    }

    public void setYaw(float yaw) {
        cannonYaw = Mth.wrapDegrees(yaw);
        if (mountedContraption != null) {
            mountedContraption.setYRot(cannonYaw);
        }
    }

    /** The carrying entity looks up by the elevation (Minecraft's x rotation is negative upwards). */
    public void setPitch(float pitch) {
        cannonPitch = Mth.clamp(pitch, -90f, 90f);
        if (mountedContraption != null) {
            mountedContraption.setXRot(-cannonPitch);
        }
    }

    public @Nullable PitchOrientedContraptionEntity getContraption() {
        return mountedContraption;
    }

    public CannonMountBlockEntity getCannonMount() {
        return this;
    }

    /** Assembles on a rising assembly signal, disassembles on a falling one, and passes fire signals to the cannon. */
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
        Direction up = state.hasProperty(BlockStateProperties.VERTICAL_DIRECTION) ? state.getValue(BlockStateProperties.VERTICAL_DIRECTION).getOpposite() : Direction.UP;
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        BlockPos start = worldPosition.relative(up, 2);
        AbstractMountedCannonContraption cannon = AbstractMountedCannonContraption.assembleAt(serverLevel, start, facing);
        mountedContraption = PitchOrientedContraptionEntity.create(serverLevel, cannon, facing, this);
        mountedContraption.setPos(Vec3.atBottomCenterOf(start));
        serverLevel.addFreshEntity(mountedContraption);
        setYaw(facing.toYRot());
        setPitch(0);
        AllSoundEvents.CONTRAPTION_ASSEMBLE.playOnServer(serverLevel, worldPosition);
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
        tag.putFloat("CannonYaw", cannonYaw);
        tag.putFloat("CannonPitch", cannonPitch);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        cannonYaw = tag.getFloat("CannonYaw");
        cannonPitch = tag.getFloat("CannonPitch");
    }
}
