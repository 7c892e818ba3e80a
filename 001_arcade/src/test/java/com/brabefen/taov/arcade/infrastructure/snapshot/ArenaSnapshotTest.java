/*
 * Tests arena terrain snapshots on arena "snap", whose configs are written before all tests and
 * removed after them. Each test ends by closing any match and waiting until recovery leaves the
 * arena AVAILABLE. The tests check that full recovery restores the captured box and nothing
 * outside it, that closing a match restores only the chunks the arcade reported dirty, that a
 * snapshot whose bounds no longer match is refused, and that a box above the build range has empty
 * bounds.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import static com.brabefen.taov.arcade.ArcadeGame.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeItems;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRuntimeState;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRuntimeStatus;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.core.HostTesting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Arena "snap": a 17-block box over four chunks, with terrain recovery on, and a TDM match on it. */
class ArenaSnapshotTest {
    /**
     * Shared by every test, and blocks persist between tests, so each test places its own starting
     * blocks before capturing.
     */
    private static final ServerLevel LEVEL = ArcadeGame.HOST.server().overworld();
    /**
     * x and z 204 shift to chunk 12 (204 >> 4), inside the box.
     */
    private static final BlockPos INSIDE = new BlockPos(204, 64, 204);
    /**
     * 212 shifts to chunk 13, a different chunk that is still inside the box.
     */
    private static final BlockPos OTHER_CHUNK = new BlockPos(212, 64, 212);
    /**
     * x 217 is in chunk 13 like OTHER_CHUNK but past the box's 216.5 edge, so it is outside the
     * box while sharing its chunk.
     */
    private static final BlockPos OUTSIDE_SAME_CHUNK = new BlockPos(217, 64, 212);
    /**
     * The box spans x 200 to 216.5 and z 200 to 216; 200 >> 4 = 12 and 216 >> 4 = 13 on both axes,
     * giving the four chunks a capture reports.
     */
    private static final String SPACE = """
            {"levelId": "minecraft:overworld", "mainArea": {"type": "box", "min": [200, 60, 200], "max": [216.5, 70, 216]}}""";

    @BeforeAll
    static void writeArena() {
        // Format arguments are team, area kind, deploy-tag suffix, team, and then min and max x;
        // every area spans y 64 to 66 and z 200 to 202.
        String area = """
                {"id": "%s_%s", "tags": ["arcade:deploy_%s", "team:%s"], "area": {"type": "box", "min": [%d, 64, 200], "max": [%d, 66, 202]}}""";
        String reply = ArcadeGame.writeConfigs(
                "arena_spaces/snap.json", SPACE,
                "arena_configs/snap.json", "{\"displayName\": \"Snap\", \"spaceId\": \"snap\", \"areas\": [" + String.join(",",
                        area.formatted("red", "room", "room", "red", 200, 201), area.formatted("red", "deploy", "area", "red", 203, 204),
                        area.formatted("blue", "room", "room", "blue", 206, 207), area.formatted("blue", "deploy", "area", "blue", 209, 210)) + "]}",
                "match_configs/snap.json", """
                        {"displayName": "Snap", "matchMode": "test_tdm", "arena": "snap",
                         "teams": [{"id": "red", "teamConfig": "test_red"}, {"id": "blue", "teamConfig": "test_blue"}]}""");
        // writeConfigs returns the host's reply, which must show the configs were applied.
        assertTrue(reply.contains("APPLIED"), reply);
    }

    @AfterAll
    static void deleteArena() {
        ArcadeGame.removeConfigs("arena_spaces/snap.json", "arena_configs/snap.json", "match_configs/snap.json");
    }

    @AfterEach
    void closeMatch() {
        // Closing may start a recovery; recovered waits it out so the next test finds the arena
        // AVAILABLE.
        ArcadeGame.closeMatch();
        recovered();
    }

    /** Capture, damage, full recovery: the box comes back from the archive, and only the box. */
    @Test
    void fullRecoveryRestoresTheCapturedBoxAndNothingOutsideIt() {
        // Known blocks before capture: stone inside the box, air outside it in the same chunk.
        place(INSIDE, Blocks.STONE);
        place(OUTSIDE_SAME_CHUNK, Blocks.AIR);
        String capture = chat("/taov_arcade arena capture snap");
        // The capture covers the four chunks worked out for the box.
        assertTrue(capture.contains("[Arcade v4] arena snapshot snap chunks=4"), capture);
        // Damage inside the box in both chunks, and outside the box in a captured chunk.
        place(INSIDE, Blocks.AIR);
        place(OTHER_CHUNK, Blocks.DIRT);
        place(OUTSIDE_SAME_CHUNK, Blocks.DIRT);
        // Outside a match no dirty chunk is recorded, so a dirty-only recovery has nothing to trust.
        String dirtyOnly = chat("/taov_arcade arena recover snap dirty_only");
        assertTrue(dirtyOnly.contains("REJECTED: arena dirty chunk record is not trusted snap"), dirtyOnly);

        // Full recovery ignores the dirty record and restores the whole snapshot.
        assertTrue(chat("/taov_arcade arena recover snap full").contains("[Arcade v4] APPLIED"));
        recovered();
        // INSIDE and OTHER_CHUNK return to their captured state, while OUTSIDE_SAME_CHUNK keeps
        // its dirt although it lies in a captured chunk.
        assertEquals(Blocks.STONE, LEVEL.getBlockState(INSIDE).getBlock());
        assertEquals(Blocks.AIR, LEVEL.getBlockState(OTHER_CHUNK).getBlock());
        assertEquals(Blocks.DIRT, LEVEL.getBlockState(OUTSIDE_SAME_CHUNK).getBlock());
    }

