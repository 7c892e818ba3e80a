/*
 * Holds four fixed double modifiers for thrust, acceleration rate, acceleration and pivot switch
 * time, set once in the constructor and read through plain accessors.
 */
package com.brabefen.taov.weapons.content.helm;

import net.minecraft.world.item.Item;

public class PlayerHelmUpgradeItem extends Item {

    /**
     * No range or sign is checked, so any double, including zero or negative, is stored exactly as
     * given and cannot change afterwards.
     */
    private final double thrustModifier;
    private final double accelRateModifier;
    private final double accelModifier;
    private final double pivotSwitchTimeModifier;

    public PlayerHelmUpgradeItem(Properties properties,
                                 double thrustModifier,
                                 double accelRateModifier,
                                 double accelModifier,
                                 double pivotSwitchTimeModifier) {
        super(properties);
        this.thrustModifier = thrustModifier;
        this.accelRateModifier = accelRateModifier;
        this.accelModifier = accelModifier;
        this.pivotSwitchTimeModifier = pivotSwitchTimeModifier;
    }

    public double thrustModifier() {
        return thrustModifier;
    }

    public double accelRateModifier() {
        return accelRateModifier;
    }

    public double accelModifier() {
        return accelModifier;
    }

    public double pivotSwitchTimeModifier() {
        return pivotSwitchTimeModifier;
    }
}
