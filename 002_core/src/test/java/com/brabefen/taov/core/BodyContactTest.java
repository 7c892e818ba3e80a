/*
 * Exercises a body's contacts through chat commands. One test aims contact telemetry at a
 * one-block body and checks that putting a block into the body leaves one buffered contact. The
 * other writes a world data pack that tags dirt as impact-fragile, turns impact destruction on and
 * checks that a moving body breaks the dirt. Both tests build their body with oneBlockBody. The
 * second deletes its tag file and reloads in finally, so the shared game is left as it was.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Contacts of a body's blocks with world blocks, as the physics step reports them. */
class BodyContactTest {
    /**
     * The field is static because CoreGame starts one host per run; every test here acts as this
     * player.
     */
    private static final ServerPlayer PLAYER = CoreGame.HOST.player();

    /**
     * Places stone at pos and assembles the one-block region from pos to pos into a body. The body
     * is returned so that a caller can set its velocity.
     */
    private static ServerSubLevel oneBlockBody(BlockPos pos) {
        PLAYER.placeBlock(Blocks.STONE, pos, null);
        return CoreGame.HOST.assemble(pos, pos);
    }

    @Test
    void contactTelemetryRecordsABlockPutIntoTheBody() {
        BlockPos pos = new BlockPos(60, 70, 60);
        oneBlockBody(pos);
        // Standing five blocks south and looking at the block's centre is what the "target" form
        // of the telemetry command aims at.
        PLAYER.teleportTo(60.5, 70.0, 65.5);
        PLAYER.lookAt(new Vec3(60.5, 70.5, 60.5));
        assertTrue(CoreGame.chat("/taov_core contact_telemetry target start").contains("contact telemetry started"));
        PLAYER.placeBlock(Blocks.STONE, pos, null);
        CoreGame.HOST.tick(1);
        String status = CoreGame.chat("/taov_core contact_telemetry status");
        CoreGame.chat("/taov_core contact_telemetry stop");
        // After one tick, the status must show step 1 of 100 with one buffered contact. The
        // trailing space keeps a count such as buffered=10 from matching.
        assertTrue(status.contains("step=1/100 buffered=1 "), status);
    }

    /** Dirt tagged fragile by a world data pack; with the default config a body moving into it at 4 blocks a second breaks it. */
    @Test
    void aBodyMovingIntoABlockADataPackTagsFragileBreaksIt() throws IOException {
        Path pack = CoreGame.HOST.server().getWorldPath(LevelResource.ROOT).resolve("datapacks/test");
        Path tag = pack.resolve("data/taov_core/tags/block/impact_fragile.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 48, \"description\": \"fragile dirt\"}}");
        Files.writeString(tag, "{\"values\": [\"minecraft:dirt\"]}");
        try {
            CoreGame.HOST.reload();
            CoreGame.chat("/taov_core impact enabled true");
            BlockPos pos = new BlockPos(80, 70, 80);
            // A velocity of 4 along +z points south, so the body is driven into the dirt that is
            // placed at pos.south() right after.
            oneBlockBody(pos).linearVelocity().set(0.0, 0.0, 4.0);
            PLAYER.placeBlock(Blocks.DIRT, pos.south(), null);
            CoreGame.HOST.tick(5);
            // Impact is switched off before the assertion so it stays off even if the assertion
            // fails.
            CoreGame.chat("/taov_core impact enabled false");
            assertEquals(Blocks.AIR, PLAYER.level().getBlockState(pos.south()).getBlock());
        } finally {
            // Only the tag file is removed before reloading, which stops dirt counting as fragile
            // for later tests.
            Files.delete(tag);
            CoreGame.HOST.reload();
        }
    }
}
