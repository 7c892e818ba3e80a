/*
 * Exercises the tactical map's target and button commands and their plant outputs. press and
 * SET_TARGET go through LdLibCommandBridge, the same route the map's screen uses, and pings reads
 * the PINGS state list. The outputs target_position, target_valid and button_N are read back
 * through the map's plant port. The second test opens the real screen with an empty-hand click and
 * drives it through HOST.press and HOST.click.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.taov.weapons.content.tacticalmap.TacticalMapBlockEntity;
import com.brabefen.taov.weapons.content.tacticalmap.TacticalMapPing;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Targets and buttons are sent the way the map's screen sends them, through the command bridge. */
class TacticalMapTest {
    private static void press(TacticalMapBlockEntity map, int button) {
        // The button number is passed to the PRESS_BUTTON command unchanged.
        LdLibCommandBridge.invoke(map, WeaponsGame.PLAYER, TacticalMapBlockEntity.PRESS_BUTTON, button);
    }

    private static List<TacticalMapPing> pings(TacticalMapBlockEntity map) {
        return map.getState(TacticalMapBlockEntity.PINGS);
    }

    @Test
    void targetOnTheSurfaceAndAButtonPingThatExpires() {
        TacticalMapBlockEntity map = WeaponsGame.place("tactical_map", new BlockPos(0, 80, 60), Direction.NORTH);
        // A single stone at y = 75 gives the target column a surface; the tick lets the map see
        // it.
        WeaponsGame.LEVEL.setBlock(new BlockPos(300, 75, 300), Blocks.STONE.defaultBlockState(), 3);
        WeaponsGame.tick(1);
        GameThreadPlantPort port = WeaponsGame.plantPort(map);

        // The target is requested at y = 200 but is moved to the surface: the column centre
        // (300.5, 300.5) at y = 76, on top of the stone.
        LdLibCommandBridge.invoke(map, WeaponsGame.PLAYER, TacticalMapBlockEntity.SET_TARGET, new BlockPos(300, 200, 300));
        // Turning button 2 on while a target exists adds a ping at the target's x and z.
        press(map, 2);

        assertEquals(new SignalValue.Vec3(300.5, 76, 300.5), port.readOutput("target_position"), "the target sits on the surface");
        assertEquals(new SignalValue.Bool(true), port.readOutput("target_valid"));
        assertEquals(new SignalValue.Bool(true), port.readOutput("button_2"));
        TacticalMapPing ping = pings(map).get(0);
        assertEquals(List.of(300.5, 300.5, 0xFF5AFF7A), List.of(ping.x(), ping.z(), ping.color()));
        // The ping survives 199 ticks and is gone on the 200th.
        WeaponsGame.tick(199);
        assertEquals(1, pings(map).size());
        WeaponsGame.tick(1);
        assertEquals(List.of(), pings(map));
    }

    @Test
    void theScreensButtonAndMapClickDriveThePlant() {
        BlockPos pos = new BlockPos(8, 80, 60);
        TacticalMapBlockEntity map = WeaponsGame.place("tactical_map", pos, Direction.NORTH);
        WeaponsGame.tick(1);
        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand click opens the map's screen, then the screen's "2" button is pressed and
        // the map area is clicked at (200, 120).
        WeaponsGame.use(pos);
        WeaponsGame.HOST.press("2");
        WeaponsGame.HOST.click(200, 120);

        GameThreadPlantPort port = WeaponsGame.plantPort(map);
        assertEquals(new SignalValue.Bool(true), port.readOutput("button_2"));
        assertEquals(new SignalValue.Bool(true), port.readOutput("target_valid"), "the click on the map set a target");
    }

    @Test
    void onlyButtonsTurningOnAtATargetPingAndSixteenPingsAreKept() {
        TacticalMapBlockEntity map = WeaponsGame.place("tactical_map", new BlockPos(4, 80, 60), Direction.NORTH);
        // With no target set, turning a button on adds no ping.
        press(map, 1);
        assertEquals(List.of(), pings(map), "no target yet");
        press(map, 7);
        // The mask still reads 1, only button 1's state, because button 7 is out of range and
        // ignored.
        assertEquals(1, map.getState(TacticalMapBlockEntity.BUTTON_MASK), "button 7 does not exist");

        LdLibCommandBridge.invoke(map, WeaponsGame.PLAYER, TacticalMapBlockEntity.SET_TARGET, new BlockPos(10, 0, 10));
        // This press toggles button 1 off, and turning a button off never pings.
        press(map, 1);
        assertEquals(List.of(), pings(map), "button 1 turned off");
        // Forty presses of button 3 alternate on and off: twenty turn-ons, of which the newest
        // sixteen pings are kept.
        for (int i = 0; i < 40; i++) {
            press(map, 3);
        }
        assertEquals(16, pings(map).size(), "twenty turn-ons, the newest sixteen kept");
        assertTrue(pings(map).stream().allMatch(ping -> ping.color() == 0xFF5AA8FF));
    }
}
