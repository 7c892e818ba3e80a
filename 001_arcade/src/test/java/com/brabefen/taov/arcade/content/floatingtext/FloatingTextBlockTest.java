package com.brabefen.taov.arcade.content.floatingtext;

import static com.brabefen.taov.arcade.ArcadeGame.HOST;
import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class FloatingTextBlockTest {
    /** A line typed into the editor on the screen's text page and applied is the text the client's level shows. */
    @Test
    void textTypedIntoTheEditorIsAppliedToTheBlock() {
        BlockPos pos = new BlockPos(400, 70, 440);
        PLAYER.placeBlock(ArcadeBlocks.FLOATING_TEXT.get(), pos, null);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A result screen an earlier match left open would take the presses instead.
        Minecraft.getInstance().setScreen(null);
        PLAYER.useItemOn(pos);
        HOST.press("tab.text");
        HOST.enter("gui.taov_arcade.floating_text.title Hello world");
        HOST.press("apply_text");
        HOST.escape();
        assertEquals("Hello world", ((FloatingTextBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos)).text());
    }
}
