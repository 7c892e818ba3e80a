// Stand-in for Shaolib Munitions' DualCannonShellBehavior: dual-cannon shells by kind; solid AP shot never explodes.
package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

public class DualCannonShellBehavior<P extends MunitionProperties> extends MunitionBehavior<DualCannonShellState, P> {
    private final Kind kind;

    public DualCannonShellBehavior(MunitionPropertyResolver<P> properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    protected void detonate(ProjectileServerContext<? extends DualCannonShellState> context) {
        if (kind == Kind.AP_SHOT) {
            context.projectile().set(FuzedShellData.STATE, FuzedShellData.STATE_DETONATED);
            context.handle().remove("stopped");
            return;
        }
        super.detonate(context);
    }

    public enum Kind {
        AP_SHOT,
        HE,
        ANTIAIR_HE,
        APHE,
        SAP,
        INCENDIARY
    }
}
