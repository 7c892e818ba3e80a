/*
 * Tests deployed-tank damage through the shared ArcadeGame harness. Each test installs the
 * test_tdm match, enlists and deploys players, ticks the server, and then reads the TDM mode
 * state. The body and blocks helpers find an actor's physical body in the level's sub-level
 * container and list its non-air positions, which the tests break or aim at. The player and level
 * are static, so every test shares the one game ArcadeGame starts. The AfterEach hook closes the
 * match so the next test starts without one.
 */
package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.projectile.autocannon.MachineGunBulletProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.MachineGunBulletState;
import com.brabefen.taov.arcade.runtime.command.ChooseRoleCommand;
import com.brabefen.taov.arcade.runtime.command.ChooseTeamCommand;
import com.brabefen.taov.arcade.runtime.command.DeployAndMountCommand;
import com.brabefen.taov.arcade.runtime.command.JoinMatchCommand;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmModeState;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A deployed tank's damage: blocks it loses, and rounds that break them. */
class ActorDamageTest {
    /**
     * A second server player, added once for the class, who fights for blue in the scoring test.
     */
    private static final ServerPlayer ENEMY = ArcadeGame.HOST.server().addPlayer("Enemy");
    private static final ServerLevel LEVEL = PLAYER.serverLevel();
    /** A machine-gun bullet (no penetrations), as a weapon mod registers one. */
    private static final ProjectileType<MachineGunBulletState> BULLET = MachineGunBulletProjectile.createType(
            MachineGunBulletProjectile.builder(ResourceLocation.fromNamespaceAndPath("test", "bullet"),
                    AutocannonProjectileProperties.createType(ResourceLocation.fromNamespaceAndPath("test", "bullet"),
                            AutocannonProjectileProperties::machineGunFallback)).buildSettings());

    /**
     * Without this, the next test's install would meet the match this one left running.
     */
    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
    }

    /**
     * Looks up the sub-level by the actor's anchor body id. The cast relies on the server level's
     * container handing back a ServerSubLevel.
     */
    private static ServerSubLevel body(ActorState actor) {
        return (ServerSubLevel) SubLevelContainer.getContainer(LEVEL).getSubLevel(actor.anchorBodyId());
    }

    /**
     * Walks every position in the body plot's bounding box, with both corners included, and keeps
     * the non-air ones in iteration order.
     */
    private static List<BlockPos> blocks(ServerSubLevel body) {
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        List<BlockPos> blocks = new ArrayList<>();
        BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())
                .forEach(pos -> {
                    if (!LEVEL.getBlockState(pos).isAir()) {
                        // immutable() is needed because betweenClosed hands out one reused mutable
                        // position; without the copy, the list would hold the same object many
                        // times.
                        blocks.add(pos.immutable());
                    }
                });
        return blocks;
    }

    /**
     * Returns the first actor deployed for the given team and throws if there is none, as when it
     * is called before the deployment has produced its actor.
     */
    private static ActorState actorOf(MatchRuntime<?> match, String team) {
        return match.state().actors().actors().stream()
                .filter(actor -> actor.deploymentTeamId().equals(Optional.of(TeamId.of(team)))).findFirst().orElseThrow();
    }

    /** The test tank weighs 3; losing two blocks is past the 0.35 share of its mass that destroys it. */
    @Test
    void aTankThatLosesMostOfItsMassIsDestroyed() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
        ArcadeGame.tick(21);
        ActorState tank = actorOf(match, "red");
        // Breaks the first two non-air blocks in box order, with no drops, straight through the
        // level.
        blocks(body(tank)).subList(0, 2).forEach(pos -> LEVEL.destroyBlock(pos, false));
        // The destroyed flag is read only after two ticks, so the server has processed the broken
        // blocks first.
        ArcadeGame.tick(2);
        assertTrue(((TdmModeState) match.state().mode()).actorDamage(tank.actorId()).orElseThrow().destroyed());
    }

    @Test
    void aBulletFromRedsTankBreakingBluesTankScoresForRedsCrew() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        MatchId matchId = match.state().core().matchId();
        // Routed straight to the runtime: a client command would open a view session for a player with no client.
        ArcadeGame.host().runtime().routeCommand(null, matchId, new JoinMatchCommand(ENEMY.getUUID()));
        ArcadeGame.host().runtime().routeCommand(null, matchId, new ChooseTeamCommand(ENEMY.getUUID(), TeamId.of("blue")));
        ArcadeGame.host().runtime().routeCommand(null, matchId, new ChooseRoleCommand(ENEMY.getUUID(), RoleId.of("crew")));
        ArcadeGame.host().runtime().routeCommand(null, matchId,
                new DeployAndMountCommand(ENEMY.getUUID(), BlueprintEntryId.of("tank"), ArenaAreaId.of("blue_deploy")));
        // Red joins through client commands as usual; both tanks are looked up only after the
        // following 21 ticks.
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
        ArcadeGame.tick(21);
        ServerSubLevel red = body(actorOf(match, "red"));
        ServerSubLevel blue = body(actorOf(match, "blue"));
        // Targets blue's first block. Its centre is given in plot coordinates, so the body's
        // logical pose is needed to turn it into the world point the bullet must reach.
        BlockPos target = blocks(blue).get(0);
        Vector3d aim = blue.logicalPose().transformPosition(new Vector3d(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5));

        // The bullet starts 3 above the aimed point with a velocity of 2 straight down. The
        // TaovAirWeaponSourceBody entry in its transient tag holds red's body UUID, and this test
        // relies on it to credit the hit to red.
        ShaolibProjectiles.spawn(LEVEL, BULLET, new Vec3(aim.x, aim.y + 3.0, aim.z), new Vec3(0.0, -2.0, 0.0),
                ProjectileSpawnInitializer.instance(round -> ProjectileTransients.store(round.id()).tag()
                        .putString("TaovAirWeaponSourceBody", red.getUniqueId().toString())));
        ArcadeGame.tick(3);
        // PLAYER crews red's tank, so a positive score shows the hit was credited through the
        // source body to that crew.
        assertTrue(((TdmModeState) match.state().mode()).playerStatsById().get(PLAYER.getUUID()).score() > 0.0);
    }
}
