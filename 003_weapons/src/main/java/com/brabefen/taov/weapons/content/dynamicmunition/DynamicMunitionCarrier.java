/*
 * Lets a projectile hold its dynamic munition spec as a JSON string.
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

public interface DynamicMunitionCarrier {
    String taov$getDynamicPropertiesJson();

    void taov$setDynamicPropertiesJson(String json);
}
