/*
 * Changes where FlapControl.tick sends its forces. It replaces the forces() call on the step
 * context with the direct handle sink or the normal sink, and then wraps the chosen sink for
 * helicopter telemetry.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;
import com.brabefen.synaxis.foundation.physics.control.flap.FlapControl;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterTelemetryRecorder;
import com.brabefen.taov.arcade.infrastructure.synaxis.DirectFlapForceAccess;
import com.brabefen.taov.arcade.infrastructure.synaxis.DirectFlapForceSwitch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = FlapControl.class, remap = false)
public abstract class FlapControlDirectForcesMixin {
    @Redirect(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/brabefen/synaxis/foundation/physics/PhysicsStepContext;forces()Lcom/brabefen/synaxis/foundation/physics/PhysicsForceSink;"
            ),
            remap = false
    )
    private PhysicsForceSink taov$useDirectHandleForFlaps(PhysicsStepContext context) {
        // The direct sink is used only when the property switch is on and the context implements
        // DirectFlapForceAccess. Otherwise the context's usual sink is used.
        PhysicsForceSink sink = DirectFlapForceSwitch.enabled() && context instanceof DirectFlapForceAccess directAccess
                ? directAccess.taov$directFlapForces()
                : context.forces();

        // The telemetry wrapper is always applied, whichever sink was chosen.
        return HelicopterTelemetryRecorder.wrapFlapForceSink(context.self(), sink, context.timeStep());
    }
}
