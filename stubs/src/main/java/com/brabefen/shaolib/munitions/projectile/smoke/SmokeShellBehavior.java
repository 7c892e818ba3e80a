// Stand-in for Shaolib Munitions' SmokeShellBehavior: a smoke shell releases its payload through its emitter instead of exploding.
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

public class SmokeShellBehavior extends MunitionBehavior<SmokeShellState, SmokeShellProperties> {
    public SmokeShellBehavior(MunitionPropertyType<SmokeShellProperties> propertyType) {
        super(MunitionPropertyResolver.configured(propertyType));
    }

    /** A state without an emitter releases nothing; the shell is removed either way. */
    @Override
    @SuppressWarnings("unchecked")
    protected void detonate(ProjectileServerContext<? extends SmokeShellState> context) {
        ProjectileInstance projectile = context.projectile();
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_DETONATED);
        SmokePayloadEmitter emitter = context.state().smokePayloadEmitter();
        if (emitter != null) {
            emitter.emit((ProjectileServerContext<SmokeShellState>) context, properties.resolve(projectile), projectile.position(), projectile.velocity());
        }
        context.handle().remove("detonated");
    }
}
