/*
 * Drives a machine gun block in the world. One test powers it from a redstone signal beside it,
 * expects a single shot that is live in ShaolibProjectiles, leaves northwards and adds
 * HEAT_PER_SHOT of heat, and then expects no more shots once the signal is cut. The other checks
 * that the gun refuses a rocket munition, accepts the default one, and drops its rounds as one
 * item when the block is removed.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionCategory;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.machinegun.MachineGunBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class MachineGunFireTest {
    @Test
    void poweredMachineGunFiresItsRoundsIntoTheWorldUntilUnpowered() {
        BlockPos pos = new BlockPos(0, 80, 0);
        MachineGunBlockEntity gun = WeaponsGame.place("machine_gun", pos, Direction.NORTH);
        // The default creative spec is a round the gun accepts; an empty return means nothing was
        // left over.
        assertTrue(WeaponsGame.load(gun, WeaponsGame.creativeMunition(CreativeMunitionSpec.DEFAULT)).isEmpty());
        int before = WeaponsGame.FIRED.size();

        // The signal is set on the east neighbour, and the gun reads it as power.
        WeaponsGame.LEVEL.setSignal(pos.east(), 15);
        WeaponsGame.tick(1);

        assertEquals(before + 1, WeaponsGame.FIRED.size());
        MunitionFireFact fact = WeaponsGame.FIRED.get(before);
        assertTrue(ShaolibProjectiles.live().contains(fact.projectile()));
        // North is negative z, so a muzzle position with a smaller z than the block shows the
        // round left through the front.
        assertTrue(fact.position().z < pos.getZ(), "the round leaves the muzzle to the north: " + fact.position());
        // Heat equal to one HEAT_PER_SHOT proves that exactly one shot was taken in the tick.
        assertEquals(MachineGunBlockEntity.HEAT_PER_SHOT, gun.heat());

        WeaponsGame.LEVEL.setSignal(pos.east(), 0);
        // Taken after the signal is cut, so any shot during the next ten ticks would show up as a
        // larger count.
        int stopped = WeaponsGame.FIRED.size();
        WeaponsGame.tick(10);
        assertEquals(stopped, WeaponsGame.FIRED.size());
    }

    @Test
    void gunTakesOnlyMachineGunRoundsAndDropsThemWhenBroken() {
        BlockPos pos = new BlockPos(4, 80, 0);
        MachineGunBlockEntity gun = WeaponsGame.place("machine_gun", pos, Direction.NORTH);
        ItemStack rocket = WeaponsGame.creativeMunition(new CreativeMunitionSpec(CreativeMunitionCategory.ROCKET, null, null, false));
        // A non-empty leftover means the gun refused the rocket and handed it back.
        assertFalse(WeaponsGame.load(gun, rocket).isEmpty());
        assertTrue(WeaponsGame.load(gun, WeaponsGame.creativeMunition(CreativeMunitionSpec.DEFAULT)).isEmpty());

        // Flag 3 replaces the block with updates, so the gun is removed as it would be when broken
        // and spills its inventory.
        WeaponsGame.LEVEL.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        List<ItemEntity> drops = WeaponsGame.LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        // Exactly one drop: the rejected rocket never entered the gun, so only the accepted rounds
        // come out.
        assertEquals(1, drops.size());
        assertTrue(CreativeMunitionItem.is(drops.get(0).getItem()));
    }
}
