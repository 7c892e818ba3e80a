package com.brabefen.taov.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.SynaxisBlocks;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatMarkerBlockEntity;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeSeatCameraRuntime;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A ship's seat marker serves the seat view the seat linker bound to its control chair to the pilot sitting there. */
class SeatOpticsTest {
    private static final ServerPlayer PLAYER = ArcadeGame.PLAYER;

    /** The held item's screen, opened once the client holds the stack as the server left it. */
    private static ModularUIScreen openHeldScreen() {
        ArcadeGame.tick(1);
        PLAYER.useItem();
        return (ModularUIScreen) Minecraft.getInstance().screen;
    }

    @Test
    void seatedPilotsScopeZoomsAndRangefinderMeasuresTheBlockAhead() {
        BlockPos base = new BlockPos(400, 80, 400);
        PLAYER.placeBlock(BuiltInRegistries.BLOCK.get(TaovArcade.id("seat_marker")), base, null);
        PLAYER.placeBlock(SynaxisBlocks.CONTROL_CHAIR, base.offset(1, 0, 0), Direction.NORTH);
        PLAYER.placeBlock(Blocks.STONE, base.offset(2, 0, 0), null);
        PLAYER.placeBlock(Blocks.STONE, base.offset(3, 0, 0), null);
        PLAYER.placeBlock(Blocks.STONE, base.offset(3, 0, -40), null);
        BlockPos marker = ArcadeGame.HOST.assemble(base, base.offset(3, 0, 0)).getPlot().getCenterBlock();

        // The linker binds the chair to the marker, then on its seat view page takes the marker,
        // the chair, the provider and the origin in turn, and applies them.
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(TaovArcade.id("seat_linker"))));
        PLAYER.useItemOn(marker);
        PLAYER.useItemOn(marker.offset(1, 0, 0));
        openHeldScreen();
        ArcadeGame.HOST.press("page.seat_view");
        ArcadeGame.HOST.escape();
        for (int i = 0; i < 4; i++) {
            PLAYER.useItemOn(marker.offset(i, 0, 0));
        }
        UIElement apply = openHeldScreen().modularUI.shownElements().stream()
                .filter(element -> "seat_linker_apply_button".equals(element.getId())).findFirst().orElseThrow();
        ArcadeGame.HOST.click(apply.getPositionX() + apply.getSizeWidth() / 2, apply.getPositionY() + apply.getSizeHeight() / 2);
        ArcadeGame.HOST.escape();
        LdLibCommandBridge.invoke((ArcadeSeatMarkerBlockEntity) PLAYER.level().getBlockEntity(marker), PLAYER,
                ArcadeSeatMarkerBlockEntity.SET_RANGEFINDER_ALLOWED, true);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PLAYER.useItemOn(marker.offset(1, 0, 0));
        ArcadeGame.tick(1);

        ArcadeGame.HOST.pressKey("key.taov_arcade.seat_scope_toggle");
        ArcadeGame.tick(1);
        assertTrue(ArcadeSeatCameraRuntime.scopeEnabled());
        ArcadeGame.HOST.scroll(1.0);
        assertEquals(45.0, ArcadeSeatCameraRuntime.seatFovDegrees().orElseThrow());
        // Looking north: the scope's camera stands 4 (the view's radius) ahead of the origin block,
        // 35.5 short of the stone's face.
        PLAYER.lookAt(PLAYER.getEyePosition().add(0.0, 0.0, -1.0));
        ArcadeGame.HOST.pressKey("key.taov_arcade.seat_rangefinder");
        ArcadeGame.tick(1);
        assertEquals(35.5, ArcadeSeatCameraRuntime.rangefinderDistanceMeters().orElseThrow(), 1e-6);
        // Turned off on the marker, the rangefinder measures nothing, though the pilot's binding
        // still allows it until its next heartbeat.
        LdLibCommandBridge.invoke((ArcadeSeatMarkerBlockEntity) PLAYER.level().getBlockEntity(marker), PLAYER,
                ArcadeSeatMarkerBlockEntity.SET_RANGEFINDER_ALLOWED, false);
        ArcadeGame.HOST.pressKey("key.taov_arcade.seat_rangefinder");
        ArcadeGame.tick(1);
        assertTrue(ArcadeSeatCameraRuntime.rangefinderDistanceMeters().isEmpty());
        ArcadeGame.HOST.sneak(true);
        ArcadeGame.tick(1);
        ArcadeGame.HOST.sneak(false);
    }
}
