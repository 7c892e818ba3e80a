/*
 * Builds a small helm ship in each test and checks how the helm turns redstone and plant inputs
 * into capped thrust and pivot. helmOnShip places a creative motor north of a kinetic portal and
 * the helm on top, assembles them with HOST.assemble, and waits two ticks. Because assembly moves
 * the blocks into the ship's plot, the helm is looked up again above the plot's center block. The
 * ship is kept in the static field for pose checks.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.taov.weapons.content.helm.PlayerHelmBlockEntity;
import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/**
 * A helm over its kinetic portal, turned by a creative motor on the portal's north shaft, all
 * assembled into a ship the way Sable assembles blocks.
 */
class PlayerHelmTest {
    /**
     * Overwritten by every helmOnShip call, so it always refers to the latest ship.
     */
    private static ServerSubLevel ship;

    private static PlayerHelmBlockEntity helmOnShip(BlockPos base) {
        // The motor faces south, toward the portal's north shaft.
        WeaponsGame.PLAYER.placeBlock(AllBlocks.CREATIVE_MOTOR, base.north(), Direction.SOUTH);
        WeaponsGame.place("player_helm_kinetic_portal", base, Direction.NORTH);
        WeaponsGame.place("player_helm", base.above(), Direction.NORTH);
        // The corners base and base.above().north() span the box holding the motor, the portal and
        // the helm.
        ship = WeaponsGame.HOST.assemble(base, base.above().north());
        WeaponsGame.tick(2);
        // The cast relies on the portal landing on the plot's center block, which puts the helm
        // directly above it.
        return (PlayerHelmBlockEntity) WeaponsGame.LEVEL.getBlockEntity(ship.getPlot().getCenterBlock().above());
    }

    @Test
    void forwardRedstoneDrivesTheShipAtTheHelmsCappedThrust() {
        PlayerHelmBlockEntity helm = helmOnShip(new BlockPos(40, 70, 40));
        assertTrue(helm.powerAvailable());
        assertEquals(28.0, helm.maxThrust(), "a light ship's thrust is capped at 28");
        double startZ = ship.logicalPose().position().z();

        // Redstone on the helm's north side is the forward input; thrust jumps straight to the
        // cap.
        WeaponsGame.LEVEL.setSignal(helm.getBlockPos().north(), 15);
        assertEquals(helm.maxThrust(), helm.thrust());
        WeaponsGame.tick(20);

        // After 20 ticks the eased thrust lies strictly between 0 and the cap, so the ease-in
        // takes longer than a second.
        assertTrue(helm.lerpedThrust() > 0.0 && helm.lerpedThrust() < helm.maxThrust(), "thrust eases in: " + helm.lerpedThrust());
        // Moving north lowers z.
        assertTrue(ship.logicalPose().position().z() < startZ, "the ship moves north, the way the helm faces");
        WeaponsGame.LEVEL.setSignal(helm.getBlockPos().north(), 0);
    }

    @Test
    void driveInputsAreClampedScaledAndNeedEnoughStress() {
        PlayerHelmBlockEntity helm = helmOnShip(new BlockPos(60, 70, 40));
        // A drive input of 5.0 exceeds the range and is clamped to maxThrust.
        WeaponsGame.plantPort(helm).applyInput("drive", new SignalValue.Real(5.0));
        assertEquals(helm.maxThrust(), helm.thrust());
        // A pivot input of -3.0 is clamped to -maxPivot.
        WeaponsGame.plantPort(helm).applyInput("pivot", new SignalValue.Real(-3.0));
        assertEquals(-helm.maxPivot(), helm.pivot());
        // Redstone on the south side means astern and takes over from the plant's drive input;
        // with a cap of 28 the thrust reads -7.
        WeaponsGame.LEVEL.setSignal(helm.getBlockPos().south(), 15);
        assertEquals(-helm.maxThrust() / 4.0, helm.thrust(), "astern counts a quarter");

        // helm.getBlockPos().below().north() is the creative motor beside the portal.
        WeaponsGame.LEVEL.destroyBlock(helm.getBlockPos().below().north(), false);
        WeaponsGame.tick(1);
        // UPDATE_SHIP_STATS is sent after a tick so that the helm recomputes power without the
        // motor.
        helm.executeCommand(WeaponsGame.PLAYER, PlayerHelmBlockEntity.UPDATE_SHIP_STATS, Unit.INSTANCE);
        assertFalse(helm.powerAvailable(), "without the motor the portal stands still");
        WeaponsGame.LEVEL.setSignal(helm.getBlockPos().north(), 15);
        // Without power a forward signal gives zero thrust instead of the cap.
        assertEquals(0.0, helm.thrust());
        WeaponsGame.LEVEL.setSignal(helm.getBlockPos().north(), 0);
        WeaponsGame.LEVEL.setSignal(helm.getBlockPos().south(), 0);
    }
}
