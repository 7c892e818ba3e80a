/*
 * Runs jobs through the host that need the arcade's mixins. These are the wind tunnel rig command,
 * an inertia override lease on an assembled ship, stripping body snapshots from container sync,
 * direct flap forces with flap telemetry, Lua telemetry, and cleanup of the schematic tool's
 * client preview. The physics tests build one-stone bodies with the body helper, each at its own x
 * position on row z 420, and name them by BodyId through the id helper. The telemetry tests bind a
 * fuselage and a blade body, then start and stop a session, reading row counts from the stop
 * reply. The two tests that change shared state, an inventory slot and a system property with a
 * control, undo it in finally blocks.
 */
package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.control.flap.FlapControl;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.taov.arcade.content.physics.ArcadeInertiaTensorOverrideBlockEntity;
import com.brabefen.taov.arcade.infrastructure.calibration.fixedwing.FixedWingControl;
import com.brabefen.taov.arcade.infrastructure.calibration.fixedwing.FixedWingLuaMixer;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlocks;
import com.brabefen.taov.arcade.infrastructure.sable.mount.ArcadeMountPreviewSidecar;
import com.brabefen.taov.core.HostTesting;

import dev.rew1nd.sableschematicapi.blueprint.preview.SableBlueprintPreviewNbt;
import dev.rew1nd.sableschematicapi.tool.client.preview.BlueprintToolClientPreviewPostProcessor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Jobs that only the arcade's mixins reach, run through the host's woven classes. */
class WovenMixinsTest {
    /** The box mass overrides give the rig's bodies their masses, so the rotor settles. */
    @Test
    void theRotorRigSettlesAtItsTargetSpeed() {
        String reply = ArcadeGame.chat("/taov_arcade wind_tunnel rig");
        // The reply must show exactly 120 ticks and 120 substeps for 6.000 of simulated time, 0.05
        // per tick, with the rotor at 30.000.
        assertTrue(reply.contains("tick=120 substeps=120 simTime=6.000 rotorSpeed=30.000"), reply);
        assertTrue(reply.contains("wind tunnel rig passed"), reply);
    }

    /** A ship's next stats push after its override block's lease takes the block's mass constant. */
    @Test
    void anInertiaOverrideLeaseSetsTheShipsMass() {
        // The override block sits at the base with a stone on top; both become one ship.
        BlockPos base = new BlockPos(440, 70, 420);
        assertTrue(PLAYER.placeBlock(ArcadeBlocks.INERTIA_TENSOR_OVERRIDE.get(), base, Direction.NORTH));
        assertTrue(PLAYER.placeBlock(Blocks.STONE, base.above(), Direction.UP));
        var block = (ArcadeInertiaTensorOverrideBlockEntity) PLAYER.serverLevel().getBlockEntity(base);
        // The commands go through the LdLib bridge as PLAYER, first switching the mass override on
        // and then setting the constant to 12.5.
        LdLibCommandBridge.invoke(block, PLAYER, ArcadeInertiaTensorOverrideBlockEntity.SET_OVERRIDE_MASS, true);
        LdLibCommandBridge.invoke(block, PLAYER, ArcadeInertiaTensorOverrideBlockEntity.SET_MASS_CONSTANT, 12.5);
        // Assembly takes the two blocks from base to base.above() into one sub-level.
        ServerSubLevel ship = ArcadeGame.HOST.assemble(base, base.above());
        ArcadeGame.tick(1);
        var pipeline = ServerSubLevelContainer.getContainer(PLAYER.serverLevel()).physicsPipeline();
        // After the first tick the ship still has its mass of 2.0 from the two blocks; the lease
        // has not reached a stats push yet.
        assertEquals(2.0, pipeline.massData(ship).getMass());
        // Losing the stone pushes the ship's stats again, now under the lease.
        PLAYER.serverLevel().destroyBlock(ship.getPlot().getCenterBlock().above(), false);
        ArcadeGame.tick(1);
        // The push made after the lease takes the constant, so the mass is 12.5.
        assertEquals(12.5, pipeline.massData(ship).getMass());
    }

    /** A seat marker's body snapshot is stripped from the inventory contents sent to the client. */
    @Test
    void containerSyncStripsBodySnapshots() {
        CompoundTag data = new CompoundTag();
        // The key is the arcade's seat_marker/body_snapshot_tag id; an empty compound is enough
        // for it to be stripped.
        data.put(TaovArcade.id("seat_marker/body_snapshot_tag").toString(), new CompoundTag());
        ItemStack marker = new ItemStack(ArcadeBlocks.SEAT_MARKER_ITEM.get());
        marker.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        // Slot 30 of the player's inventory is synced through container 0, the player's own menu.
        PLAYER.getInventory().setItem(30, marker);
        try {
            String logged = HostTesting.logged(() -> ArcadeGame.tick(1));
            // The log line counts exactly one item, the marker placed above.
            assertTrue(logged.contains("Stripped body snapshots from 1 item(s) in container 0 sync"), logged);
        } finally {
            // Emptying the slot in finally keeps the marker out of later tests even when the
            // assertion fails.
            PLAYER.getInventory().setItem(30, ItemStack.EMPTY);
        }
    }

