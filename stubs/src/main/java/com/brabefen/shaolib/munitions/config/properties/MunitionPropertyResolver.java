// Stand-in for Shaolib Munitions' MunitionPropertyResolver: the properties that apply to one projectile.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.MunitionConfigManager;

@FunctionalInterface
public interface MunitionPropertyResolver<P extends MunitionProperties> {
    P resolve(ProjectileInstance projectile);

    /** Every projectile gets the type's configured properties. */
    static <P extends MunitionProperties> MunitionPropertyResolver<P> configured(MunitionPropertyType<P> type) {
        return projectile -> MunitionConfigManager.properties(type);
    }
}
