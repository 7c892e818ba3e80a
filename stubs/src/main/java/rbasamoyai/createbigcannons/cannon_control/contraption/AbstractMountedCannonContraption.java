// Stand-in for CBC's AbstractMountedCannonContraption: a cannon on a mount, made of the block entities in a line through its start position (left in place in the level).
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedDualCannonContraption;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.IDualCannonBlockEntity;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;

public abstract class AbstractMountedCannonContraption extends Contraption {
    protected Direction initialOrientation = Direction.NORTH;
    /** Cannon blocks behind the start position. */
    private int backExtensionLength;
    /** Cannon blocks in front of the start position. */
    private int frontExtensionLength;

    public Direction initialOrientation() {
        return initialOrientation;
    }

    /**
     * Picks the cannon kind at start (an autocannon breech on it; a dual or big cannon part on it or
     * just behind it) and gathers its blocks along the direction.
     */
    public static AbstractMountedCannonContraption assembleAt(Level level, BlockPos start, Direction direction) throws AssemblyException {
        BlockEntity atStart = level.getBlockEntity(start);
        BlockEntity behind = level.getBlockEntity(start.relative(direction.getOpposite()));
        AbstractMountedCannonContraption cannon = atStart instanceof AbstractAutocannonBreechBlockEntity ? new MountedAutocannonContraption()
                : atStart instanceof IDualCannonBlockEntity || behind instanceof IDualCannonBlockEntity ? new MountedDualCannonContraption()
                : atStart instanceof IBigCannonBlockEntity || behind instanceof IBigCannonBlockEntity ? new MountedBigCannonContraption()
                : null;
        if (cannon == null) {
            throw new AssemblyException("No cannon at " + start.toShortString());
        }
        cannon.startPos = start;
        cannon.initialOrientation = direction;
        BlockEntity blockEntity;
        for (BlockPos pos = start; (blockEntity = level.getBlockEntity(pos)) != null; pos = pos.relative(direction)) {
            cannon.presentBlockEntities.put(pos, blockEntity);
            cannon.frontExtensionLength += pos.equals(start) ? 0 : 1;
        }
        for (BlockPos pos = start.relative(direction.getOpposite()); (blockEntity = level.getBlockEntity(pos)) != null; pos = pos.relative(direction.getOpposite())) {
            cannon.presentBlockEntities.put(pos, blockEntity);
            cannon.backExtensionLength++;
        }
        return cannon;
    }

    /** Fires when the fire signal changed to a strength above zero (autocannons keep the strength as their fire rate). */
    public abstract void onRedstoneUpdate(ServerLevel level, PitchOrientedContraptionEntity entity, boolean togglePower, int firePower,
                                          ControlPitchContraption controller);

    /** Called each tick by the carrying entity. */
    public void tick(ServerLevel level, PitchOrientedContraptionEntity entity) {
    }

    /** Fires one shot if the cannon can; returns early when it can't, so only a fired shot reaches the end. */
    public abstract void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity);

    /** Puts the shot at the muzzle, moving along the entity's aim at the given speed (blocks per tick). */
    protected void launch(ServerLevel level, PitchOrientedContraptionEntity entity, Entity projectile, double speed) {
        Vec3 aim = Vec3.directionFromRotation(entity.getXRot(), entity.getYRot());
        projectile.setPos(Vec3.atCenterOf(startPos).add(aim.scale(frontExtensionLength + 1)));
        projectile.setDeltaMovement(aim.scale(speed));
        level.addFreshEntity(projectile);
    }
}
