/*
 * Exercises the terrain editor item on a live host. Setup lays the floor, puts a diamond block on
 * one corner and a lone stone block off the floor, and hands the player a fresh editor. Each test
 * then aims, uses the item, and reads both the world and the draft stored on the held stack. The
 * draft changes either through a left-click event or through the same config payload the editor's
 * screen sends, so both input paths reach one draft.
 */
package com.brabefen.taov.arcade.content.editing;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundTerrainEditorConfigPayload;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeItems;
import com.brabefen.taov.core.HostTesting;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A stone floor at y 100 around (300, 100, 300), away from the arenas, seen from 3 blocks above. */
class TerrainEditorItemTest {
    /**
     * Shared by every test, and the world keeps its blocks between tests, so setup rewrites each
     * block the tests inspect.
     */
    private static final ServerLevel LEVEL = ArcadeGame.HOST.server().overworld();
    private static final BlockPos CENTER = new BlockPos(300, 100, 300);
    /**
     * The (+1, +1) corner of the floor is inside the area a use at CENTER clears, so its survival
     * shows diamond is not on the default list.
     */
    private static final BlockPos DIAMOND = CENTER.offset(1, 0, 1);
    /**
     * Twelve blocks along z and off the floor, to show a use at CENTER does not reach this far.
     */
    private static final BlockPos FAR = CENTER.offset(0, 0, 12);

    @BeforeEach
    void floorAndANewEditor() {
        // betweenClosed includes both corners, so this sets the nine positions (299..301, 100,
        // 299..301); DIAMOND then overwrites one of them.
        for (BlockPos pos : BlockPos.betweenClosed(CENTER.offset(-1, 0, -1), CENTER.offset(1, 0, 1))) {
            LEVEL.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        LEVEL.setBlock(DIAMOND, Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        LEVEL.setBlock(FAR, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // A fresh stack replaces whatever draft the previous test left on the held editor, so the
        // default list holds again.
        PLAYER.setShiftKeyDown(false);
        // The feet are centred over CENTER, so lookAt in use aims straight down at the floor.
        PLAYER.teleportTo(300.5, 103.0, 300.5);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArcadeItems.TERRAIN_EDITOR.get()));
    }

    @Test
    void useClearsTheListedBlocksAroundTheAimAndLeftClickAddsToTheList() {
        // One use at CENTER clears the stone corner but leaves the unlisted diamond and the
        // distant stone.
        use(CENTER);
        assertEquals(Blocks.AIR, block(CENTER.offset(-1, 0, -1)));
        assertEquals(Blocks.DIAMOND_BLOCK, block(DIAMOND));
        assertEquals(Blocks.STONE, block(FAR));

        // Posts the left-click event straight on the NeoForge bus, as a click on the block would,
        // and swallows its chat reply.
        HostTesting.printed(() -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(PLAYER, DIAMOND)));
        assertTrue(draft().blockIds().contains("minecraft:diamond_block"));
        // With diamond now listed, the same use clears it.
        use(DIAMOND);
        assertEquals(Blocks.AIR, block(DIAMOND));
    }

    @Test
    void theServerNormalisesTheUiDraftAndAnEmptyListClearsNothing() {
        // The sent radius 500 comes back as 48, "STONE " with a trailing space becomes
        // minecraft:stone, "not valid!" is dropped, and the lower-case "box" becomes BOX; the
        // three 9 values are not in the sent tag.
        send("box", 500, "STONE ", "not valid!");
        assertEquals(new TerrainEditorItem.Draft(TerrainEditorItem.Shape.BOX, 48, 9, 9, 9, Set.of("minecraft:stone")), draft());
        // No ids are sent, so the list becomes empty; the use then answers no_blocks and CENTER
        // stays stone.
        send("sphere", 8);
        String reply = use(CENTER);
        assertTrue(reply.contains("terrain_editor.message.no_blocks"), reply);
        assertEquals(Blocks.STONE, block(CENTER));
    }

    /**
     * Aims at the block's centre and returns the chat printed during the use, so tests can check
     * its message keys.
     */
    private static String use(BlockPos target) {
        PLAYER.lookAt(Vec3.atCenterOf(target));
        return HostTesting.printed(PLAYER::useItem);
    }

    /** The draft tag as the editor's UI sends it. */
    private static void send(String shape, int radius, String... blockIds) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Shape", shape);
        tag.putInt("Radius", radius);
        ListTag ids = new ListTag();
        for (String id : blockIds) {
            ids.add(StringTag.valueOf(id));
        }
        tag.put("BlockIds", ids);
        PacketDistributor.sendToServer(new ServerboundTerrainEditorConfigPayload(InteractionHand.MAIN_HAND, tag));
    }

    /**
     * Reads the draft back from the stack in the main hand, which is where both the payload and
     * the left-click store it.
     */
    private static TerrainEditorItem.Draft draft() {
        return TerrainEditorItem.draft(PLAYER.getMainHandItem());
    }

    private static Block block(BlockPos pos) {
        return LEVEL.getBlockState(pos).getBlock();
    }
}
