package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.weapons.content.infodisplayer.InfoDisplayerBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The displayer predicts ground impact on the client from its body's descent, against the time set on its screen. */
class InfoDisplayerTest {
    @Test
    void aDescentWithinThePredictionTimeWarnsOfPullUp() {
        BlockPos base = new BlockPos(40, 80, 120);
        WeaponsGame.LEVEL.setBlock(base.below(20), Blocks.STONE.defaultBlockState(), 3);
        WeaponsGame.LEVEL.setBlock(base, Blocks.STONE.defaultBlockState(), 3);
        WeaponsGame.place("info_displayer", base.above(), Direction.NORTH);
        ServerSubLevel body = WeaponsGame.HOST.assemble(base, base.above());
        InfoDisplayerBlockEntity displayer = (InfoDisplayerBlockEntity) WeaponsGame.LEVEL.getBlockEntity(body.getPlot().getCenterBlock().above());
        // About 20 m above the stone and falling at 10 m/s: impact in about 2 s, inside the default 3 s.
        body.linearVelocity().set(0.0, -10.0, 0.0);
        WeaponsGame.tick(6);
        assertTrue(displayer.clientPullUpDanger());

        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        WeaponsGame.use(body.getPlot().getCenterBlock().above());
        WeaponsGame.HOST.enter("gui.taov_weapons.info_displayer.field.pull_up_prediction", "1");
        WeaponsGame.tick(1);
        assertFalse(displayer.clientPullUpDanger(), "about 1.9 s to impact, over the 1 s now set");
    }
}
