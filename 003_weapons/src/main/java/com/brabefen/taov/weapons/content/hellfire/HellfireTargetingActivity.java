/*
 * Holds the source-type id that the rack puts on the lock targeting events it posts while guiding
 * missiles.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.resources.ResourceLocation;

public final class HellfireTargetingActivity {
    public static final ResourceLocation SOURCE_TYPE = TaovWeapons.id("hellfire_director");

    private HellfireTargetingActivity() {
    }
}
