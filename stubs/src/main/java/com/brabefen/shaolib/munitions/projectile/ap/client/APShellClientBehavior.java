// Stand-in for Shaolib Munitions' APShellClientBehavior: client visuals of armour-piercing shells.
package com.brabefen.shaolib.munitions.projectile.ap.client;

import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

public class APShellClientBehavior extends CbcShellBlockModelProjectileClientBehavior<APShellProperties> {
    public APShellClientBehavior(MunitionPropertyType<APShellProperties> propertyType, CbcShellClientSpec<APShellProperties> spec) {
        super(propertyType, spec);
    }
}
