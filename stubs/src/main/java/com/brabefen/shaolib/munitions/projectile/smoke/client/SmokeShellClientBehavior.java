// Stand-in for Shaolib Munitions' SmokeShellClientBehavior: client visuals of smoke shells.
package com.brabefen.shaolib.munitions.projectile.smoke.client;

import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

public class SmokeShellClientBehavior extends CbcShellBlockModelProjectileClientBehavior<SmokeShellProperties> {
    public SmokeShellClientBehavior(MunitionPropertyType<SmokeShellProperties> propertyType, CbcShellClientSpec<SmokeShellProperties> spec) {
        super(propertyType, spec);
    }
}
