// Stand-in for Shaolib Munitions' GuidedMissileClientBehavior: client visuals of command-guided missiles.
package com.brabefen.shaolib.munitions.projectile.guided.client;

import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

public class GuidedMissileClientBehavior extends CbcShellBlockModelProjectileClientBehavior<CommandGuidedMissileProperties> {
    public GuidedMissileClientBehavior(MunitionPropertyType<CommandGuidedMissileProperties> propertyType, CbcShellClientSpec<CommandGuidedMissileProperties> spec) {
        super(propertyType, spec);
    }
}
