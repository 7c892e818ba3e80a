// Stand-in for Shaolib Munitions' EffectMunitionProperties: munitions with visual effects and an explosion.
package com.brabefen.shaolib.munitions.config.properties;

public interface EffectMunitionProperties {
    MunitionPropertyComponents.EffectProperties effects();
}
