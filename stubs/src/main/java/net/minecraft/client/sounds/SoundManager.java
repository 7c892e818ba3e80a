// Stand-in for Minecraft's SoundManager: a started sound prints as the player hears it; no audio is played.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.Nullable;

public class SoundManager {
    /** Printed as the level prints a sound: with where it plays, unless it plays at the listener (GUI sounds). */
    public void play(SoundInstance sound) {
        if (sound.isRelative()) {
            System.out.println("[sound] " + sound.getLocation());
        } else {
            System.out.printf(Locale.ROOT, "[sound] %s at %.1f, %.1f, %.1f%n", sound.getLocation(), sound.getX(), sound.getY(), sound.getZ());
        }
    }

    /** The registered sound event of that id, or null when nothing by that id is registered. */
    public @Nullable SoundEvent getSoundEvent(ResourceLocation id) {
        return BuiltInRegistries.SOUND_EVENT.get(id);
    }
}
