/*
 * Wraps one looping sound in the block category whose position, volume and pitch are pushed in
 * from outside through update, since tick does nothing itself; finish stops it. It starts almost
 * silent and the sound engine applies no distance falloff, so loudness over distance has to come
 * from the volume passed to update.
 */
package com.brabefen.taov.arcade.acoustic.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3dc;

final class AcousticLoopSound extends AbstractTickableSoundInstance {

    AcousticLoopSound(ResourceLocation soundId) {
        super(
                SoundEvent.createVariableRangeEvent(soundId),
                SoundSource.BLOCKS,
                SoundInstance.createUnseededRandom()
        );
        this.looping = true;
        this.delay = 0;
        // Not relative, so the x, y and z set in update are world coordinates.
        this.relative = false;
        this.attenuation = Attenuation.NONE;
        this.volume = 0.001f;
        this.pitch = 1.0f;
    }

    void update(Vector3dc position, double volume, double pitch) {
        this.x = position.x();
        this.y = position.y();
        this.z = position.z();
        // Volume is held to 0–4 and pitch to 0.05–4, so a requested pitch of 6.0 plays at 4.0 and
        // a volume of -1 plays at 0.
        this.volume = (float) Math.max(0.0, Math.min(4.0, volume));
        this.pitch = (float) Math.max(0.05, Math.min(4.0, pitch));
    }

    void finish() {
        stop();
    }

    @Override
    public void tick() {
    }
}
