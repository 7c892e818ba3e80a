/*
 * Drives block placement and the linker items through the shared WeaponsGame player. Each test
 * places blocks at its own x positions along z = 120, puts an item in the main hand, right-clicks
 * with WeaponsGame.use, and checks block state, bindings or the message keys in the printed text.
 * assertSettingsOpenOnUse compares the open screen before and after an empty-hand click, so it
 * works whether or not a screen was already open. The last test assembles a ship and drives client
 * input through HOST to check the seat-scope camera.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.SynaxisBlocks;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.gun.GunAmmoBlockEntity;
import com.brabefen.taov.weapons.content.gun.GunBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.MachineGunBlockEntity;
import com.brabefen.taov.weapons.content.scope.ScopeBlockEntity;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class PlacementAndLinkersTest {
    /** Right-clicks with an empty hand: a new settings screen must open. */
    private static void assertSettingsOpenOnUse(BlockPos pos) {
        // Captures any screen already open; orElse(null) keeps the comparison valid when none is
        // open.
        ModularUI before = OnPhysicsBodyBlockEntity.openScreen(WeaponsGame.PLAYER).orElse(null);
        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        WeaponsGame.use(pos);
        // orElseThrow fails when no screen is open, and assertNotSame fails when the click left
        // the earlier screen in place.
        assertNotSame(before, OnPhysicsBodyBlockEntity.openScreen(WeaponsGame.PLAYER).orElseThrow(), "no settings opened at " + pos);
    }

    @Test
    void scopeBoundToAProviderAndPlayerHelmArePlacedAndOpenTheirSettings() {
        BlockPos provider = new BlockPos(0, 80, 120);
        // Flag 3 both updates neighbours and sends the change to clients.
        WeaponsGame.LEVEL.setBlock(provider, Blocks.STONE.defaultBlockState(), 3);
        WeaponsGame.give("scope");
        // Used on plain stone, the scope is refused with the provider_required message and nothing
        // appears above the stone.
        assertTrue(WeaponsGame.use(provider).contains("scope.message.provider_required"));
        assertEquals(Blocks.AIR, WeaponsGame.LEVEL.getBlockState(provider.above()).getBlock());

        // A sneaking click on the stone, then a plain click: only after this pair does a
        // ScopeBlockEntity stand on the block above.
        WeaponsGame.PLAYER.setShiftKeyDown(true);
        WeaponsGame.use(provider);
        WeaponsGame.PLAYER.setShiftKeyDown(false);
        WeaponsGame.use(provider);
        assertInstanceOf(ScopeBlockEntity.class, WeaponsGame.LEVEL.getBlockEntity(provider.above()));
        assertSettingsOpenOnUse(provider.above());

        // The player helm needs no provider and is placed directly, facing north.
        WeaponsGame.place("player_helm", new BlockPos(4, 80, 120), Direction.NORTH);
        assertSettingsOpenOnUse(new BlockPos(4, 80, 120));
    }

    @Test
    void weaponHudLinkerBindsTheSeatItSelectedToAWeaponAndUnbindsItSneaking() {
        BlockPos seat = new BlockPos(8, 80, 120);
        // Passing null as the facing leaves the seat's orientation to the placement call.
        WeaponsGame.PLAYER.placeBlock(AllBlocks.SEATS.get(0), seat, null);
        MachineGunBlockEntity gun = WeaponsGame.place("machine_gun", new BlockPos(10, 80, 120), Direction.NORTH);
        WeaponsGame.give("weapon_hud_linker");

        // The first click, on the seat, selects it in the linker; the click on the gun then binds
        // it.
        WeaponsGame.use(seat);
        assertTrue(WeaponsGame.use(gun.getBlockPos()).contains("weapon_hud.linker.bound"));
        // The gun's binding then holds exactly that seat, referenced by level and position.
        assertEquals(List.of(WeaponHudSeatRef.of(WeaponsGame.LEVEL, seat)), gun.weaponHudBinding().seats());
        // Binding the same seat again only reports already_bound.
        assertTrue(WeaponsGame.use(gun.getBlockPos()).contains("weapon_hud.linker.already_bound"));

        // A sneaking click on the gun unbinds it. Shift is released before the check so that later
        // tests start with a standing player.
        WeaponsGame.PLAYER.setShiftKeyDown(true);
        assertTrue(WeaponsGame.use(gun.getBlockPos()).contains("weapon_hud.linker.unbound"));
        WeaponsGame.PLAYER.setShiftKeyDown(false);
        assertEquals(List.of(), gun.weaponHudBinding().seats());
    }

    @Test
    void gunAmmoPlacedFromAnItemBoundToAGunFeedsThatGun() {
        BlockPos gunPos = new BlockPos(16, 80, 120);
        GunBlockEntity gun = WeaponsGame.place("gun", gunPos, Direction.NORTH);
        WeaponsGame.give("gun_ammo");
        // A click on the gun with the gun_ammo item binds the item to that gun, and the next click
        // places the ammo block two blocks east, linked to it.
        WeaponsGame.use(gunPos);
        BlockPos ammoPos = new BlockPos(18, 80, 120);
        WeaponsGame.use(ammoPos);
        GunAmmoBlockEntity ammo = assertInstanceOf(GunAmmoBlockEntity.class, WeaponsGame.LEVEL.getBlockEntity(ammoPos));
        assertEquals(gunPos, ammo.linkedGun());
        // One tick lets the placed ammo block settle before anything is inserted.
        WeaponsGame.tick(1);
        // load returns the remainder, so an empty stack means the whole creative munition was
        // accepted.
        assertTrue(WeaponsGame.load(ammo, WeaponsGame.creativeMunition(CreativeMunitionSpec.DEFAULT)).isEmpty());
        int before = WeaponsGame.FIRED.size();

        // A one-tick redstone pulse on the gun's west side should produce exactly one fire fact,
        // drawn from the linked ammo block.
        WeaponsGame.LEVEL.setSignal(gunPos.relative(Direction.WEST), 15);
        WeaponsGame.tick(1);
        WeaponsGame.LEVEL.setSignal(gunPos.relative(Direction.WEST), 0);

        assertSame(ammo, gun.ammo());
        assertEquals(before + 1, WeaponsGame.FIRED.size());
    }

    @Test
    void cannonControllerLinkerSelectsTheControllerItIsUsedOn() {
        BlockPos controller = new BlockPos(12, 80, 120);
        WeaponsGame.place("player_cannon_controller", controller, Direction.NORTH);
        WeaponsGame.give("player_cannon_controller_linker");
        // Using the linker on the controller only selects it; the printed message key is what
        // shows that.
        assertTrue(WeaponsGame.use(controller).contains("player_cannon_controller.linker.selected"));
    }

    /** The wrench clicks the gun's top face, its front: each click flips it; sneaking takes the gun back into the inventory. */
    @Test
    void wrenchFlipsAGunOnItsFrontFaceAndSneakingPicksItUp() {
        BlockPos gunPos = new BlockPos(20, 80, 120);
        // Placed facing UP, so the wrench's click lands on the gun's front face.
        WeaponsGame.place("machine_gun", gunPos, Direction.UP);
        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH));
        WeaponsGame.use(gunPos);
        // After one click FLIPPED is true; after the second it is back to false, while FACING
        // stays UP and the axis property reads true.
        assertTrue(WeaponsGame.LEVEL.getBlockState(gunPos).getValue(FullRotationBlock.FLIPPED));
        WeaponsGame.use(gunPos);
        BlockState twice = WeaponsGame.LEVEL.getBlockState(gunPos);
        assertEquals(List.of(Direction.UP, true, false), List.of(twice.getValue(FullRotationBlock.FACING),
                twice.getValue(FullRotationBlock.AXIS_ALONG_FIRST_COORDINATE), twice.getValue(FullRotationBlock.FLIPPED)));

        // A sneaking wrench click removes the block. The check then looks for the block's own item
        // anywhere in the main inventory.
        WeaponsGame.PLAYER.setShiftKeyDown(true);
        WeaponsGame.use(gunPos);
        WeaponsGame.PLAYER.setShiftKeyDown(false);
        assertEquals(Blocks.AIR, WeaponsGame.LEVEL.getBlockState(gunPos).getBlock());
        assertTrue(WeaponsGame.PLAYER.getInventory().items.stream().anyMatch(stack -> stack.getItem() == twice.getBlock().asItem()));
    }

    /**
     * On a ship, a scope on a machine gun is bound by the HUD linker to a control chair: the seated
     * pilot's C toggles the scope view, which (woven) moves the camera off the pilot's eyes, and
     * whose scroll-in zoom narrows the FOV and slows the mouse.
     */
    @Test
    void seatedPilotsScopeKeyTogglesTheScopeBoundToTheChair() {
        // The control chair sits at base and the machine gun two blocks east, and one assemble
        // call covers both.
        BlockPos base = new BlockPos(24, 80, 120);
        WeaponsGame.PLAYER.placeBlock(SynaxisBlocks.CONTROL_CHAIR, base, Direction.NORTH);
        WeaponsGame.place("machine_gun", base.offset(2, 0, 0), Direction.NORTH);
        // Assembly moves the blocks into the ship's plot. The chair is taken to be at the plot's
        // center block, and the gun is found again two blocks east of it.
        BlockPos chair = WeaponsGame.HOST.assemble(base, base.offset(2, 0, 0)).getPlot().getCenterBlock();
        BlockPos gun = chair.offset(2, 0, 0);
        WeaponsGame.give("scope");
        // The same sneak-then-plain click pair used on the stone above puts the scope on top of
        // the gun.
        WeaponsGame.PLAYER.setShiftKeyDown(true);
        WeaponsGame.use(gun);
        WeaponsGame.PLAYER.setShiftKeyDown(false);
        WeaponsGame.use(gun);
        WeaponsGame.give("weapon_hud_linker");
        WeaponsGame.use(chair);
        // The linker selects the chair, then binds the scope on the block above the gun.
        assertTrue(WeaponsGame.use(gun.above()).contains("weapon_hud.linker.bound"));
        // An empty-hand click on the chair seats the player; two ticks let the seating take effect
        // before any key is pressed.
        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        WeaponsGame.use(chair);
        WeaponsGame.tick(2);

        WeaponsGame.HOST.pressKey("key.taov_core.seat_scope_toggle");
        WeaponsGame.tick(1);
        assertTrue(SeatOpticsCameraRuntime.scopeEnabled());
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // With the scope on, the camera no longer sits at the player's eye position.
        assertNotEquals(minecraft.player.getEyePosition(1.0F), camera.getPosition());
        WeaponsGame.HOST.scroll(1.0);
        // Scrolling in by 1.0 must bring the rendered FOV below the FOV set in the options.
        assertTrue(minecraft.gameRenderer.getFov(camera, 1.0F, true) < minecraft.options.fov().get());
        float yaw = WeaponsGame.PLAYER.getYRot();
        WeaponsGame.HOST.mouse(100.0, 0.0);
        // A 100-unit horizontal mouse move must turn the yaw by less than 100 times the
        // sensitivity setting, showing that zoom slows the mouse.
        assertTrue(WeaponsGame.PLAYER.getYRot() - yaw < 100.0 * minecraft.options.sensitivity().get());
        WeaponsGame.HOST.pressKey("key.taov_core.seat_scope_toggle");
        WeaponsGame.tick(1);
        assertFalse(SeatOpticsCameraRuntime.scopeEnabled());
        // A sneak press and release, the input a seated player uses to get up, ends the test.
        WeaponsGame.HOST.sneak(true);
        WeaponsGame.tick(1);
        WeaponsGame.HOST.sneak(false);
    }
}
