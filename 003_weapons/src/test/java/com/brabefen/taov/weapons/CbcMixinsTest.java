package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.core.cannon.mount.CannonCycleKind;
import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.weapons.content.dynamicmunition.entity.DynamicCbcApheProjectile;
import com.brabefen.taov.weapons.weaponhud.client.CannonMountHudClientCache;
import com.cainiao1053.cbcmoreshells.index.CBCMSSoundEvents;
import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.index.CBCBlocks;
import rbasamoyai.createbigcannons.index.CBCItems;

/** Weapons' mixins on CBC and CBC More Shells, as the host weaves them. */
class CbcMixinsTest {
    /** The weapon HUD linker binds the seat to the mount, as a player does; returns what the seat's client last received for the mount. */
    private static Optional<CannonMountOrdnanceView> bindSeatTo(BlockPos mount) {
        BlockPos seat = mount.offset(-2, 0, 0);
        WeaponsGame.PLAYER.placeBlock(AllBlocks.SEATS.get(0), seat, null);
        WeaponsGame.give("weapon_hud_linker");
        WeaponsGame.use(seat);
        assertTrue(WeaponsGame.use(mount).contains("weapon_hud.linker.bound"));
        return hudView(mount);
    }

    private static Optional<CannonMountOrdnanceView> hudView(BlockPos mount) {
        return CannonMountHudClientCache.find(WeaponsGame.LEVEL.dimension().location(), mount, WeaponsGame.LEVEL.getGameTime());
    }

    /** A two-barrel cannon with a quickfiring breech behind it, on a mount facing south. */
    @Test
    void boundCannonMountsHudShowsTheLoadedShellThenTheBreechsReload() {
        BlockPos pos = new BlockPos(140, 80, 260);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_MOUNT, pos, Direction.SOUTH);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.QUICKFIRING_BREECH, pos.above(2).north(), null);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, pos.above(2), null);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, pos.above(2).south(), null);
        CannonMountAccess mount = (CannonMountAccess) WeaponsGame.LEVEL.getBlockEntity(pos);
        bindSeatTo(pos);
        mount.taov$assemble();
        CannonControllersTest.load(mount);
        WeaponsGame.tick(1);

        CannonMountOrdnanceView loaded = hudView(pos).orElseThrow();
        assertEquals(TaovWeapons.id("nbt_cbc_aphe_shell"), BuiltInRegistries.ITEM.getKey(loaded.nextShot().orElseThrow().stack().getItem()));
        assertEquals(CannonCycleKind.READY, loaded.cycle().kind());
        assertTrue(mount.tryFire(15).fired());
        WeaponsGame.tick(1);
        CannonMountOrdnanceView fired = hudView(pos).orElseThrow();
        assertTrue(fired.nextShot().isEmpty());
        assertEquals(CannonCycleKind.RELOAD_COOLDOWN, fired.cycle().kind());
        assertTrue(fired.cycle().remainingTicks() > 0);
    }

    /** An autocannon breech on a mount facing south, loaded with two rounds by hand; held fire at full strength. */
    @Test
    void boundAutocannonMountsHudCountsItsRoundsAndShowsTheFiringCooldown() {
        BlockPos pos = new BlockPos(140, 80, 270);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_MOUNT, pos, Direction.SOUTH);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.AUTOCANNON_BREECH, pos.above(2), null);
        for (int i = 0; i < 2; i++) {
            WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CBCItems.AP_AUTOCANNON_ROUND));
            WeaponsGame.use(pos.above(2));
        }
        CannonMountAccess mount = (CannonMountAccess) WeaponsGame.LEVEL.getBlockEntity(pos);
        bindSeatTo(pos);
        mount.taov$assemble();
        WeaponsGame.tick(1);
        assertEquals("autocannon_loaded", mount.fireControlState().reason());
        assertEquals(2, hudView(pos).orElseThrow().nextShot().orElseThrow().displayCount());

        mount.setFireDemand(true, 15);
        // The cannon fires in its entity's tick, and the mount publishes its HUD on the shot.
        WeaponsGame.tick(1);
        CannonMountOrdnanceView firing = hudView(pos).orElseThrow();
        assertEquals(1, firing.nextShot().orElseThrow().displayCount());
        assertEquals(CannonCycleKind.FIRE_COOLDOWN, firing.cycle().kind());
        assertEquals(1, firing.cycle().remainingTicks());
        mount.setFireDemand(false, 0);
    }

    /** A two-barrel cannon loaded by hand, then assembled with its mount into a ship as Sable assembles blocks. */
    @Test
    void cannonLoadedBeforeAssemblyFiresFromTheShipsPlaceInTheWorld() {
        BlockPos pos = new BlockPos(140, 80, 290);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_MOUNT, pos, Direction.SOUTH);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, pos.above(2), null);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, pos.above(2).south(), null);
        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CBCBlocks.POWDER_CHARGE));
        WeaponsGame.use(pos.above(2));
        WeaponsGame.give("nbt_cbc_aphe_shell");
        WeaponsGame.use(pos.above(2).south());
        ServerSubLevel ship = WeaponsGame.HOST.assemble(pos, pos.above(2).south());
        CannonMountAccess mount = (CannonMountAccess) WeaponsGame.LEVEL.getBlockEntity(ship.getPlot().getCenterBlock());
        mount.taov$assemble();
        assertTrue(mount.fireControlState().ready(), "the load came along");

        mount.fire(15, true);
        DynamicCbcApheProjectile shell = WeaponsGame.LEVEL.getEntitiesOfClass(DynamicCbcApheProjectile.class, new AABB(pos).inflate(8.0)).getFirst();
        // Two blocks ahead of the first barrel's centre, along the cannon's aim (south).
        assertEquals(new Vec3(140.5, 82.5, 292.5), shell.position());
    }

    /** Binding publishes once; the mount's lazy tick keeps the seat's view fresh past the client's 60-tick expiry. */
    @Test
    void boundFixedCannonMountKeepsPublishingItsHud() {
        BlockPos pos = new BlockPos(140, 80, 280);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.FIXED_CANNON_MOUNT, pos, null);
        assertTrue(bindSeatTo(pos).isPresent());
        WeaponsGame.tick(100);
        assertTrue(hudView(pos).isPresent());
    }

    /** CBC More Shells hands its sounds to a registrar in its RegisterEvent; the mixin cancels that, so none of them is registered. */
    @Test
    void cbcMoreShellsSoundsAreNotRegisteredThroughItsOwnRegistrar() {
        // Starts the game, whose registry events CBC More Shells listens to.
        WeaponsGame.tick(0);
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(TaovWeapons.id("weapon.autocannon_fire")));
        assertFalse(BuiltInRegistries.SOUND_EVENT.containsKey(CBCMSSoundEvents.ROCKET_LAUNCH.getId()));
    }
}
