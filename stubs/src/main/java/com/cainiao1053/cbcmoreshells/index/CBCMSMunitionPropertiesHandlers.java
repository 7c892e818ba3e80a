// Stand-in for CBC More Shells' CBCMSMunitionPropertiesHandlers: the property tables of its projectile kinds, with plain defaults.
package com.cainiao1053.cbcmoreshells.index;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.config.DualCannonProperties;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.config.DualCannonPropertiesComponent;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config.RackedProjectileProperties;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config.RackedRocketProjectileProperties;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.config.RackedTorpedoProjectileProperties;

import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.config.EntityPropertiesTypeHandler;

public final class CBCMSMunitionPropertiesHandlers {
    /** Rockets thrust for 40 ticks towards 4 blocks per tick; torpedoes run at 1 block per tick. */
    public static final EntityPropertiesTypeHandler<RackedRocketProjectileProperties> RACKED_ROCKET =
            new EntityPropertiesTypeHandler<>(new RackedRocketProjectileProperties(CBCMunitionPropertiesHandlers.DEFAULT_BALLISTICS, 40, 4.0));
    public static final EntityPropertiesTypeHandler<RackedProjectileProperties> RACKED_PROJECTILE =
            new EntityPropertiesTypeHandler<>(new RackedProjectileProperties(CBCMunitionPropertiesHandlers.DEFAULT_BALLISTICS));
    public static final EntityPropertiesTypeHandler<RackedTorpedoProjectileProperties> RACKED_TORPEDO =
            new EntityPropertiesTypeHandler<>(new RackedTorpedoProjectileProperties(CBCMunitionPropertiesHandlers.DEFAULT_BALLISTICS, 1.0));
    /** Leaves the muzzle at 4 blocks per tick, lives until it hits something, no reload penalty. */
    public static final EntityPropertiesTypeHandler<DualCannonProperties> DUAL_CANNON_PROPERTIES =
            new EntityPropertiesTypeHandler<>(new DualCannonProperties(CBCMunitionPropertiesHandlers.DEFAULT_BALLISTICS,
                    new DualCannonPropertiesComponent(0, 0, false, 0, 4, 0, 0, 1, 0, 0, 1, 0)));

    private CBCMSMunitionPropertiesHandlers() {
    }
}
