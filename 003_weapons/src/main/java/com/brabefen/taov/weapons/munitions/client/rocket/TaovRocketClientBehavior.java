/*
 * Client rendering behavior for unguided APHE rockets: the thrust duration comes from the rocket
 * section of the properties, while every projectile shares one exhaust layout.
 */
package com.brabefen.taov.weapons.munitions.client.rocket;

import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

public final class TaovRocketClientBehavior extends AbstractRocketVisualClientBehavior<APHERocketProperties> {
    private final RocketExhaustLayout exhaustLayout;

    public TaovRocketClientBehavior(
        MunitionPropertyType<APHERocketProperties> propertyType,
        CbcShellClientSpec<APHERocketProperties> clientSpec,
        RocketExhaustLayout exhaustLayout
    ) {
        super(propertyType, clientSpec);
        this.exhaustLayout = exhaustLayout;
    }

    @Override
    protected int thrustTicks(APHERocketProperties properties) {
        return properties.rocket().thrustTicks();
    }

    @Override
    protected RocketExhaustLayout exhaustLayout(APHERocketProperties properties) {
        // The same layout instance given to the constructor is returned for all properties.
        return exhaustLayout;
    }
}
