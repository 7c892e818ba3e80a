// Stand-in for Shaolib Munitions' RocketMunitionProperties: munitions with a rocket motor.
package com.brabefen.shaolib.munitions.config.properties;

public interface RocketMunitionProperties extends MunitionProperties {
    MunitionPropertyComponents.RocketMotionProperties rocket();
}
