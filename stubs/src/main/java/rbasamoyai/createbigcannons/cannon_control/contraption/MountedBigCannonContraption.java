// Stand-in for CBC's MountedBigCannonContraption: a big cannon; a shot needs powder charges and then a shell loaded from the start position forward; firing is heard.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity;
import rbasamoyai.createbigcannons.index.CBCSoundEvents;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;

public class MountedBigCannonContraption extends AbstractMountedCannonContraption {
    @Override
    public void onRedstoneUpdate(ServerLevel level, PitchOrientedContraptionEntity entity, boolean togglePower, int firePower,
                                 ControlPitchContraption controller) {
        if (togglePower && firePower > 0) {
            fireShot(level, entity);
        }
    }

    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        QuickfiringBreechBlockEntity breech = breech();
        if (breech != null && !breech.isReadyToFire()) {
            return;
        }
        float charge = 0;
        ProjectileBlock<?> shell = null;
        List<StructureTemplate.StructureBlockInfo> parts = new ArrayList<>();
        List<IBigCannonBlockEntity> used = new ArrayList<>();
        for (BlockPos pos = startPos; presentBlockEntities.get(pos) instanceof IBigCannonBlockEntity cell; pos = pos.relative(initialOrientation)) {
            StructureTemplate.StructureBlockInfo info = cell.cannonBehavior().block();
            Block block = info.state().getBlock();
            if (shell == null && block instanceof BigCannonPropellantBlock propellant) {
                charge += propellant.getChargePower();
            } else if (block instanceof ProjectileBlock<?> projectileBlock && (shell == null || shell == projectileBlock)) {
                shell = projectileBlock;
                parts.add(info);
            } else if (!info.state().isAir() || shell != null) {
                break;
            }
            if (!info.state().isAir()) {
                used.add(cell);
            }
            if (shell != null && shell.isComplete(parts, initialOrientation)) {
                break;
            }
        }
        if (shell == null || charge <= 0 || !shell.isComplete(parts, initialOrientation)) {
            return;
        }
        AbstractBigCannonProjectile projectile = shell.getProjectile(level, parts);
        used.forEach(cell -> cell.cannonBehavior().removeBlock());
        if (breech != null) {
            breech.onFired();
        }
        launch(level, entity, projectile, charge);
        CBCSoundEvents.FIRE_BIG_CANNON.playOnServer(level, startPos);
    }

    @Override
    public void tick(ServerLevel level, PitchOrientedContraptionEntity entity) {
        QuickfiringBreechBlockEntity breech = breech();
        if (breech != null) {
            breech.tickCooldown();
        }
    }

    private QuickfiringBreechBlockEntity breech() {
        return presentBlockEntities.get(startPos.relative(initialOrientation.getOpposite())) instanceof QuickfiringBreechBlockEntity breech ? breech : null;
    }
}
