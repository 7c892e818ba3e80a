/*
 * Checks what the client holds and draws for server bodies, with client and server running in one
 * process. The outline test reveals a two-block body to the player, fires Veil's after-level
 * render stage into a recording buffer source, and checks that the drawn lines frame the body's
 * world box in the reveal colour. The map test places a stone pad and polls the terrain map source
 * until stone's colour shows. The cluster test replays a logout and a login and checks that the
 * cluster view is still there after a tick.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.core.foundation.client.minimap.ClientTerrainMapSources;
import com.brabefen.taov.core.foundation.server.effect.TaovCoreEffectServices;
import com.brabefen.taov.core.physics.cluster.ClientClusterViewService;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import foundry.veil.api.event.VeilRenderLevelStageEvent;
import foundry.veil.platform.VeilEventPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** What the client keeps and draws of the server's bodies. */
class CoreClientViewsTest {
    @Test
    void revealedBodyIsOutlinedInItsColourAroundItsBlocks() {
        ServerLevel level = CoreGame.HOST.server().overworld();
        BlockPos base = new BlockPos(20, 80, 20);
        // Flag 3 is the standard Minecraft flag pair that updates neighbours and sends the change
        // to clients.
        level.setBlock(base, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(base.above(), Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel body = CoreGame.HOST.assemble(base, base.above());
        // The reveal takes the dimension id, the viewers (here only this player), the bodies, an
        // ARGB colour and a final 40.
        TaovCoreEffectServices.bodyOutlines(CoreGame.HOST.server()).reveal("minecraft:overworld",
                Set.of(CoreGame.HOST.player().getUUID()), Set.of(body.getUniqueId()), 0xFFFF5040, 40);

        List<Vector3f> vertices = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        // The anonymous buffer source returns a VertexConsumer that records only positions and
        // colours. Each position is run through the pose it arrives with.
        MultiBufferSource.BufferSource recording = new MultiBufferSource.BufferSource() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                return new VertexConsumer() {
                    @Override
                    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                        vertices.add(pose.transformPosition(x, y, z, new Vector3f()));
                        return this;
                    }

                    @Override
                    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                        // Packing alpha<<24 | red<<16 | green<<8 | blue rebuilds one ARGB int. For
                        // example, channels 255, 80, 64 with alpha 255 give 0xFFFF5040, which can
                        // then be compared with the reveal colour.
                        colours.add(alpha << 24 | red << 16 | green << 8 | blue);
                        return this;
                    }
                };
            }
        };
        Matrix4fc identity = new Matrix4f();
        // An identity pose and projection, with a fresh Camera that the test expects at the
        // origin, leave the recorded vertices in world coordinates.
        VeilEventPlatform.INSTANCE.fireRenderLevelStage(VeilRenderLevelStageEvent.Stage.AFTER_LEVEL, null, recording,
                null, identity, identity, 0, DeltaTracker.ZERO, new Camera(), null);

        // 12 edges of the two-block column, framing its world box (camera at the origin).
        assertEquals(24, vertices.size());
        assertTrue(colours.stream().allMatch(colour -> colour == 0xFFFF5040));
        // Folding every vertex into a component-wise min and max gives the drawn box. The column
        // at x 20, z 20 fills y 80 and 81, so the box spans 20 to 21, 80 to 82 and 20 to 21.
        Vector3f min = new Vector3f(Float.MAX_VALUE);
        Vector3f max = new Vector3f(-Float.MAX_VALUE);
        vertices.forEach(vertex -> {
            min.min(vertex);
            max.max(vertex);
        });
        assertEquals(new Vector3f(20, 80, 20), min);
        assertEquals(new Vector3f(21, 82, 21), max);
    }

    @Test
    void journeyMapMapsPlacedBlocksIntoTheTerrainTheMapsRead() throws InterruptedException {
        ServerLevel level = CoreGame.HOST.server().overworld();
        BlockPos corner = CoreGame.HOST.player().blockPosition().offset(40, 60, 40);
        // Core takes a region once sixteen of its pixels are mapped: a four by four stone pad.
        BlockPos.betweenClosed(corner, corner.offset(3, 0, 3)).forEach(pos -> level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3));
        CoreGame.HOST.tick(20);

        // As a map does: it asks for the area it shows, then reads it; the image loads in the background.
        OptionalInt colour = OptionalInt.empty();
        // Polls at most 200 times, 10 ms apart (about two seconds), and asks for the area again on
        // every try, because the map image loads in the background. The 16 is the size argument
        // passed with the corner.
        for (int tries = 0; colour.isEmpty() && tries < 200; tries++) {
            ClientTerrainMapSources.requestVisibleArea(corner.getX(), corner.getZ(), 16);
            colour = ClientTerrainMapSources.snapshot().orElseThrow().colorAt(corner.getX(), corner.getZ());
            Thread.sleep(10);
        }
        assertEquals(OptionalInt.of(0xFF707070), colour, "stone's map colour");
    }

    @Test
    void clusterViewSentAtLoginOutlastsTheFirstTick() {
        // The client LoggingOut event is posted before the server login, so the snapshot checked
        // afterwards can only come from this login.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(CoreGame.HOST.player()));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertTrue(ClientClusterViewService.snapshot().isPresent());
        // The second check catches the first tick discarding the view that was sent at login.
        CoreGame.HOST.tick(1);
        assertTrue(ClientClusterViewService.snapshot().isPresent());
    }
}
