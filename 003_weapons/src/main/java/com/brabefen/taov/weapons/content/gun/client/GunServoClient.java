/*
 * Plays a looping servo sound at each gun block entity on the client while it reports firing.
 * register hands tick and remove to GunBlockEntity as its client sound hooks, so it must run
 * before any sound can play. Each tick resolves the block centre's world position through the
 * physics render view and passes the firing flag and position to a per-entity Controller. That
 * Controller starts the loop when firing begins, moves it each tick and stops it when firing ends
 * or the position can no longer be resolved.
 */
package com.brabefen.taov.weapons.content.gun.client;

import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.weapons.content.gun.GunBlockEntity;
import com.brabefen.taov.weapons.registry.TaovWeaponSoundEvents;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class GunServoClient {
    /**
     * Weak keys let a controller's entry drop out once its block entity is no longer strongly
     * reachable elsewhere.
     */
    private static final Map<GunBlockEntity, Controller> CONTROLLERS = new WeakHashMap<>();

    private GunServoClient() {
    }

    public static void register() {
        GunBlockEntity.installClientSoundHooks(GunServoClient::tick, GunServoClient::remove);
    }

    private static void tick(GunBlockEntity source) {
        Vector3d position = sourcePosition(source);
        // With no usable position the sound is stopped and the controller dropped, so it cannot
        // keep playing at a stale spot.
        if (position == null) {
            remove(source);
            return;
        }
        CONTROLLERS.computeIfAbsent(source, ignored -> new Controller()).tick(source.firingForRender(), position);
    }

    private static void remove(GunBlockEntity source) {
        Controller controller = CONTROLLERS.remove(source);
        if (controller != null) {
            controller.stop();
        }
    }

    private static Vector3d sourcePosition(GunBlockEntity source) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || source.getLevel() == null || source.isRemoved()) {
            return null;
        }
        // A partial tick of 1f reads the render pose at the end of the current tick.
        PhysicsRenderView view = SynaxisClientPhysics.readSelfRender(source.getLevel(), source.getBlockPos(), 1f);
        // Bodies in another dimension than the client's level are treated like missing ones.
        if (!view.available() || !view.bodyId().dimension().equals(minecraft.level.dimension())) {
            return null;
        }
        // Block (10, 64, -3) gives model point (10.5, 64.5, -2.5), its centre, which the view then
        // maps into world space.
        return view.modelToWorldPosition(new Vector3d(
                source.getBlockPos().getX() + 0.5,
                source.getBlockPos().getY() + 0.5,
                source.getBlockPos().getZ() + 0.5
        ));
    }

    private static final class Controller {
        private ServoSound sound;

        /**
         * Acts only on edges: a run of firing ticks starts one sound, and each later tick just
         * moves it.
         */
        private void tick(boolean firing, Vector3dc position) {
            if (sound != null) {
                sound.updatePosition(position);
            }
            if (firing && sound == null) {
                playLoop(position);
            } else if (!firing && sound != null) {
                stopSound();
            }
        }

        private void playLoop(Vector3dc position) {
            SoundEvent event = TaovWeaponSoundEvents.GUN_SERVO_LOOP.get();
            sound = new ServoSound(event, position);
            Minecraft.getInstance().getSoundManager().play(sound);
        }

        private void stop() {
            stopSound();
        }

        private void stopSound() {
            if (sound != null) {
                sound.finish();
                // Clearing the field lets the next firing tick start a fresh sound instance.
                sound = null;
            }
        }
    }

    /**
     * The empty tick leaves position and lifetime wholly to the Controller, which sets coordinates
     * and calls stop itself.
     */
    private static final class ServoSound extends AbstractTickableSoundInstance {
        private ServoSound(SoundEvent event, Vector3dc position) {
            super(event, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // Non-relative coordinates place the sound at absolute world x, y and z rather than at
            // the listener.
            this.relative = false;
            this.attenuation = Attenuation.LINEAR;
            this.volume = 1f;
            this.pitch = 1f;
            updatePosition(position);
        }

        private void updatePosition(Vector3dc position) {
            this.x = position.x();
            this.y = position.y();
            this.z = position.z();
        }

        private void finish() {
            this.stop();
        }

        @Override
        public void tick() {
        }
    }
}
