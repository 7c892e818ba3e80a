// Stand-in for Minecraft's SimpleSoundInstance: a one-shot sound with fixed settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, boolean relative,
                               Attenuation attenuation, double x, double y, double z) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A GUI sound: relative to the listener, not attenuated, on the master channel. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, true, Attenuation.NONE, 0.0, 0.0, 0.0);
    }
}
