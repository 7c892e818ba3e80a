/*
 * Checks that payload-reaction JSON files written into the game directory's data folder take
 * effect after a host reload. Each test writes entries from the ENTRY template with write and
 * calls WeaponsGame.HOST.reload. It then checks either a fired machine gun's heat or what
 * PayloadReactions.autocannon and PayloadReactions.rocketPod return for a launcher and payload id.
 * removeFiles deletes the folder's files after each test and reloads again, so one test's entries
 * never reach the next test in the shared game.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.machinegun.MachineGunBlockEntity;
import com.brabefen.taov.weapons.content.reaction.AutocannonPayloadReaction;
import com.brabefen.taov.weapons.content.reaction.PayloadReactions;
import com.brabefen.taov.weapons.content.reaction.RocketPodPayloadReaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Reactions a server owner adds as data-pack files in the game directory, then reloads. */
class PayloadReactionTest {
    private static final Path FOLDER = WeaponsGame.GAME_DIRECTORY.resolve("data/test/taov_weapons/payload_reactions");
    /**
     * The four %s slots are, in order: the launcher id path, the payload id path, the reaction
     * type path, and extra JSON appended inside the reaction object. The last slot must be empty
     * or start with a comma, e.g. ", \"heat_per_shot\": 40".
     */
    private static final String ENTRY = """
            {"launcher": "taov_weapons:%s", "payload": "taov_weapons:%s", "reaction": {"type": "taov_weapons:%s"%s}}""";
    /**
     * Handed to every lookup as its fallback, so assertSame against this exact object shows that
     * no loaded entry answered for that pair.
     */
    private static final AutocannonPayloadReaction FALLBACK = AutocannonPayloadReaction.fallback(9, 9, 1.0, 1.0);

    /**
     * Creates the folder on first use, because the data path does not exist in a fresh game
     * directory.
     */
    private static void write(String file, String json) throws IOException {
        Files.createDirectories(FOLDER);
        Files.writeString(FOLDER.resolve(file), json);
    }

    @AfterEach
    void removeFiles() throws IOException {
        // Files.list throws on a missing directory, so this cleanup relies on the test having
        // written at least one file.
        try (var files = Files.list(FOLDER)) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
        // Without this reload the deleted entries would stay loaded for the following tests.
        WeaponsGame.HOST.reload();
    }

    @Test
    void reloadedReactionChangesHowTheMachineGunFires() throws IOException {
        // A machine-gun bullet entry of type autocannon whose only override is 40 heat per shot.
        write("hot_bullets.json", ENTRY.formatted("machine_gun", "machine_gun_bullet", "autocannon", ", \"heat_per_shot\": 40"));
        WeaponsGame.HOST.reload();

        BlockPos pos = new BlockPos(0, 80, 100);
        MachineGunBlockEntity gun = WeaponsGame.place("machine_gun", pos, Direction.NORTH);
        WeaponsGame.load(gun, WeaponsGame.creativeMunition(CreativeMunitionSpec.DEFAULT));
        // A one-tick redstone pulse on the east side fires a single shot, so the heat reads
        // exactly one shot's 40.
        WeaponsGame.LEVEL.setSignal(pos.east(), 15);
        WeaponsGame.tick(1);
        WeaponsGame.LEVEL.setSignal(pos.east(), 0);
        assertEquals(40, gun.heat());
    }

    @Test
    void brokenOrMistypedEntriesFallBackWhileTheOthersLoad() throws IOException {
        // The reaction type names the rocket pod while the launcher is a machine gun, so the
        // autocannon lookup at the first assertion must still return the fallback.
        write("mistyped.json", ENTRY.formatted("machine_gun", "machine_gun_bullet", "rocketpod", ""));
        // "laser" is no registered reaction type, so this pair also falls back.
        write("unknown_type.json", ENTRY.formatted("machine_gun", "ap_autocannon", "laser", ""));
        // The entry has no payload field and cannot key any lookup.
        write("no_payload.json", "{\"launcher\": \"taov_weapons:machine_gun\", \"reaction\": {\"type\": \"taov_weapons:autocannon\"}}");
        // Out-of-range values are clamped rather than rejected: a cooldown of 0 reads back as 1
        // and a heat of -5 reads back as 0.
        write("clamped.json", ENTRY.formatted("machine_gun", "flak_autocannon", "autocannon", ", \"cooldown_ticks\": 0, \"heat_per_shot\": -5"));
        WeaponsGame.HOST.reload();

        assertSame(FALLBACK, PayloadReactions.autocannon(TaovWeapons.id("machine_gun"), TaovWeapons.id("machine_gun_bullet"), FALLBACK));
        assertSame(FALLBACK, PayloadReactions.autocannon(TaovWeapons.id("machine_gun"), TaovWeapons.id("ap_autocannon"), FALLBACK));
        AutocannonPayloadReaction clamped = PayloadReactions.autocannon(TaovWeapons.id("machine_gun"), TaovWeapons.id("flak_autocannon"), FALLBACK);
        assertEquals(List.of(1, 0), List.of(clamped.cooldownTicks(), clamped.heatPerShot()));
        // The mod's shipped rocket_pod/he_rocket entry still answers with a burst cooldown of 3,
        // so the broken files did not stop the rest of the loading.
        RocketPodPayloadReaction shipped = PayloadReactions.rocketPod(TaovWeapons.id("rocket_pod"), TaovWeapons.id("he_rocket"),
                RocketPodPayloadReaction.fallback(1, 1, 0, 1.0, 1.0));
        assertEquals(3, shipped.burstCooldownTicks(), "the mod's own entries still load");
    }
}
