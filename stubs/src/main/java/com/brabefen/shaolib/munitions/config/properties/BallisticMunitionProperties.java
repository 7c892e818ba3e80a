// Stand-in for Shaolib Munitions' BallisticMunitionProperties: munitions that fly under gravity and drag.
package com.brabefen.shaolib.munitions.config.properties;

public interface BallisticMunitionProperties extends MunitionProperties {
    MunitionPropertyComponents.BallisticsProperties ballistics();
}