    /** During a match only what the arcade reports (here the terrain editor) is dirty; closing restores those chunks. */
    @Test
    void closingAMatchRestoresTheChunksItsToolsChanged() {
        // Both positions are stone in the snapshot.
        place(INSIDE, Blocks.STONE);
        place(OTHER_CHUNK, Blocks.STONE);
        chat("/taov_arcade arena capture snap");
        assertTrue(chat("/taov_arcade match install snap").contains("APPLIED"));
        // A capture during a match is refused, so the snapshot stays the one taken before install.
        assertTrue(chat("/taov_arcade arena capture snap").contains("cannot capture an arena snapshot while a match is active"));
        // The editor is used from six blocks above INSIDE, so it clears INSIDE and reports that
        // chunk dirty.
        ArcadeGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArcadeItems.TERRAIN_EDITOR.get()));
        ArcadeGame.PLAYER.teleportTo(204.5, 70.0, 204.5);
        ArcadeGame.PLAYER.lookAt(Vec3.atCenterOf(INSIDE));
        HostTesting.printed(ArcadeGame.PLAYER::useItem);
        // Set straight in the level rather than by an arcade tool, so its chunk is not recorded
        // dirty.
        place(OTHER_CHUNK, Blocks.AIR);
        assertEquals(Blocks.AIR, LEVEL.getBlockState(INSIDE).getBlock());

        // Closing restores the dirty chunk only: INSIDE goes back to stone, while OTHER_CHUNK
        // keeps the air.
        ArcadeGame.closeMatch();
        recovered();
        assertEquals(Blocks.STONE, LEVEL.getBlockState(INSIDE).getBlock());
        assertEquals(Blocks.AIR, LEVEL.getBlockState(OTHER_CHUNK).getBlock());
    }

    @Test
    void aSnapshotThatNoLongerMatchesItsArenaIsNotRestored() {
        chat("/taov_arcade arena capture snap");
        // Widening max x to 230 makes the arena's bounds differ from those the snapshot was taken
        // with.
        ArcadeGame.writeConfigs("arena_spaces/snap.json", SPACE.replace("216.5", "230"));
        try {
            chat("/taov_arcade arena recover snap full");
            // The failure shows on the arena state over the next ticks rather than in the
            // command's reply.
            ArenaRuntimeState arena = ArcadeGame.host().runtime().arena(ArenaConfigId.of("snap")).orElseThrow();
            ArcadeGame.tick(5);
            assertEquals(ArenaRuntimeStatus.FAILED, arena.status());
            assertTrue(arena.failureMessage().contains("arena snapshot bounds no longer match the arena config"), arena.failureMessage());
        } finally {
            // The original space is written back even if an assertion fails, so later tests see
            // the captured bounds.
            ArcadeGame.writeConfigs("arena_spaces/snap.json", SPACE);
        }
    }

    /** A box wholly above the build range, clamped to it, covers no block. */
    @Test
    void boundsOfABoxAboveTheBuildRangeAreEmpty() {
        // y 400 to 500 lies wholly above a build range of -64 to 320, so clamping leaves no blocks
        // and from throws.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> ArenaChunkSnapshotBounds.from(new BoxAreaGeometry(0, 400, 0, 1, 500, 1), -64, 320));
        assertTrue(error.getMessage().startsWith("arena snapshot bounds are empty"), error.getMessage());
    }

    private static void place(BlockPos pos, Block block) {
        LEVEL.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Polls up to 200 ticks while recovery runs, then requires AVAILABLE, showing the failure
     * message if recovery ended otherwise.
     */
    private static void recovered() {
        ArenaRuntimeState arena = ArcadeGame.host().runtime().arena(ArenaConfigId.of("snap")).orElseThrow();
        for (int tick = 0; tick < 200 && arena.status() == ArenaRuntimeStatus.RECOVERING; tick++) {
            ArcadeGame.tick(1);
        }
        assertEquals(ArenaRuntimeStatus.AVAILABLE, arena.status(), arena.failureMessage());
    }
}
