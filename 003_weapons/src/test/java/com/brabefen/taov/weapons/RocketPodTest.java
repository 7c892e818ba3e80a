/*
 * Fires rocket pods through their burst plant input or through redstone, and counts shots from the
 * fire facts that WeaponsGame records. loadedPod places an upward-facing pod, inserts a creative
 * rocket munition through the item-handler capability, and ticks once so the pod takes it in. Each
 * test notes the FIRED size first and compares only the growth, because the list is shared by
 * every test in the run. Tests use separate positions along z = 0.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionCategory;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodBlockEntity;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodTubeInventory;
import com.cainiao1053.cbcmoreshells.CBCMSBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A rocket pod loaded with a tube of racked rockets, or with a creative rocket munition, which is never used up. */
class RocketPodTest {
    private static RocketPodBlockEntity loadedPod(BlockPos pos) {
        RocketPodBlockEntity pod = WeaponsGame.place("rocket_pod", pos, Direction.UP);
        // A rocket-category creative spec with both optional fields null and the flag false; the
        // test expects this munition never to run out.
        CreativeMunitionSpec rocket = new CreativeMunitionSpec(CreativeMunitionCategory.ROCKET, null, null, false);
        // An empty remainder means the pod accepted the whole stack.
        assertTrue(WeaponsGame.load(pod, WeaponsGame.creativeMunition(rocket)).isEmpty());
        WeaponsGame.tick(1);
        return pod;
    }

    @Test
    void burstEdgesQueueUpToEightShots() {
        RocketPodBlockEntity pod = loadedPod(new BlockPos(20, 80, 0));
        GameThreadPlantPort port = WeaponsGame.plantPort(pod);
        int before = WeaponsGame.FIRED.size();

        // Two true inputs in a row make a single rising edge, so 40 ticks fire only once.
        port.applyInput("burst", new SignalValue.Bool(true));
        port.applyInput("burst", new SignalValue.Bool(true));
        WeaponsGame.tick(40);
        assertEquals(before + 1, WeaponsGame.FIRED.size(), "a held burst input is one edge");

        // Ten false-to-true pairs within one tick are ten edges; the queue keeps eight, so the
        // count grows by 1 + 8 = 9.
        for (int edge = 0; edge < 10; edge++) {
            port.applyInput("burst", new SignalValue.Bool(false));
            port.applyInput("burst", new SignalValue.Bool(true));
        }
        WeaponsGame.tick(40);
        assertEquals(before + 9, WeaponsGame.FIRED.size(), "ten edges within a tick queue eight shots");
    }

    @Test
    void aTubeFilledFromAPlacedRackedRocketLoadsThePodWhichFiresIt() {
        BlockPos rocket = new BlockPos(28, 80, 0);
        WeaponsGame.PLAYER.placeBlock(CBCMSBlocks.HE_ROCKET, rocket, null);
        ItemStack tube = WeaponsGame.give("rocket_pod_tube");
        // A click with the empty tube on a placed HE rocket takes the rocket into the tube and
        // removes the block.
        WeaponsGame.use(rocket);
        assertEquals(1, RocketPodTubeInventory.count(tube));
        assertEquals(Blocks.AIR, WeaponsGame.LEVEL.getBlockState(rocket).getBlock());
        // A loaded tube is not set down as a block, which would lose its rocket.
        WeaponsGame.PLAYER.placeBlock(Blocks.STONE, rocket, null);
        WeaponsGame.use(rocket);
        // The loaded tube stays in the hand with its one rocket, rather than being placed.
        assertEquals(1, RocketPodTubeInventory.count(WeaponsGame.PLAYER.getMainHandItem()));

        BlockPos pos = new BlockPos(32, 80, 0);
        RocketPodBlockEntity pod = WeaponsGame.place("rocket_pod", pos, Direction.UP);
        // The tube holding one rocket goes into a fresh pod; after one redstone pulse of 5 ticks,
        // exactly one rocket is fired and no ammo remains.
        assertTrue(WeaponsGame.load(pod, tube).isEmpty());
        WeaponsGame.tick(1);
        int before = WeaponsGame.FIRED.size();
        WeaponsGame.LEVEL.setSignal(pos.east(), 15);
        WeaponsGame.tick(5);
        WeaponsGame.LEVEL.setSignal(pos.east(), 0);

        assertEquals(before + 1, WeaponsGame.FIRED.size());
        assertEquals(0, pod.remainingAmmo());
    }

    @Test
    void overheatLatchSilencesAPoweredPodUntilItHasCooled() {
        BlockPos pos = new BlockPos(24, 80, 0);
        RocketPodBlockEntity pod = loadedPod(pos);
        int before = WeaponsGame.FIRED.size();

        // Constant redstone for 40 ticks fires ten rockets, and the tenth passes the heat limit
        // and sets the latch.
        WeaponsGame.LEVEL.setSignal(pos.east(), 15);
        WeaponsGame.tick(40);
        assertEquals(before + 10, WeaponsGame.FIRED.size(), "the tenth rocket passes the heat limit");
        assertTrue(pod.heatLatched());

        // Over the next 340 ticks nothing fires, although the signal stays on.
        WeaponsGame.tick(340);
        assertEquals(before + 10, WeaponsGame.FIRED.size());
        // By 20 ticks later, 400 ticks after the power came on, the latch has cleared and firing
        // has resumed.
        WeaponsGame.tick(20);
        assertFalse(pod.heatLatched());
        assertTrue(WeaponsGame.FIRED.size() > before + 10, "fire resumes once the latch clears");
        WeaponsGame.LEVEL.setSignal(pos.east(), 0);
    }
}
