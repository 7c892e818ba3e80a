/*
 * Drives taov_core chat commands and checks both the printed replies and the state each command
 * changes. The impact override toggles ImpactProfileRegistry. The collision-ignore switch is seen
 * by both the server service and the client state. Buoyancy mode rejects an unknown name and a
 * source without permission. The smoke renderer command switches the client render path. Every
 * reply is captured from standard output through CoreGame.chat or HostTesting.printed.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.core.foundation.client.SubLevelCollisionIgnoreClientState;
import com.brabefen.taov.core.foundation.client.effect.SmokeCloudClientService;
import com.brabefen.taov.core.foundation.client.effect.SmokeCloudRenderPath;
import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactProfileRegistry;
import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelCollisionIgnoreService;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CoreCommandsTest {
    @Test
    void impactOverrideIsReportedByStatus() {
        assertTrue(CoreGame.chat("/taov_core impact enabled true").contains("impact destruction: enabled"));
        assertTrue(ImpactProfileRegistry.enabled());
        assertTrue(CoreGame.chat("/taov_core impact").contains("impact destruction: enabled"));
        // Impact is turned off again so the override does not carry into other tests in the shared
        // game.
        CoreGame.chat("/taov_core impact enabled false");
        assertFalse(ImpactProfileRegistry.enabled());
        assertTrue(CoreGame.chat("/taov_core impact stats").contains("impact lastEventTick="));
    }

    @Test
    void collisionIgnoreReachesTheClientThroughItsPacket() {
        CoreGame.chat("/taov_core sublevel_collision_ignore true");
        assertTrue(SubLevelCollisionIgnoreService.isIgnored(CoreGame.HOST.player()));
        // The client state is checked with no tick in between, so the test expects the packet to
        // reach the client during the command itself.
        assertTrue(SubLevelCollisionIgnoreClientState.isIgnored(Minecraft.getInstance().player));
        // The form without an argument must leave the switch off, as the next two assertions
        // require.
        CoreGame.chat("/taov_core sublevel_collision_ignore");
        assertFalse(SubLevelCollisionIgnoreService.isIgnored(CoreGame.HOST.player()));
        assertFalse(SubLevelCollisionIgnoreClientState.isIgnored(Minecraft.getInstance().player));
    }

    @Test
    void buoyancyModeAcceptsKnownModesOnlyAndNeedsPermission() {
        assertTrue(CoreGame.chat("/taov_core buoyancy mode simplified").contains("buoyancy mode=simplified"));
        assertTrue(CoreGame.chat("/taov_core buoyancy mode sinking").contains("invalid buoyancy mode: sinking"));

        MinecraftServer server = CoreGame.HOST.server();
        // Permission level 0, the fifth constructor argument, makes an ordinary player source, so
        // the gated mode argument does not parse and the reply is an incorrect-argument error.
        CommandSourceStack guest = new CommandSourceStack(server, server.overworld(), Vec3.ZERO,
                CoreGame.HOST.player(), 0, "guest");
        // The command is run through performPrefixedCommand with the guest source, because
        // CoreGame.chat always runs as the host player.
        String reply = HostTesting.printed(() -> server.getCommands().performPrefixedCommand(guest, "/taov_core buoyancy mode vanilla"));
        assertTrue(reply.contains("Incorrect argument for command"), reply);
    }

    @Test
    void smokeRendererIsAClientCommand() {
        // Voxel is set first so that toggle flips from a known state to volumetric.
        CoreGame.chat("/taov_core smoke_renderer voxel");
        assertEquals(SmokeCloudRenderPath.VOXEL, SmokeCloudClientService.renderPath());
        CoreGame.chat("/taov_core smoke_renderer toggle");
        assertEquals(SmokeCloudRenderPath.VOLUMETRIC, SmokeCloudClientService.renderPath());
    }
}
