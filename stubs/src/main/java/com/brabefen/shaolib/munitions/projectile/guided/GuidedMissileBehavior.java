// Stand-in for Shaolib Munitions' guided missile behaviour: arms after the arming time and detonates on a launcher's request.
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;

public class GuidedMissileBehavior extends MunitionBehavior<GuidedMissileState, CommandGuidedMissileProperties> {
    public GuidedMissileBehavior(MunitionPropertyResolver<CommandGuidedMissileProperties> properties) {
        super(properties);
    }

    @Override
    public void tick(ProjectileServerContext<? extends GuidedMissileState> context) {
        GuidedMissileState state = context.state();
        state.setArmed(context.projectile().ageTicks() >= properties.resolve(context.projectile()).commandGuided().armingTicks());
        if (state.detonateRequested()) {
            detonate(context);
            return;
        }
        super.tick(context);
    }
}
