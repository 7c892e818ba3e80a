package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionCategory;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** A rocket pod loaded with a creative rocket munition, which is never used up. */
class RocketPodTest {
    private static RocketPodBlockEntity loadedPod(BlockPos pos) {
        RocketPodBlockEntity pod = WeaponsGame.place("rocket_pod", pos, Direction.UP);
        CreativeMunitionSpec rocket = new CreativeMunitionSpec(CreativeMunitionCategory.ROCKET, null, null, false);
        assertTrue(WeaponsGame.load(pod, WeaponsGame.creativeMunition(rocket)).isEmpty());
        WeaponsGame.tick(1);
        return pod;
    }

    @Test
    void burstEdgesQueueUpToEightShots() {
        RocketPodBlockEntity pod = loadedPod(new BlockPos(20, 80, 0));
        GameThreadPlantPort port = WeaponsGame.plantPort(pod);
        int before = WeaponsGame.FIRED.size();

        port.applyInput("burst", new SignalValue.Bool(true));
        port.applyInput("burst", new SignalValue.Bool(true));
        WeaponsGame.tick(40);
        assertEquals(before + 1, WeaponsGame.FIRED.size(), "a held burst input is one edge");

        for (int edge = 0; edge < 10; edge++) {
            port.applyInput("burst", new SignalValue.Bool(false));
            port.applyInput("burst", new SignalValue.Bool(true));
        }
        WeaponsGame.tick(40);
        assertEquals(before + 9, WeaponsGame.FIRED.size(), "ten edges within a tick queue eight shots");
    }

    @Test
    void overheatLatchSilencesAPoweredPodUntilItHasCooled() {
        BlockPos pos = new BlockPos(24, 80, 0);
        RocketPodBlockEntity pod = loadedPod(pos);
        int before = WeaponsGame.FIRED.size();

        WeaponsGame.LEVEL.setSignal(pos.east(), 15);
        WeaponsGame.tick(40);
        assertEquals(before + 10, WeaponsGame.FIRED.size(), "the tenth rocket passes the heat limit");
        assertTrue(pod.heatLatched());

        WeaponsGame.tick(340);
        assertEquals(before + 10, WeaponsGame.FIRED.size());
        WeaponsGame.tick(20);
        assertFalse(pod.heatLatched());
        assertTrue(WeaponsGame.FIRED.size() > before + 10, "fire resumes once the latch clears");
        WeaponsGame.LEVEL.setSignal(pos.east(), 0);
    }
}
