// Stand-in for Shaolib Munitions' GuidedMissileMunitionProperties: missiles steered after launch.
package com.brabefen.shaolib.munitions.config.properties;

public interface GuidedMissileMunitionProperties extends BallisticMunitionProperties, EffectMunitionProperties {
    int guidedThrustTicks();

    double guidedLength();
}
