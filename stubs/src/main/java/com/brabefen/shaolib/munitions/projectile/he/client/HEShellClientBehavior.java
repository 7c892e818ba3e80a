// Stand-in for Shaolib Munitions' HEShellClientBehavior: client visuals of high-explosive shells.
package com.brabefen.shaolib.munitions.projectile.he.client;

import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

public class HEShellClientBehavior extends CbcShellBlockModelProjectileClientBehavior<HEShellProperties> {
    public HEShellClientBehavior(MunitionPropertyType<HEShellProperties> propertyType, CbcShellClientSpec<HEShellProperties> spec) {
        super(propertyType, spec);
    }
}
