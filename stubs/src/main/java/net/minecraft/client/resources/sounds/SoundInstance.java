// Stand-in for Minecraft's SoundInstance: one sound to play, with where, how loud and whether it loops.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
