// Stand-in for CBC's MountedAutocannonContraption: an autocannon; while the fire signal is on, the breech at the start position fires rounds at its rate.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonCartridgeItem;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonRoundItem;

public class MountedAutocannonContraption extends AbstractMountedCannonContraption {
    /** Muzzle speed of autocannon rounds, blocks per tick. */
    private static final double ROUND_SPEED = 4.0;

    @Override
    public void onRedstoneUpdate(ServerLevel level, PitchOrientedContraptionEntity entity, boolean togglePower, int firePower,
                                 ControlPitchContraption controller) {
        if (presentBlockEntities.get(startPos) instanceof AbstractAutocannonBreechBlockEntity breech) {
            breech.setFirePower(firePower);
        }
    }

    @Override
    public void tick(ServerLevel level, PitchOrientedContraptionEntity entity) {
        if (presentBlockEntities.get(startPos) instanceof AbstractAutocannonBreechBlockEntity breech && breech.tickFiring()) {
            fireShot(level, entity);
        }
    }

    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        if (!(presentBlockEntities.get(startPos) instanceof AbstractAutocannonBreechBlockEntity breech)) {
            return;
        }
        ItemStack round = breech.takeRound();
        ItemStack projectileStack = round.getItem() instanceof AutocannonCartridgeItem ? AutocannonCartridgeItem.getProjectileStack(round) : round;
        if (!(projectileStack.getItem() instanceof AutocannonRoundItem roundItem)
                || !(roundItem.getEntityType(projectileStack).create(level) instanceof AbstractAutocannonProjectile projectile)) {
            return;
        }
        projectile.setTracer(round.getItem() instanceof AutocannonAmmoItem ammo && ammo.isTracer(round));
        launch(level, entity, projectile, ROUND_SPEED);
    }
}
