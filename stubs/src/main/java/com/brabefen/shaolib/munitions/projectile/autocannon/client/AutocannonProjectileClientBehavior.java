// Stand-in for Shaolib Munitions' AutocannonProjectileClientBehavior: client visuals of autocannon rounds (a tracer streak; draws nothing here).
package com.brabefen.shaolib.munitions.projectile.autocannon.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

public class AutocannonProjectileClientBehavior<P extends MunitionProperties> implements ClientProjectileBehavior<MunitionClientState> {
    private final MunitionPropertyType<P> propertyType;
    private final AutocannonClientSpec spec;

    public AutocannonProjectileClientBehavior(MunitionPropertyType<P> propertyType, AutocannonClientSpec spec) {
        this.propertyType = propertyType;
        this.spec = spec;
    }

    public MunitionPropertyType<P> propertyType() {
        return propertyType;
    }

    public AutocannonClientSpec spec() {
        return spec;
    }

    @Override
    public MunitionClientState createState(ClientProjectileContext context, ProjectileInstance projectile) {
        return new MunitionClientState();
    }
}
