/*
 * Tests the naval fire control through the client's key bindings. linkedControl places a control,
 * links the player to it by using the hat on it, equips the hat, and copies the head slot to the
 * client's player so the client sees it worn. Each tick the client sends the held range keys, and
 * the range is read back as the Real output "range" of the control's plant port. The key mappings
 * are static and shared between tests, so releaseKeys clears them after each one. The numbers show
 * a first tap step of 25 and a hold step of 10.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.SynaxisBlocks;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibCommandBridge;
import com.brabefen.taov.core.HostTesting;
import com.brabefen.taov.weapons.content.navalfirecontrol.NavalFireControlBlockEntity;
import com.brabefen.taov.weapons.content.navalfirecontrol.NavalFireControlLinks;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The player links with the hat, wears it, and holds the range keys of the client; each tick the client sends them. */
class NavalFireControlTest {
    /**
     * Looked up once from the client's option list by their full key name; orElseThrow fails class
     * setup if a binding is not registered.
     */
    private static final KeyMapping RANGE_UP = key("range_up");
    private static final KeyMapping RANGE_DOWN = key("range_down");

    private static KeyMapping key(String name) {
        return Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .filter(mapping -> mapping.getName().equals("key.taov_weapons.naval_fire_control." + name))
                .findFirst().orElseThrow();
    }

    /** Places a fire control, links the player to it with the hat, then puts the hat on. */
    private static NavalFireControlBlockEntity linkedControl(BlockPos pos) {
        NavalFireControlBlockEntity control = WeaponsGame.place("naval_fire_control", pos, Direction.NORTH);
        WeaponsGame.give("naval_fire_control_hat");
        assertTrue(WeaponsGame.use(pos).contains("naval_fire_control.link.linked"));
        // Using the hat puts it on the player's head.
        WeaponsGame.PLAYER.useItem();
        // The client's copy of the player wears what the server says it wears.
        Minecraft.getInstance().player.setItemSlot(EquipmentSlot.HEAD, WeaponsGame.PLAYER.getItemBySlot(EquipmentSlot.HEAD).copy());
        return control;
    }

    private static double range(NavalFireControlBlockEntity control) {
        return ((SignalValue.Real) WeaponsGame.plantPort(control).readOutput("range")).value();
    }

    /**
     * Keys left held would keep stepping the range in the next test.
     */
    @AfterEach
    void releaseKeys() {
        RANGE_UP.setDown(false);
        RANGE_DOWN.setDown(false);
    }

    @Test
    void heldRangeKeyStepsByTapThenHoldAndTheHatUnlinks() {
        BlockPos pos = new BlockPos(0, 80, 80);
        NavalFireControlBlockEntity control = linkedControl(pos);
        assertTrue(NavalFireControlLinks.isActive(WeaponsGame.PLAYER.getUUID(), control));

        RANGE_UP.setDown(true);
        WeaponsGame.tick(1);
        // First tick of a press: one tap step of 25 up to 525.
        assertEquals(525.0, range(control));
        WeaponsGame.tick(1);
        // The key is still held on the second tick, so it moves by the smaller hold step of 10.
        assertEquals(535.0, range(control));
        RANGE_UP.setDown(false);
        WeaponsGame.tick(1);
        assertEquals(535.0, range(control));
        // The link still holds, so "active" reads true even with no key down.
        assertEquals(new SignalValue.Bool(true), WeaponsGame.plantPort(control).readOutput("active"));

        // Using the hat on a control that is already linked unlinks it.
        WeaponsGame.give("naval_fire_control_hat");
        WeaponsGame.use(pos);
        assertFalse(NavalFireControlLinks.isActive(WeaponsGame.PLAYER.getUUID(), control));
        RANGE_UP.setDown(true);
        WeaponsGame.tick(2);
        // Two ticks with the key held show that input no longer reaches the control once it is
        // unlinked.
        assertEquals(535.0, range(control), "an unlinked control takes no input");
        assertEquals(new SignalValue.Bool(false), WeaponsGame.plantPort(control).readOutput("active"));
    }

    @Test
    void rangeStaysInsideItsLimitsBothKeysCancelAndMarksLastOneTick() {
        NavalFireControlBlockEntity control = linkedControl(new BlockPos(4, 80, 80));
        LdLibCommandBridge.invoke(control, WeaponsGame.PLAYER, NavalFireControlBlockEntity.SET_MAX_RANGE, 510.0);
        LdLibCommandBridge.invoke(control, WeaponsGame.PLAYER, NavalFireControlBlockEntity.SET_MIN_RANGE, 600.0);
        // A minimum of 600 above the maximum of 510 is refused, and the minimum still reads 100.
        assertEquals(100.0, control.getState(NavalFireControlBlockEntity.MIN_RANGE), "min may not pass max");
        RANGE_UP.setDown(true);
        WeaponsGame.tick(3);
        // Three held ticks would pass 510 (525, 535, ...), so the range is clamped at the maximum.
        assertEquals(510.0, range(control));

        RANGE_DOWN.setDown(true);
        WeaponsGame.tick(1);
        // Both keys held cancel out, leaving the range where it was.
        assertEquals(510.0, range(control));
        RANGE_UP.setDown(false);
        WeaponsGame.tick(1);
        // Only the down key remains held, and as a new direction it starts with a tap of 25: 510 -
        // 25 = 485.
        assertEquals(485.0, range(control), "a new direction starts with a tap step");

        // Pressed and released before any tick passes; the press is still delivered.
        key("mark_3").setDown(true);
        key("mark_3").setDown(false);
        // Two ticks pass before the mark output reads true, and one tick later it is false again,
        // so a mark lasts exactly one tick.
        WeaponsGame.tick(2);
        assertEquals(new SignalValue.Bool(true), WeaponsGame.plantPort(control).readOutput("mark_3"));
        WeaponsGame.tick(1);
        assertEquals(new SignalValue.Bool(false), WeaponsGame.plantPort(control).readOutput("mark_3"));
    }

    /** Seated in a control chair, a range key pressed once reaches the control as the chair's press and then its release: one tap step. */
    @Test
    void seatedPilotsRangeKeyStepsOncePerPress() {
        NavalFireControlBlockEntity control = linkedControl(new BlockPos(12, 80, 80));
        BlockPos chair = new BlockPos(12, 80, 84);
        WeaponsGame.PLAYER.placeBlock(SynaxisBlocks.CONTROL_CHAIR, chair, Direction.NORTH);
        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        WeaponsGame.use(chair);
        // A single press through the host; it reaches the control as the chair's press and then
        // its release.
        WeaponsGame.HOST.pressKey(RANGE_UP.getName());
        WeaponsGame.tick(3);
        // Three ticks later the range has moved by one tap step only, with no hold steps.
        assertEquals(525.0, range(control));
        // Sneaking for one tick takes the player out of the chair.
        WeaponsGame.HOST.sneak(true);
        WeaponsGame.tick(1);
        WeaponsGame.HOST.sneak(false);
    }

    @Test
    void breakingALinkedControlReleasesItsPlayer() {
        BlockPos pos = new BlockPos(8, 80, 80);
        linkedControl(pos);
        // HostTesting.printed returns what was printed to the player while the block was replaced
        // with air, which includes the unlink message.
        String reply = HostTesting.printed(() -> WeaponsGame.LEVEL.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        assertTrue(reply.contains("naval_fire_control.link.unlinked"), reply);
        assertTrue(NavalFireControlLinks.active(WeaponsGame.PLAYER).isEmpty());
    }
}
