package com.brabefen.taov.arcade;

import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHost;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeOutcome;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientCommands;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandReply;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandType;
import com.brabefen.taov.core.HostTesting;
import com.brabefen.taov.core.TaovCore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.HostLauncher;

/** One game per test run: TaovCore and TaovArcade loaded by the host stand-in, the bundled test configs installed. */
public final class ArcadeGame {
    public static final HostLauncher HOST = HostLauncher.start(HostTesting.newGameDirectory("taov-arcade-game"), TaovCore.class, TaovArcade.class);
    public static final ServerPlayer PLAYER = HOST.player();
    public static final String INSTALL_REPLY = chat("/taov_arcade config install_test") + chat("/taov_arcade config reload");

    private ArcadeGame() {
    }

    public static ArcadeServerHost host() {
        return ArcadeServerHosts.find(HOST.server()).orElseThrow();
    }

    /** Runs a chat command as the player and returns what was printed meanwhile (the replies). */
    public static String chat(String line) {
        return HostTesting.printed(() -> HOST.command(line));
    }

    public static void tick(int count) {
        HostTesting.printed(() -> HOST.tick(count));
    }

    /** Writes a config file into the save, as a server owner would, and reloads the configs. */
    public static String writeConfigs(String... pathsAndJson) {
        try {
            for (int i = 0; i < pathsAndJson.length; i += 2) {
                Path file = host().saveRoot().resolve("taov/arcade").resolve(pathsAndJson[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, pathsAndJson[i + 1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return chat("/taov_arcade config reload");
    }

    /** Deletes config files a test wrote and reloads. */
    public static void removeConfigs(String... paths) {
        try {
            for (String path : paths) {
                Files.delete(host().saveRoot().resolve("taov/arcade").resolve(path));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        chat("/taov_arcade config reload");
    }

    public static MatchRuntime<?> install(String matchConfig) {
        chat("/taov_arcade match install " + matchConfig);
        return host().runtime().activeMatch().orElseThrow();
    }

    /** A client command from that player, as its serverbound packet hands it to the host. */
    public static <T> ClientCommandReply send(ServerPlayer player, ClientCommandType<T> type, T payload) {
        return host().handleClientCommand(player.getUUID(), type.envelope(UUID.randomUUID(), payload));
    }

    /** Joins, picks the team and the role "crew". */
    public static void enlist(MatchRuntime<?> match, ServerPlayer player, String team) {
        send(player, ArcadeClientCommands.JOIN_MATCH, new ArcadeClientCommands.JoinMatchPayload(match.state().core().matchId()));
        send(player, TdmClientCommands.CHOOSE_TEAM, new TdmClientCommands.ChooseTeamPayload(TeamId.of(team)));
        send(player, TdmClientCommands.CHOOSE_ROLE, new TdmClientCommands.ChooseRolePayload(RoleId.of("crew")));
    }

    public static ArcadeOutcome deploy(ServerPlayer player, String entry, String area) {
        return send(player, TdmClientCommands.DEPLOY_AND_MOUNT,
                new TdmClientCommands.DeployAndMountPayload(BlueprintEntryId.of(entry), ArenaAreaId.of(area))).outcome();
    }

    public static PlayerState state(MatchRuntime<?> match, ServerPlayer player) {
        return match.state().players().player(player.getUUID()).orElseThrow();
    }

    public static boolean standsIn(MatchRuntime<?> match, ServerPlayer player, String area) {
        return match.state().arena().area(ArenaAreaId.of(area)).orElseThrow()
                .contains(host().services().playerPoses().pose(player.getUUID()).orElseThrow());
    }

    /** Closes what a test left running, so every test starts without a match. */
    public static void closeMatch() {
        chat("/taov_arcade match close");
    }
}
