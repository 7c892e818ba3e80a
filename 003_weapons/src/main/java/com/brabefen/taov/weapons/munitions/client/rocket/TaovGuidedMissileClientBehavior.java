/*
 * Client rendering behavior for guided missiles: it feeds the shared rocket visuals with the
 * guided thrust duration and an exhaust layout built by a supplied factory.
 */
package com.brabefen.taov.weapons.munitions.client.rocket;

import com.brabefen.shaolib.munitions.config.properties.GuidedMissileMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

import java.util.function.DoubleFunction;

public final class TaovGuidedMissileClientBehavior<P extends GuidedMissileMunitionProperties>
    extends AbstractRocketVisualClientBehavior<P> {
    /**
     * Receives a length derived from each projectile's properties and returns the exhaust layout
     * for it.
     */
    private final DoubleFunction<RocketExhaustLayout> exhaustLayoutFactory;

    public TaovGuidedMissileClientBehavior(
        MunitionPropertyType<P> propertyType,
        CbcShellClientSpec<P> clientSpec,
        DoubleFunction<RocketExhaustLayout> exhaustLayoutFactory
    ) {
        super(propertyType, clientSpec);
        this.exhaustLayoutFactory = exhaustLayoutFactory;
    }

    @Override
    protected int thrustTicks(P properties) {
        return properties.guidedThrustTicks();
    }

    @Override
    protected RocketExhaustLayout exhaustLayout(P properties) {
        // Builds a new layout on each call from 0.55 of the guided length; for example, a length
        // of 2.0 passes 1.1 to the factory.
        return exhaustLayoutFactory.apply(properties.guidedLength() * 0.55);
    }
}
