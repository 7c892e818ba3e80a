// Stand-in for CBC's CBCMunitionPropertiesHandlers: the property tables of CBC's projectile kinds, with plain defaults (no data packs are read).
package rbasamoyai.createbigcannons.index;

import rbasamoyai.createbigcannons.munitions.autocannon.config.InertAutocannonProjectileProperties;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakAutocannonProjectileProperties;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonCommonShellProperties;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.InertBigCannonProjectileProperties;
import rbasamoyai.createbigcannons.munitions.config.EntityPropertiesTypeHandler;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public final class CBCMunitionPropertiesHandlers {
    /** Falls 0.05 blocks per tick per tick and loses 1% of its speed per tick. */
    public static final BallisticPropertiesComponent DEFAULT_BALLISTICS = new BallisticPropertiesComponent(-0.05, 0.01, false, 1, 1, 1, 0);

    public static final EntityPropertiesTypeHandler<FlakAutocannonProjectileProperties> FLAK_AUTOCANNON =
            new EntityPropertiesTypeHandler<>(new FlakAutocannonProjectileProperties(DEFAULT_BALLISTICS));
    public static final EntityPropertiesTypeHandler<InertAutocannonProjectileProperties> INERT_AUTOCANNON_PROJECTILE =
            new EntityPropertiesTypeHandler<>(new InertAutocannonProjectileProperties(DEFAULT_BALLISTICS));
    public static final EntityPropertiesTypeHandler<BigCannonCommonShellProperties> COMMON_SHELL_BIG_CANNON_PROJECTILE =
            new EntityPropertiesTypeHandler<>(new BigCannonCommonShellProperties(DEFAULT_BALLISTICS));
    public static final EntityPropertiesTypeHandler<InertBigCannonProjectileProperties> INERT_BIG_CANNON_PROJECTILE =
            new EntityPropertiesTypeHandler<>(new InertBigCannonProjectileProperties(DEFAULT_BALLISTICS));

    private CBCMunitionPropertiesHandlers() {
    }
}
