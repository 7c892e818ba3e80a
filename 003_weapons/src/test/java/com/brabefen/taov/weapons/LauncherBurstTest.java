/*
 * Feeds creative munitions to a Tau rack and a smoke launcher and fires them through the "burst"
 * input of their circuit plant port. Launches are counted against the shared WeaponsGame.FIRED
 * list or against a snapshot of ShaolibProjectiles.live(), so anything fired by earlier tests is
 * ignored.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionCategory;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.smokelauncher.SmokeLauncherBlockEntity;
import com.brabefen.taov.weapons.content.tau.TauRackBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Launchers fed creative munitions, fired by rising edges of their circuit's burst input. */
class LauncherBurstTest {
    /**
     * Writing false and then true makes a rising edge whatever the input held before; writing true
     * twice in a row would not be an edge.
     */
    private static void burst(GameThreadPlantPort port) {
        port.applyInput("burst", new SignalValue.Bool(false));
        port.applyInput("burst", new SignalValue.Bool(true));
    }

    private static CreativeMunitionSpec creative(CreativeMunitionCategory category) {
        // Null type and fuze leave those choices to the spec, so only the category matters to
        // these launchers.
        return new CreativeMunitionSpec(category, null, null, false);
    }

    @Test
    void tauRackBurstLaunchesOneMissileAndTheNextBurstDetonatesItOnceArmed() {
        TauRackBlockEntity rack = WeaponsGame.place("tau_rack", new BlockPos(100, 80, 160), Direction.NORTH);
        // load returns what the rack did not take, so an empty stack means it accepted the whole
        // munition.
        assertTrue(WeaponsGame.load(rack, WeaponsGame.creativeMunition(creative(CreativeMunitionCategory.TAU))).isEmpty());
        WeaponsGame.tick(1);
        GameThreadPlantPort port = WeaponsGame.plantPort(rack);
        // FIRED is shared across tests, so every count below is relative to this size.
        int before = WeaponsGame.FIRED.size();

        burst(port);
        WeaponsGame.tick(1);
        assertEquals(before + 1, WeaponsGame.FIRED.size());
        ProjectileHandle<?> missile = WeaponsGame.FIRED.get(before).projectile();
        // Burst once per tick for up to 20 ticks and stop as soon as the missile is gone; bursts
        // before it is armed do not detonate it, so more than one may be needed.
        for (int tick = 0; tick < 20 && missile.alive(); tick++) {
            burst(port);
            WeaponsGame.tick(1);
        }
        assertFalse(missile.alive());
        assertTrue(((GuidedMissileState) missile.state()).detonateRequested());
        // Every burst in the loop came after the launch, so the count staying at one shows that a
        // burst during flight detonates the missile instead of launching another.
        assertEquals(before + 1, WeaponsGame.FIRED.size(), "a burst while the missile flies launches no second one");
    }

    @Test
    void smokeLauncherFiresAlongItsYawAndPitch() {
        SmokeLauncherBlockEntity launcher = WeaponsGame.place("smoke_launcher", new BlockPos(104, 80, 160), Direction.NORTH);
        launcher.inventory().insertItem(0, WeaponsGame.creativeMunition(creative(CreativeMunitionCategory.SMOKE)), false);
        LdLibCommandBridge.invoke(launcher, WeaponsGame.PLAYER, SmokeLauncherBlockEntity.SET_YAW_DEGREES, 90.0);
        LdLibCommandBridge.invoke(launcher, WeaponsGame.PLAYER, SmokeLauncherBlockEntity.SET_PITCH_DEGREES, 30.0);
        WeaponsGame.tick(1);
        // Snapshot of live projectiles, so the new shell can be found by set difference after the
        // burst.
        List<ProjectileHandle<?>> before = ShaolibProjectiles.live();

        burst(WeaponsGame.plantPort(launcher));
        WeaponsGame.tick(1);
        List<ProjectileHandle<?>> shells = ShaolibProjectiles.live().stream().filter(shell -> !before.contains(shell)).toList();
        assertEquals(1, shells.size());
        // Yaw 90 turns the front (north) to the left, which is west; pitch 30 raises it.
        Vec3 velocity = shells.getFirst().projectile().velocity();
        assertEquals(0.0, velocity.z, 1e-9);
        // With no z component, the horizontal speed is -x (west), and atan2(y, -x) gives the
        // elevation: a velocity of (-0.866, 0.5, 0) gives 30 degrees, and the check allows 2
        // degrees either way.
        assertEquals(30.0, Math.toDegrees(Math.atan2(velocity.y, -velocity.x)), 2.0, velocity.toString());
    }
}
