/*
 * Draws a team scoreboard on the HUD as a LowDragLib ModularUI tree: one column per team, each
 * with a score panel above a sorted player list. render fetches the scoreboard from the view store
 * each frame and keeps the built UI until the scoreboard's content signature or the scaled screen
 * size changes, then tears it down with reset and builds a new one. Between rebuilds the cached UI
 * is only ticked and drawn. buildSummary reuses the same builder with a title line added, for
 * callers that want a standalone result panel.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.screen;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudRenderContext;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class TdmLikeScoreboardOverlay {
    private static final float BASE_WIDTH = 188f;
    /**
     * Final panel width is 376 scaled pixels.
     */
    private static final float WIDTH = BASE_WIDTH * 2f;
    private static final float TEAM_PANEL_HEIGHT = 24f;
    private static final float ROW_HEIGHT = 16f;
    private static final int TEXT_COLOR = 0x000000;
    private static final int MUTED_COLOR = 0x202020;
    private static final int PLAYER_PANEL_TEXT_COLOR = 0xFFFFFF;
    private static final int PLAYER_PANEL_MUTED_COLOR = 0xE0E0E0;
    private static final int WINNER_COLOR = 0x00000;

    /**
     * The cached UI plus the signature and screen size it was built for. reset puts the sizes back
     * to -1 and the signature to empty, so the next render always rebuilds.
     */
    private ModularUI ui;
    private String signature = "";
    private int screenWidth = -1;
    private int screenHeight = -1;

    TdmLikeScoreboardOverlay() {
    }

    public void render(HudRenderContext context) {
        var graphics = context.graphics();
        var minecraft = context.minecraft();
        var player = minecraft.player;
        var scoreboard = context.store().value(CommonViewSlots.SCOREBOARD).orElse(null);
        // With no local player or no scoreboard in the store, the cached UI is torn down instead
        // of left stale.
        if (player == null || scoreboard == null) {
            reset();
            return;
        }

        var width = minecraft.getWindow().getGuiScaledWidth();
        var height = minecraft.getWindow().getGuiScaledHeight();
        // A string key describing everything shown; comparing it against the stored one is how
        // content changes are detected without diffing the tree.
        var nextSignature = signature(scoreboard);
        if (ui == null
            || width != screenWidth
            || height != screenHeight
            || !signature.equals(nextSignature)) {
            // Calls onRemoved on the old UI before the replacement is built and initialized.
            reset();
            ui = build(player, scoreboard);
            ui.setDrawTooltips(false);
            ui.setDrawDrag(false);
            ui.init(width, height);
            signature = nextSignature;
            screenWidth = width;
            screenHeight = height;
        }

        ui.tick();
        // The mouse coordinates passed are far outside any element, so the real cursor position is
        // not fed to this HUD tree.
        ui.getWidget().render(graphics, Integer.MAX_VALUE, Integer.MAX_VALUE, 0);
    }

    public void reset() {
        if (ui != null) {
            ui.onRemoved();
        }
        ui = null;
        signature = "";
        screenWidth = -1;
        screenHeight = -1;
    }

    private static ModularUI build(Player player, ScoreboardView scoreboard) {
        return build(player, scoreboard, null);
    }

    /**
     * Same tree as the HUD overlay with a centered title row above the columns.
     */
    public static ModularUI buildSummary(Player player, ScoreboardView scoreboard, net.minecraft.network.chat.Component title) {
        return build(player, scoreboard, title);
    }

    private static ModularUI build(Player player, ScoreboardView scoreboard, net.minecraft.network.chat.Component title) {
        // Content height plus 26 for a title, capped at screen height minus 24, then raised to at
        // least 160, or 186 with a title. Because the floor is applied after the cap, the floor
        // wins on very short screens. Example with 8 players in the largest team and a title:
        // overlayHeight 208, plus 26 gives 234; on a 240-high screen the cap is 216, so the height
        // is 216.
        var calculatedHeight = Math.min(
            Minecraft.getInstance().getWindow().getGuiScaledHeight() - 24f,
            overlayHeight(scoreboard) + (title == null ? 0f : 26f)
        );
        var height = Math.max(title == null ? 160f : 186f, calculatedHeight);
        var root = new UIElement()
            .setId("tdm_scoreboard_overlay")
            .addClass("panel_bg")
            .layout(layout -> {
                layout.width(WIDTH);
                layout.height(height);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(6);
                layout.paddingAll(6);
            });
        if (title != null) {
            root.addChild(label(title, 0x000000, Horizontal.CENTER, 20f));
        }
        var board = new UIElement()
            .setId("tdm_scoreboard_columns")
            .layout(layout -> {
                layout.widthPercent(100f);
                layout.flex(1f);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(6);
            });
        root.addChild(board);

        var playersByTeam = playersByTeam(scoreboard);
        // With no teams, a single muted message replaces the columns and players are not shown at
        // all.
        if (scoreboard.teams().isEmpty()) {
            board.addChild(label(text("scoreboard.no_teams"), MUTED_COLOR, Horizontal.CENTER, ROW_HEIGHT));
            return ModularUI.of(
                UI.of(
                    root,
                    List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
                ),
                player
            );
        }
        // Columns follow the order of teams(). Players whose team is missing or not listed there
        // get no row.
        for (var team : scoreboard.teams()) {
            board.addChild(teamColumn(scoreboard, team, playersByTeam.getOrDefault(team.teamId(), List.of())));
        }
        return ModularUI.of(
            UI.of(
                root,
                List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))
            ),
            player
        );
    }

    /**
     * flex 1 on every column makes all teams share the board width equally.
     */
    private static UIElement teamColumn(
        ScoreboardView scoreboard,
        ScoreboardView.TeamScoreView team,
        List<ScoreboardView.PlayerScoreView> players
    ) {
        var column = new UIElement()
            .setId("tdm_scoreboard_team_column_" + clean(team.teamId()))
            .layout(layout -> {
                layout.flex(1f);
                layout.heightPercent(100f);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4);
            });
        column.addChild(teamScorePanel(scoreboard, team));
        column.addChild(playerContainer(team.teamId(), players));
        return column;
    }

    private static UIElement teamScorePanel(ScoreboardView scoreboard, ScoreboardView.TeamScoreView team) {
        var panel = new UIElement()
            .setId("tdm_scoreboard_team_" + clean(team.teamId()))
            .addClass("preview_bg")
            .layout(layout -> {
                layout.widthPercent(100f);
                layout.height(TEAM_PANEL_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
                layout.paddingHorizontal(6);
            });

        // The name flexes while the score keeps a fixed 74 width with flexShrink 0, so a long team
        // name is the part that gets squeezed.
        var name = label(Component.literal(team.displayName()), PLAYER_PANEL_TEXT_COLOR, Horizontal.LEFT, TEAM_PANEL_HEIGHT);
        name.layout(layout -> {
            layout.flex(1f);
            layout.height(TEAM_PANEL_HEIGHT);
        });
        var score = label(
            text("scoreboard.score_against_target", formatScore(team.score()), formatScore(scoreboard.targetScore())),
            PLAYER_PANEL_TEXT_COLOR,
            Horizontal.RIGHT,
            TEAM_PANEL_HEIGHT
        );
        score.layout(layout -> {
            layout.width(74f);
            layout.height(TEAM_PANEL_HEIGHT);
            layout.flexShrink(0f);
        });
        panel.addChildren(name, score);
        return panel;
    }

    private static UIElement playerContainer(
        TeamId teamId,
        List<ScoreboardView.PlayerScoreView> players
    ) {
        var container = new UIElement()
            .setId("tdm_scoreboard_players_" + clean(teamId))
            .addClass("preview_bg")
            .layout(layout -> {
                layout.widthPercent(100f);
                layout.flex(1f);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(2);
                layout.paddingAll(4);
            });

        container.addChild(playerHeader());
        // An empty team still shows the header row, followed by a placeholder instead of rows.
        if (players.isEmpty()) {
            container.addChild(label(
                text("scoreboard.no_players"),
                PLAYER_PANEL_MUTED_COLOR,
                Horizontal.CENTER,
                ROW_HEIGHT
            ));
            return container;
        }
        for (var player : players) {
            container.addChild(playerRow(player));
        }
        return container;
    }

    private static UIElement playerHeader() {
        var row = new UIElement()
            .setId("tdm_scoreboard_player_header")
            .layout(layout -> {
                layout.widthPercent(100f);
                layout.height(ROW_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
                layout.paddingHorizontal(4);
            });
        var name = label(text("scoreboard.column.player"), PLAYER_PANEL_MUTED_COLOR, Horizontal.LEFT, ROW_HEIGHT);
        name.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        var score = label(text("scoreboard.column.stats"), PLAYER_PANEL_MUTED_COLOR, Horizontal.RIGHT, ROW_HEIGHT);
        score.layout(layout -> {
            layout.width(84f);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0f);
        });
        row.addChildren(name, score);
        return row;
    }

    private static UIElement playerRow(ScoreboardView.PlayerScoreView player) {
        var row = new UIElement()
            .setId("tdm_scoreboard_player_" + player.playerId())
            .layout(layout -> {
                layout.widthPercent(100f);
                layout.height(ROW_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(4);
                layout.paddingHorizontal(4);
            });
        // Names come from the client connection, falling back to a short UUID prefix while the
        // profile is unknown.
        var name = label(Component.literal(playerDisplayName(player.playerId())), PLAYER_PANEL_TEXT_COLOR, Horizontal.LEFT, ROW_HEIGHT);
        name.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        // Score is formatted by formatScore, while kills, deaths and destroys are passed through
        // raw to the translation.
        var stats = label(
            text(
                "scoreboard.player_stats",
                formatScore(player.score()),
                player.kills(),
                player.deaths(),
                player.destroys()
            ),
            PLAYER_PANEL_TEXT_COLOR,
            Horizontal.RIGHT,
            ROW_HEIGHT
        );
        stats.layout(layout -> {
            layout.width(84f);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0f);
        });
        row.addChildren(name, stats);
        return row;
    }

    /**
     * Shared label setup with an 8-size font, no shadow, HOVER_ROLL wrapping and fixed size
     * instead of adaptive. It defaults to full width, and callers that need a flexing or
     * fixed-width cell override the layout afterwards.
     */
    private static Label label(net.minecraft.network.chat.Component text, int color, Horizontal horizontalAlign, float height) {
        var label = new Label();
        label.setText(text);
        label.textStyle(style -> style
            .adaptiveWidth(false)
            .adaptiveHeight(false)
            .textWrap(TextWrap.HOVER_ROLL)
            .rollSpeed(1.0f)
            .textColor(color)
            .textShadow(false)
            .fontSize(8f)
            .textAlignHorizontal(horizontalAlign)
            .textAlignVertical(Vertical.CENTER)
        );
        label.style(style -> style.overflowVisible(false));
        label.layout(layout -> {
            layout.widthPercent(100f);
            layout.height(height);
        });
        return label;
    }

    private static net.minecraft.network.chat.Component text(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }

    /**
     * Sizes the board for at least 5 rows of 18 (row plus gap) on top of the team panel and fixed
     * padding, with 180 as the floor. Example with 8 rows: 24 + 20 + 144 + 8 = 196, plus 12 gives
     * 208. With 5 rows the total is 154, so 180 is used.
     */
    private static float overlayHeight(ScoreboardView scoreboard) {
        var rows = Math.max(5, maxTeamRows(scoreboard));
        var columnHeight = TEAM_PANEL_HEIGHT + 20f + rows * (ROW_HEIGHT + 2f) + 8f;
        return Math.max(180f, columnHeight + 12f);
    }

    /**
     * Covers the target score, winner, every team and every player stat. The resolved display name
     * is included, so a name that becomes known from the connection later also triggers a rebuild.
     */
    private static String signature(ScoreboardView scoreboard) {
        var builder = new StringBuilder();
        builder.append("target=").append(scoreboard.targetScore()).append(';');
        scoreboard.winnerTeamId().ifPresent(winner -> builder.append("winner=").append(winner.value()).append(';'));
        for (var team : scoreboard.teams()) {
            builder.append(team.teamId().value())
                .append('|')
                .append(team.displayName())
                .append('|')
                .append(team.score())
                .append(';');
        }
        for (var player : scoreboard.players()) {
            builder.append(player.playerId())
                .append('|')
                .append(playerDisplayName(player.playerId()))
                .append('|')
                .append(player.teamId().map(TeamId::value).orElse("-"))
                .append('|')
                .append(player.score())
                .append('|')
                .append(player.kills())
                .append('|')
                .append(player.deaths())
                .append('|')
                .append(player.destroys())
                .append(';');
        }
        return builder.toString();
    }

    /**
     * LinkedHashMap keeps teams in scoreboard order. Each team scans the full player list, and
     * each team's list comes out already sorted for display.
     */
    private static Map<TeamId, List<ScoreboardView.PlayerScoreView>> playersByTeam(ScoreboardView scoreboard) {
        var grouped = new LinkedHashMap<TeamId, List<ScoreboardView.PlayerScoreView>>();
        for (var team : scoreboard.teams()) {
            grouped.put(team.teamId(), scoreboard.players().stream()
                .filter(player -> player.teamId().filter(team.teamId()::equals).isPresent())
                .sorted(playerScoreComparator())
                .toList());
        }
        return grouped;
    }

    /**
     * Uses the same team-matching filter as playersByTeam, so the height estimate matches the rows
     * actually built.
     */
    private static int maxTeamRows(ScoreboardView scoreboard) {
        return scoreboard.teams().stream()
            .mapToInt(team -> (int) scoreboard.players().stream()
                .filter(player -> player.teamId().filter(team.teamId()::equals).isPresent())
                .count())
            .max()
            .orElse(0);
    }

    /**
     * Highest score first, then name case-insensitively, then the UUID string, so players with
     * equal scores and names still get a stable order across rebuilds.
     */
    private static Comparator<ScoreboardView.PlayerScoreView> playerScoreComparator() {
        return Comparator.comparingDouble(ScoreboardView.PlayerScoreView::score).reversed()
            .thenComparing(player -> playerDisplayName(player.playerId()), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(player -> player.playerId().toString());
    }

    /**
     * Values within 0.0001 of a whole number print without decimals, others with one: 3.00001
     * gives "3" and 2.46 gives "2.5". Locale.ROOT keeps the dot as the decimal separator.
     */
    private static String formatScore(double score) {
        if (Math.abs(score - Math.rint(score)) < 0.0001D) {
            return String.format(Locale.ROOT, "%.0f", score);
        }
        return String.format(Locale.ROOT, "%.1f", score);
    }

    /**
     * When there is no connection, no player info, or a blank profile name, the first 8 characters
     * of the UUID string are used instead.
     */
    static String playerDisplayName(UUID uuid) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            var info = minecraft.getConnection().getPlayerInfo(uuid);
            if (info != null && info.getProfile() != null && info.getProfile().getName() != null && !info.getProfile().getName().isBlank()) {
                return info.getProfile().getName();
            }
        }
        return uuid.toString().substring(0, 8);
    }

    /**
     * Makes a team id usable inside element ids by turning ':', '/', '.' and spaces into '_', for
     * example "arcade:red team" becomes "arcade_red_team".
     */
    private static String clean(TeamId teamId) {
        return teamId.value()
            .replace(':', '_')
            .replace('/', '_')
            .replace('.', '_')
            .replace(' ', '_');
    }
}
