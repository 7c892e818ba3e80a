package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryCannonControllerBlockEntity;
import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CannonControllersTest {
    @Test
    void playerCannonControllerAimFollowsTheControllingPlayersLook() {
        PlayerCannonControllerBlockEntity controller = WeaponsGame.place("player_cannon_controller", new BlockPos(100, 80, 200), Direction.SOUTH);
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.TAKE_CONTROL, Unit.INSTANCE);
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.TOGGLE_RUNNING, Unit.INSTANCE);
        WeaponsGame.PLAYER.teleportTo(100.5, 81.0, 200.5);
        Vec3 eye = WeaponsGame.PLAYER.getEyePosition();

        // Yaw counts from south (0) toward west (90); pitch is the look's elevation.
        WeaponsGame.PLAYER.lookAt(eye.add(-10.0, 10.0 * Math.sqrt(2.0), 10.0));
        WeaponsGame.tick(1);
        assertEquals(45.0, controller.targetYaw(), 1e-6);
        assertEquals(45.0, controller.targetPitch(), 1e-6);
        WeaponsGame.PLAYER.lookAt(eye.add(10.0, 0.0, 10.0));
        WeaponsGame.tick(1);
        assertEquals(315.0, controller.targetYaw(), 1e-6);
        assertEquals(0.0, controller.targetPitch(), 1e-6);
        assertEquals("TRACKING", controller.controlState());
    }

    /** On a one-block ship; the circuit hands the target in through the plant port and it lives 20 ticks. */
    @Test
    void automaticSecondaryControllerModeDecidesWhatItTracks() {
        BlockPos base = new BlockPos(104, 80, 200);
        WeaponsGame.place("automatic_secondary_cannon_controller", base, Direction.NORTH);
        ServerSubLevel ship = WeaponsGame.HOST.assemble(base, base);
        WeaponsGame.tick(1);
        var controller = (AutomaticSecondaryCannonControllerBlockEntity) WeaponsGame.LEVEL.getBlockEntity(ship.getPlot().getCenterBlock());
        var port = (PhysicsSafePlantPort) CimulinkWorldRuntimes.forLevel(WeaponsGame.LEVEL).plantPort(controller.plantEndpointId()).orElseThrow();
        Runnable target = () -> port.writePhysicsInput("target_position", new SignalValue.Vec3(104.5, 90.0, 150.0), WeaponsGame.LEVEL.getGameTime());

        target.run();
        WeaponsGame.tick(1);
        assertEquals("off", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
        assertEquals(new SignalValue.Bool(false), port.readPhysicsOutput("target_valid"));

        cycleMode(controller, "track");
        target.run();
        WeaponsGame.tick(1);
        assertEquals(new SignalValue.Bool(true), port.readPhysicsOutput("target_valid"));
        assertEquals("lua", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.TARGET_SOURCE));
        // Straight ahead (north) and above.
        assertEquals(0.0, ((SignalValue.Real) port.readPhysicsOutput("raw_yaw")).value(), 1e-6);
        assertTrue(((SignalValue.Real) port.readPhysicsOutput("raw_pitch")).value() > 0.0);

        WeaponsGame.tick(30);
        assertEquals("NO_TARGET", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
        cycleMode(controller, "fire");
        cycleMode(controller, "external");
        WeaponsGame.tick(1);
        assertEquals("EXTERNAL_TARGET_REQUIRED", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
    }

    /** On the ground the muzzle is the world frame at rest, so a target gives an aim. */
    @Test
    void automaticSecondaryControllerOnTheGroundTracks() {
        BlockPos base = new BlockPos(108, 80, 200);
        var controller = (AutomaticSecondaryCannonControllerBlockEntity) WeaponsGame.place("automatic_secondary_cannon_controller", base, Direction.NORTH);
        WeaponsGame.tick(1);
        var port = (PhysicsSafePlantPort) CimulinkWorldRuntimes.forLevel(WeaponsGame.LEVEL).plantPort(controller.plantEndpointId()).orElseThrow();
        cycleMode(controller, "track");
        port.writePhysicsInput("target_position", new SignalValue.Vec3(108.5, 90.0, 150.0), WeaponsGame.LEVEL.getGameTime());
        WeaponsGame.tick(1);
        assertEquals(new SignalValue.Bool(true), port.readPhysicsOutput("target_valid"));
        assertEquals(0.0, ((SignalValue.Real) port.readPhysicsOutput("raw_yaw")).value(), 1e-6);
    }

    private static void cycleMode(AutomaticSecondaryCannonControllerBlockEntity controller, String expected) {
        controller.executeCommand(WeaponsGame.PLAYER, AutomaticSecondaryCannonControllerBlockEntity.CYCLE_MODE, Unit.INSTANCE);
        assertEquals(expected, controller.getState(AutomaticSecondaryCannonControllerBlockEntity.MODE));
    }
}
