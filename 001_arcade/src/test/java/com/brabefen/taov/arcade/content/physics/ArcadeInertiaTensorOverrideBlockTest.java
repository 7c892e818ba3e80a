/*
 * Checks that an inertia tensor override block keeps its settings when Sable assembles it into a
 * ship, and that the ship's body is then offered a lease built from them. The block is placed and
 * configured on the ground, ticked, and checked to have no lease. A one-block ship is then
 * assembled, ticked again, and the block is found at the ship plot's centre to compare the full
 * lease.
 */
package com.brabefen.taov.arcade.content.physics;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlocks;
import com.brabefen.taov.arcade.infrastructure.sable.mass.ArcadeInertiaOverrideLease;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class ArcadeInertiaTensorOverrideBlockTest {
    /** Set on the ground, where no lease is offered, then assembled into a ship the way Sable moves blocks. */
    @Test
    void settingsSurviveAssemblyAndTheShipIsOfferedTheirLease() {
        ServerLevel level = PLAYER.serverLevel();
        BlockPos base = new BlockPos(400, 70, 420);
        assertTrue(PLAYER.placeBlock(ArcadeBlocks.INERTIA_TENSOR_OVERRIDE.get(), base, Direction.NORTH));
        var block = (ArcadeInertiaTensorOverrideBlockEntity) level.getBlockEntity(base);
        // Settings go in through the LdLib command bridge under the player, as a UI edit would: XX
        // 250, YY 0, and a mass override of 12.5.
        LdLibCommandBridge.invoke(block, PLAYER, ArcadeInertiaTensorOverrideBlockEntity.SET_INERTIA_XX, 250.0);
        LdLibCommandBridge.invoke(block, PLAYER, ArcadeInertiaTensorOverrideBlockEntity.SET_INERTIA_YY, 0.0);
        LdLibCommandBridge.invoke(block, PLAYER, ArcadeInertiaTensorOverrideBlockEntity.SET_OVERRIDE_MASS, true);
        LdLibCommandBridge.invoke(block, PLAYER, ArcadeInertiaTensorOverrideBlockEntity.SET_MASS_CONSTANT, 12.5);
        // One tick lets the runtime attachment service see the configured block before the lease
        // is asked for.
        ArcadeGame.tick(1);
        // physicsBodyOrGroundId yields the ground id here, and the service offers that id no
        // lease.
        assertTrue(ArcadeBodyRuntimeAttachmentService.activeInertiaOverride(level, block.physicsBodyOrGroundId()).isEmpty());

        // Using base as both corners assembles just this block into the ship.
        ServerSubLevel ship = ArcadeGame.HOST.assemble(base, base);
        ArcadeGame.tick(1);
        BlockPos moved = ship.getPlot().getCenterBlock();
        // Once moved, the block must report a real body id; orElseThrow fails the test if it is
        // still on the ground.
        BodyId body = ((ArcadeInertiaTensorOverrideBlockEntity) level.getBlockEntity(moved)).physicsBodyId().orElseThrow();
        // The lease is compared whole, with lastSeenTick copied from the actual lease since it
        // depends on when the service last ticked.
        ArcadeInertiaOverrideLease lease = ArcadeBodyRuntimeAttachmentService.activeInertiaOverride(level, body).orElseThrow();
        // A zero inertia is not stored: that component keeps its default.
        assertEquals(new ArcadeInertiaOverrideLease(body, moved, true, 250.0, 1_000.0, 1_000.0, true, 12.5, false, 0.0, 0.0, 0.0,
                lease.lastSeenTick()), lease);
    }
}
