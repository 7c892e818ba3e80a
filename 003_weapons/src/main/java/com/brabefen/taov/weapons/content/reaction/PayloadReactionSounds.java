/*
 * Chooses the sound for a reaction. It returns the caller's fallback when no variant is set,
 * otherwise the registered sound event with that id. When no sound with that id is registered it
 * again returns the fallback, so a mistyped id in JSON silently keeps the default.
 */
package com.brabefen.taov.weapons.content.reaction;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.NotNull;

public final class PayloadReactionSounds {

    private PayloadReactionSounds() {
    }

    @NotNull
    public static SoundEvent resolve(@NotNull Optional<ResourceLocation> soundVariant, @NotNull SoundEvent fallback) {
        if (soundVariant.isEmpty()) {
            return fallback;
        }
        return BuiltInRegistries.SOUND_EVENT.getOptional(soundVariant.orElseThrow()).orElse(fallback);
    }
}
