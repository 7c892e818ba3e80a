// Stand-in for Shaolib Munitions' MunitionProperties: the configured values of one munition kind.
package com.brabefen.shaolib.munitions.config.properties;

public interface MunitionProperties {
    MunitionPropertyComponents.RuntimeProperties runtime();

    MunitionPropertyComponents.ImpactProperties impact();
}