    /**
     * With direct flap forces switched on, a flap on a spinning blade body pushes it through the
     * step's rigid body handle, and a telemetry session on that blade records the flap's force.
     */
    @Test
    void flapForcesReachTheBladeAndItsTelemetry() {
        // The blade's body at x 484 is kept apart from the fuselage's at x 480 so the two stones
        // don't touch.
        ServerSubLevel bladeLevel = body(new BlockPos(484, 70, 420));
        BodyId blade = id(bladeLevel);
        // A spin of 20 about y gives the flap something to slow; the final check compares against
        // this 20.
        bladeLevel.angularVelocity().set(0.0, 20.0, 0.0);
        ArcadeGame.chat("/taov_arcade telemetry bind fuselage " + id(body(new BlockPos(480, 70, 420))).id());
        ArcadeGame.chat("/taov_arcade telemetry bind blade " + blade.id());
        WorldBlockPos owner = new WorldBlockPos(PLAYER.serverLevel().dimension(), bladeLevel.getPlot().getCenterBlock());
        // The control is owned by the blade plot's centre block, and the same owner is needed to
        // remove it in finally.
        SynaxisPhysics.runtime().submitControl(blade, owner,
                new FlapControl(new Vector3d(3.5, 0.5, 0.5), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), 1.0));
        // The property is set before the session starts and cleared in finally, together with the
        // control, so no other test runs with direct flap forces.
        System.setProperty("taov.arcade.direct_flap_forces", "true");
        try {
            assertTrue(ArcadeGame.chat("/taov_arcade telemetry start flaps").contains("started"));
            ArcadeGame.tick(3);
            String stopped = ArcadeGame.chat("/taov_arcade telemetry stop");
            // (?s) lets .* cross line breaks; [1-9] needs a first digit other than zero, so at
            // least one flap row was recorded.
            assertTrue(stopped.matches("(?s).*flapRows=[1-9].*"), stopped);
            // The blade's y spin dropping below 20 shows the flap force reached the body.
            assertTrue(bladeLevel.angularVelocity().y() < 20.0, bladeLevel.angularVelocity().toString());
        } finally {
            System.clearProperty("taov.arcade.direct_flap_forces");
            SynaxisPhysics.runtime().removeControl(blade, owner);
        }
    }

    /** A Lua program gets the telemetry API, and its calls land in the running session's lua rows. */
    @Test
    void luaTelemetryIsRecordedInTheSession() throws Exception {
        BodyId body = id(body(new BlockPos(520, 70, 420)));
        ArcadeGame.chat("/taov_arcade telemetry bind fuselage " + body.id());
        // One body serves as both fuselage and blade; the session only needs both bound to start.
        ArcadeGame.chat("/taov_arcade telemetry bind blade " + body.id());
        assertTrue(ArcadeGame.chat("/taov_arcade telemetry start lua").contains("started"));
        // The Lua program declares three real inputs and one output. Its tick records the roll
        // input through the telemetry API and passes it on as "left", the one output named in the
        // set.
        try (FixedWingLuaMixer mixer = new FixedWingLuaMixer("""
                return {
                  inputs = { pitch = "real", yaw = "real", roll = "real" },
                  outputs = { left = "real" },
                  tick = function(i) telemetry.record("roll", i.roll) return { left = i.roll } end
                }
                """, Set.of("left"), "lua telemetry")) {
            // One mix call runs the tick function once, which records one lua row; the try block
            // closes the mixer before the session stops.
            mixer.mix(new FixedWingControl(0.0, 0.0, 2.0));
        }
        String stopped = ArcadeGame.chat("/taov_arcade telemetry stop");
        // [1-9] after luaRows= needs a count that does not start with zero, so at least one Lua
        // call was recorded.
        assertTrue(stopped.matches("(?s).*luaRows=[1-9].*"), stopped);
    }

    /** The schematic tool's client preview step drops a mount preview left from an earlier save. */
    @Test
    void blueprintPreviewDropsAStaleMountPreview() throws Exception {
        CompoundTag extra = new CompoundTag();
        // The stale entry sits in global_extra_data under the mount preview's id.
        extra.put(ArcadeMountPreviewSidecar.PREVIEW_ID.toString(), new CompoundTag());
        CompoundTag root = new CompoundTag();
        root.put("global_extra_data", extra);
        // The root is written to preview bytes, passed through the client preview step, and read
        // back.
        byte[] saved = BlueprintToolClientPreviewPostProcessor.attachClientPreview(SableBlueprintPreviewNbt.write(root));
        // An empty global_extra_data shows the step removed the mount preview entry, its only
        // entry.
        assertTrue(SableBlueprintPreviewNbt.read(saved).getCompound("global_extra_data").isEmpty());
    }

    private static ServerSubLevel body(BlockPos pos) {
        // Fails the test at once if the stone cannot be placed, before assembly is attempted.
        assertTrue(PLAYER.placeBlock(Blocks.STONE, pos, Direction.UP));
        // Assembling from pos to pos makes a sub-level of that one block.
        return ArcadeGame.HOST.assemble(pos, pos);
    }

    private static BodyId id(ServerSubLevel subLevel) {
        // A BodyId pairs the player's dimension with the sub-level's unique id, the form the
        // physics runtime and the telemetry bind command use.
        return new BodyId(PLAYER.serverLevel().dimension(), subLevel.getUniqueId());
    }
}
