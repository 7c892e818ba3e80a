/*
 * Tests the arcade payloads end to end and at the codec level. A client command payload reaches
 * the host and both its chat reply and the join come back, a crosshair widget from the server
 * clears on relog, two payloads round-trip through their stream codecs unchanged, and two codecs
 * refuse malformed input. The roundTrip and decode helpers write into a fresh registry-aware
 * buffer and decode from that same buffer.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.arcade.content.mount.SeatBallisticsKind;
import com.brabefen.taov.arcade.content.mount.SeatBallisticsSettings;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeCrosshairWidgetClientService;
import com.brabefen.taov.arcade.infrastructure.hud.ArcadeCrosshairWidgetState;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.core.HostTesting;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArcadePacketsTest {
    @AfterEach
    void closeMatch() {
        // Closes the match the first test installs, so later tests start without one.
        ArcadeGame.closeMatch();
    }

    /** The client's command goes out as its payload; the reply comes back as chat and the join in the client's view. */
    @Test
    void aClientCommandReachesTheHostAndItsReplyAndViewComeBack() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        // A JOIN_MATCH envelope with a random command id and the installed match's id, sent from
        // the client as the client command payload.
        String reply = HostTesting.printed(() -> PacketDistributor.sendToServer(new ServerboundArcadeClientCommandPayload(
                ArcadeClientCommands.JOIN_MATCH.envelope(UUID.randomUUID(), new ArcadeClientCommands.JoinMatchPayload(match.state().core().matchId())))));
        assertTrue(reply.contains("[chat] [Arcade v4] APPLIED"), reply);
        // The client session's match summary slot reports the join, showing the view update came
        // back as well as the reply.
        assertTrue(ArcadeClientSession.store().value(CommonViewSlots.MATCH_SUMMARY).orElseThrow().joined());
    }

    /** A crosshair widget from the server leaves with the world it was shown in. */
    @Test
    void aCrosshairWidgetIsGoneAfterThePlayerLeavesAndJoinsAgain() {
        // A repair welder widget in its cooldown state, sent from the server to this player.
        ArcadePackets.sendCrosshairWidget(PLAYER, new ClientboundArcadeCrosshairWidgetPayload(
                ArcadeCrosshairWidgetClientService.REPAIR_WELDER, ArcadeCrosshairWidgetState.COOLDOWN, 100, 100, 100, 0));
        // The widget is active on the client right after the send.
        assertTrue(ArcadeCrosshairWidgetClientService.active(Minecraft.getInstance()).isPresent());
        // Leaving and joining again must drop the widget shown in the old world.
        ArcadeGame.HOST.logout();
        ArcadeGame.HOST.login();
        assertTrue(ArcadeCrosshairWidgetClientService.active(Minecraft.getInstance()).isEmpty());
    }

    @Test
    void everyFieldCrossesItsCodecInPlace() {
        // Sixteen distinct values, so any swapped or transposed element would decode to a
        // different matrix and fail the equality.
        Matrix4d matrix = new Matrix4d(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        // One pose entry plus a set holding one random UUID.
        var poses = new ClientboundArcadeBodyPoseSnapshotPayload(List.of(new ClientboundArcadeBodyPoseSnapshotPayload.Entry(
                UUID.randomUUID(), new BodyTransformSnapshot("minecraft:overworld", new Vector3d(1, 2, 3), matrix))), Set.of(UUID.randomUUID()));
        assertEquals(poses, roundTrip(ClientboundArcadeBodyPoseSnapshotPayload.STREAM_CODEC, poses));

        // Every field gets its own value, negative coordinates included, and the two directions
        // differ, so a field read into the wrong slot would break equality.
        var heartbeat = new ClientboundSeatViewBindingHeartbeatPayload("minecraft:overworld", UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), UUID.randomUUID(), "gunner", new BlockPos(1, 2, 3), new BlockPos(4, 5, 6), new BlockPos(-7, 8, -9),
                0.25, 0.5, 0.75, 6.0, Direction.EAST, Direction.WEST,
                new SeatBallisticsSettings(true, false, SeatBallisticsKind.DAMPED_PARABOLA, 80.0, 0.02, 0.04), 7L, 40L);
        assertEquals(heartbeat, roundTrip(ClientboundSeatViewBindingHeartbeatPayload.STREAM_CODEC, heartbeat));
    }

    /** What a peer could send but no payload can hold: too many bodies, a mount point named twice. */
    @Test
    void decodingRefusesCountsAboveTheLimitAndRepeatedMountPoints() {
        // Only the count 1025 is written: the IllegalArgumentException must come from the count
        // check, since running out of bytes would throw a different exception.
        assertThrows(IllegalArgumentException.class, () -> decode(ClientboundArcadeBodyPoseSnapshotPayload.STREAM_CODEC, buffer -> buffer.writeVarInt(1025)));
        // Builds one preview by hand in the codec's field order; its mount point list repeats a
        // name, which the decoder must refuse.
        assertThrows(IllegalArgumentException.class, () -> decode(ClientboundArcadeBlueprintPreviewsPayload.STREAM_CODEC, buffer -> {
            buffer.writeVarInt(1);
            buffer.writeUtf("taov_arcade:test_tank");
            buffer.writeBoolean(false);
            buffer.writeBoolean(true);
            buffer.writeVarInt(4);
            buffer.writeVarInt(4);
            buffer.writeVarInt(0);
            buffer.writeByteArray(new byte[0]);
            buffer.writeVarInt(2);
            // Both points are named "gunner" but sit at (0, 0) and (1, 1), so only the repeated
            // name can cause the refusal.
            for (int pixel = 0; pixel < 2; pixel++) {
                buffer.writeUtf("gunner");
                buffer.writeVarInt(pixel);
                buffer.writeVarInt(pixel);
            }
        }));
    }

    /**
     * Encodes into a fresh buffer and decodes from the same one.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        return decode(codec, buffer -> codec.encode(buffer, payload));
    }

    private static <T> T decode(StreamCodec<RegistryFriendlyByteBuf, T> codec, Consumer<RegistryFriendlyByteBuf> write) {
        // Each call gets a new unpooled buffer with the player's registry access, so no bytes from
        // another decode remain.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), PLAYER.registryAccess(), ConnectionType.OTHER);
        write.accept(buffer);
        return codec.decode(buffer);
    }
}
