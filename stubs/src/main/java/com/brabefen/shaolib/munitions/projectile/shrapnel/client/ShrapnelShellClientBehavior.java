// Stand-in for Shaolib Munitions' ShrapnelShellClientBehavior: client visuals of shrapnel shells.
package com.brabefen.shaolib.munitions.projectile.shrapnel.client;

import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

public class ShrapnelShellClientBehavior extends CbcShellBlockModelProjectileClientBehavior<ShrapnelShellProperties> {
    public ShrapnelShellClientBehavior(MunitionPropertyType<ShrapnelShellProperties> propertyType, CbcShellClientSpec<ShrapnelShellProperties> spec) {
        super(propertyType, spec);
    }
}
