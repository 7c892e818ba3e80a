/*
 * Common type for the reaction records: a type id, used in mismatch logs, and a cooldown.
 */
package com.brabefen.taov.weapons.content.reaction;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public interface PayloadReaction {

    @NotNull ResourceLocation type();

    int cooldownTicks();
}
