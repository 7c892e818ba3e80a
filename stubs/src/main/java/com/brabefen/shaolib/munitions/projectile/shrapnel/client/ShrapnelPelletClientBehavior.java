// Stand-in for Shaolib Munitions' ShrapnelPelletClientBehavior: client visuals of shrapnel pellets (a short streak; draws nothing here).
package com.brabefen.shaolib.munitions.projectile.shrapnel.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.projectile.autocannon.client.AutocannonClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

public class ShrapnelPelletClientBehavior implements ClientProjectileBehavior<MunitionClientState> {
    public static final AutocannonClientSpec DEFAULT_CLIENT_SPEC = new AutocannonClientSpec(0.4D, 0.03D, 0xC8C8C8);

    private final AutocannonClientSpec spec;

    public ShrapnelPelletClientBehavior(AutocannonClientSpec spec) {
        this.spec = spec;
    }

    public AutocannonClientSpec spec() {
        return spec;
    }

    @Override
    public MunitionClientState createState(ClientProjectileContext context, ProjectileInstance projectile) {
        return new MunitionClientState();
    }
}
