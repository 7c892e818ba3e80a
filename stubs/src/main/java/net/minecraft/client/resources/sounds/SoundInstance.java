// Stand-in for Minecraft's SoundInstance: one sound to play, with where, how loud and whether it loops.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    double getX();

    double getY();

    double getZ();

    /** Whether the position is relative to the listener (GUI sounds), not a place in the world. */
    boolean isRelative();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
