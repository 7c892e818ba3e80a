// Stand-in for Shaolib Munitions' FinStabilizedBombClientBehavior: client visuals of fin-stabilised bombs.
package com.brabefen.shaolib.munitions.projectile.bomb.client;

import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

public class FinStabilizedBombClientBehavior extends CbcShellBlockModelProjectileClientBehavior<FinStabilizedBombProperties> {
    public FinStabilizedBombClientBehavior(MunitionPropertyType<FinStabilizedBombProperties> propertyType, CbcShellClientSpec<FinStabilizedBombProperties> spec) {
        super(propertyType, spec);
    }
}
