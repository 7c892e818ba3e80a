/*
 * Checks the target spotter against a deployed tank in a TDM match. The player is enlisted and
 * deployed as a red tank, the host is ticked, and the tank's sublevel is found through the first
 * actor's anchor body. The player then stands 12 blocks along z from the tank and uses the spotter
 * on it, then on empty sky; each use is followed by an immediate second use to show the cooldown,
 * with 10 ticks in between.
 */
package com.brabefen.taov.arcade.content.spotter;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeItems;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.core.HostTesting;
import com.brabefen.taov.core.foundation.runtime.sable.TaovCoreSableForceLoadTickets;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArcadeTargetSpotterItemTest {
    @AfterEach
    void closeMatch() {
        // Closing the match after each test removes the match and its deployed tank, so they do
        // not reach later tests.
        ArcadeGame.closeMatch();
    }

    @Test
    void spottingADeployedTankRevealsItsOutlineAndEveryUseCostsTheCooldown() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
        ArcadeGame.tick(21);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(PLAYER.serverLevel());
        // Only one actor has been deployed, so the first actor's anchor body is the tank.
        ServerSubLevel tank = (ServerSubLevel) container.getSubLevel(match.state().actors().actors().iterator().next().anchorBodyId());
        // The tank's logical pose position is the base for every offset below; +0.5 aims half a
        // block in from it.
        Vector3dc corner = tank.logicalPose().position();
        // 12 blocks along +z from the aim point, level with it.
        PLAYER.teleportTo(corner.x() + 0.5, corner.y(), corner.z() + 12.5);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArcadeItems.TARGET_SPOTTER.get()));

        assertTrue(use(new Vec3(corner.x() + 0.5, corner.y() + 0.5, corner.z() + 0.5)).contains("target_spotter.message.spotted"));
        // The match showed the spotter the tank's outline, which keeps the tank loaded meanwhile.
        assertTrue(TaovCoreSableForceLoadTickets.releaseOutlineReveal(container, tank));
        // A second use on the same tick passes: the successful spot started the cooldown.
        assertEquals(InteractionResult.PASS, PLAYER.useItem());
        // After 10 ticks the cooldown has run out; the next use looks 10 blocks straight up, hits
        // nothing, answers no_target, and still starts the cooldown, as the final PASS shows.
        ArcadeGame.tick(10);
        assertTrue(use(PLAYER.getEyePosition().add(0, 10, 0)).contains("target_spotter.message.no_target"));
        assertEquals(InteractionResult.PASS, PLAYER.useItem());
    }

    /**
     * Aims at the given point and returns the chat printed during the use.
     */
    private static String use(Vec3 target) {
        PLAYER.lookAt(target);
        return HostTesting.printed(PLAYER::useItem);
    }
}
