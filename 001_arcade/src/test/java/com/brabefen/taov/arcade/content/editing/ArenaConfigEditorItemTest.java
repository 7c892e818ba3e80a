/*
 * Tests the arena config editor item. The editor's draft lives on the held stack.
 * ServerboundArenaEditorPayload replaces the draft, and with apply set it writes the arena and
 * space files. A left click and a use on blocks set the two corners of the current editing target.
 * An import payload loads a saved arena config back into the draft. Before each test the player
 * holds a fresh editor without sneaking; after each test the files the tests can save are deleted.
 * Packet and click handling run inside HostTesting.printed so their output is captured.
 */
package com.brabefen.taov.arcade.content.editing;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArenaEditorImportPayload;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArenaEditorPayload;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeItems;
import com.brabefen.taov.core.HostTesting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor's UI sends its draft and the Apply/Import requests as the payloads used here. */
class ArenaConfigEditorItemTest {
    /**
     * arena_configs and arena_spaces are subfolders of this arcade config folder under the save
     * root.
     */
    private static final Path CONFIGS = ArcadeGame.host().saveRoot().resolve("taov/arcade");

    @BeforeEach
    void holdANewEditor() {
        // Sneaking is reset because other tests in the run can leave the shift key down.
        PLAYER.setShiftKeyDown(false);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArcadeItems.ARENA_CONFIG_EDITOR.get()));
    }

    /** Saved arenas would join the next config reload of every other test. */
    @AfterEach
    void deleteSavedArenas() throws IOException {
        // ".._.._escape" is the file name under which the id "../../escape" is saved in the third
        // test.
        for (String id : new String[] {"edited", ".._.._escape"}) {
            Files.deleteIfExists(CONFIGS.resolve("arena_configs/" + id + ".json"));
            Files.deleteIfExists(CONFIGS.resolve("arena_spaces/" + id + ".json"));
        }
    }

    @Test
    void cornersClickedOnTheMainAreaAreSavedAsAnArenaAndImportedBack() throws IOException {
        // The draft is synced without apply, so nothing is written yet; its editing target "main"
        // routes the next clicks to the main area.
        sync(draft().withArenaId("edited").withSpaceId("edited").withEditingTarget("main"), false);
        // The left click sets one corner of the main area and the use on a block sets the other.
        leftClick(new BlockPos(5, 70, -2));
        HostTesting.printed(() -> PLAYER.useItemOn(new BlockPos(1, 64, 3)));
        // Clearing the editing target and applying writes both files for the arena "edited".
        sync(draft().withEditingTarget(""), true);

        JsonObject space = json("arena_spaces/edited.json");
        assertEquals("minecraft:overworld", space.get("levelId").getAsString());
        // The saved box takes the per-axis minimum and maximum of the two corners. From (5,70,-2)
        // and (1,64,3) it gets min (1,64,-2) and max (5,70,3).
        assertEquals("{\"type\":\"box\",\"min\":[1,64,-2],\"max\":[5,70,3]}", space.get("mainArea").toString());
        JsonObject arena = json("arena_configs/edited.json");
        assertEquals("edited", arena.get("spaceId").getAsString());

        // Importing "test_tdm.json" replaces the draft with the bundled arena, whose first area's
        // posA is (-48,64,-4).
        send(new ServerboundArenaEditorImportPayload(InteractionHand.MAIN_HAND, "test_tdm.json"));
        ArenaConfigEditorItem.Draft imported = draft();
        assertEquals("test_tdm", imported.arenaId());
        assertEquals(Optional.of(new BlockPos(64, 128, 64)), imported.mainArea().posB());
        assertEquals(4, imported.areas().size());
        assertEquals(Optional.of(new BlockPos(-48, 64, -4)), imported.areas().getFirst().posA());
    }

    @Test
    void clicksWithoutATargetAndIncompleteOrMissingConfigsChangeNothing() {
        leftClick(new BlockPos(1, 64, 1));
        // With no editing target set, a click leaves the default draft unchanged.
        assertEquals(ArenaConfigEditorItem.Draft.defaults(), draft());

        sync(draft().withArenaId("half").withEditingTarget("main"), false);
        leftClick(new BlockPos(1, 64, 1));
        // Applying with only one corner of the main area set writes no arena file.
        sync(draft(), true);
        assertFalse(Files.exists(CONFIGS.resolve("arena_configs/half.json")));

        ArenaConfigEditorItem.Draft before = draft();
        // Importing a name with no config file leaves the draft as it was.
        send(new ServerboundArenaEditorImportPayload(InteractionHand.MAIN_HAND, "nope"));
        assertEquals(before, draft());
    }

    @Test
    void anArenaIdCannotWriteOutsideTheConfigFolders() {
        // The arena and space ids both carry path separators and parent steps.
        sync(draft().withArenaId("../../escape").withSpaceId("../../escape").withEditingTarget("main"), false);
        leftClick(new BlockPos(0, 64, 0));
        HostTesting.printed(() -> PLAYER.useItemOn(new BlockPos(2, 66, 2)));
        sync(draft(), true);
        // The separators become underscores, so the file stays inside arena_configs and nothing
        // lands in the parent folder.
        assertTrue(Files.exists(CONFIGS.resolve("arena_configs/.._.._escape.json")));
        assertFalse(Files.exists(CONFIGS.getParent().resolve("escape.json")));
    }

    private static ArenaConfigEditorItem.Draft draft() {
        return ArenaConfigEditorItem.draft(PLAYER.getMainHandItem());
    }

    private static void sync(ArenaConfigEditorItem.Draft draft, boolean apply) {
        // The draft goes as a tag together with the apply flag, as the editor UI sends it.
        send(new ServerboundArenaEditorPayload(InteractionHand.MAIN_HAND, draft.toTag(), apply));
    }

    private static void send(CustomPacketPayload payload) {
        HostTesting.printed(() -> PacketDistributor.sendToServer(payload));
    }

    private static void leftClick(BlockPos pos) {
        // The left click event is posted to the NeoForge bus directly, without swinging the item.
        HostTesting.printed(() -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(PLAYER, pos)));
    }

    private static JsonObject json(String file) throws IOException {
        // Parses a saved file under CONFIGS as one JSON object; a missing file fails the test with
        // an IOException.
        return JsonParser.parseString(Files.readString(CONFIGS.resolve(file))).getAsJsonObject();
    }
}
