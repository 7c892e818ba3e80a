/*
 * Keeps the client-side selection state of the arcade main screen: the active tab, which overlay
 * is open and what it targets, the overlay position and the blueprint index. Each change that
 * affects the widget tree calls requestRebuild, which bumps a revision counter that callers can
 * compare to decide when to rebuild. Overlay moves and blueprint index normalization do not bump
 * it. syncProgress remembers the last seen team and role so it can switch tabs automatically on
 * the call where either one first appears or changes.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.screen;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.view.model.LocalPlayerView;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class ArcadeMainUiState {
    private ArcadeMainTab selectedTab = ArcadeMainTab.MATCH;
    private ArenaAreaId selectedDeployAreaId;
    private ActorId selectedActorId;
    private MountId selectedActorMountId;
    private int selectedBlueprintIndex;
    private OverlayKind overlayKind = OverlayKind.NONE;
    private float overlayX = 170;
    private float overlayY = 22;
    /**
     * Only increases, by one per requestRebuild; its absolute value has no meaning, only whether
     * it differs from a previously read value.
     */
    private long revision;
    /**
     * Team and role seen on the previous syncProgress call, null when absent; they let a tab
     * switch fire once per transition instead of on every sync.
     */
    private TeamId lastTeamId;
    private RoleId lastRoleId;

    @NotNull
    ArcadeMainTab selectedTab() {
        return selectedTab;
    }

    public void selectTab(@NotNull ArcadeMainTab tab) {
        // Reselecting the current tab leaves the revision alone, so repeated clicks cause no
        // rebuild.
        if (selectedTab != tab) {
            selectedTab = tab;
            requestRebuild();
        }
    }

    /**
     * An empty list leaves the selection untouched. A selected COMBAT tab that disappears falls
     * back to DEPLOY when DEPLOY is offered; any other missing tab falls back to the first entry
     * in the list.
     */
    public void ensureValidTab(@NotNull List<ArcadeMainTab> tabs) {
        if (tabs.isEmpty()) {
            return;
        }
        if (!tabs.contains(selectedTab)) {
            selectedTab = selectedTab == ArcadeMainTab.COMBAT && tabs.contains(ArcadeMainTab.DEPLOY)
                ? ArcadeMainTab.DEPLOY
                : tabs.get(0);
            requestRebuild();
        }
    }

    public void syncProgress(
        @NotNull Optional<LocalPlayerView> player,
        @NotNull List<ArcadeMainTab> tabs
    ) {
        Optional<TeamId> teamId = player.flatMap(LocalPlayerView::teamId);
        Optional<RoleId> roleId = player.flatMap(LocalPlayerView::roleId);
        // Previous values are captured before overwriting so the comparisons below see the old
        // state.
        TeamId previousTeamId = lastTeamId;
        RoleId previousRoleId = lastRoleId;
        lastTeamId = teamId.orElse(null);
        lastRoleId = roleId.orElse(null);

        // Gaining a team after having none counts as a change, as does moving to another team;
        // losing the team triggers nothing. Example: previous null, now red, no role yet and ROLE
        // offered selects ROLE.
        boolean teamChangedToPresent = teamId.isPresent() && !teamId.get().equals(previousTeamId);
        if (teamChangedToPresent && roleId.isEmpty() && tabs.contains(ArcadeMainTab.ROLE)) {
            selectedTab = ArcadeMainTab.ROLE;
            requestRebuild();
        }

        // This check runs after the team check, so if team and role both change in one call and
        // DEPLOY is offered, DEPLOY ends up selected.
        boolean roleChangedToPresent = roleId.isPresent() && !roleId.get().equals(previousRoleId);
        if (roleChangedToPresent && tabs.contains(ArcadeMainTab.DEPLOY)) {
            selectedTab = ArcadeMainTab.DEPLOY;
            requestRebuild();
        }
    }

    @NotNull
    public Optional<ArenaAreaId> selectedDeployAreaId() {
        return Optional.ofNullable(selectedDeployAreaId);
    }

    @NotNull
    public Optional<ActorId> selectedActorId() {
        return Optional.ofNullable(selectedActorId);
    }

    @NotNull
    public OverlayKind overlayKind() {
        return overlayKind;
    }

    /**
     * Clears the actor selection so a deploy-area overlay never carries a stale actor; the mount
     * selection is left as it was.
     */
    public void openDeployAreaOverlay(@NotNull ArenaAreaId areaId) {
        selectedDeployAreaId = areaId;
        selectedActorId = null;
        overlayKind = OverlayKind.DEPLOY_AREA;
        requestRebuild();
    }

    /**
     * Picking an actor resets its mount choice, since a mount id from another actor would not
     * apply.
     */
    public void openActorOverlay(@NotNull ActorId actorId) {
        selectedActorId = actorId;
        selectedActorMountId = null;
        overlayKind = OverlayKind.ACTOR_MOUNTS;
        requestRebuild();
    }

    @NotNull
    public Optional<MountId> selectedActorMountId() {
        return Optional.ofNullable(selectedActorMountId);
    }

    public void selectActorMount(@NotNull MountId mountId) {
        selectedActorMountId = mountId;
        requestRebuild();
    }

    /**
     * Only the overlay kind is cleared; the selected area, actor and mount ids survive for the
     * next open.
     */
    public void closeOverlay() {
        if (overlayKind != OverlayKind.NONE) {
            overlayKind = OverlayKind.NONE;
            requestRebuild();
        }
    }

    public float overlayX() {
        return overlayX;
    }

    public float overlayY() {
        return overlayY;
    }

    /**
     * Clamps x to 4..250 and y to 4..150, for example x 300 becomes 250. No revision bump, so
     * dragging does not force a rebuild.
     */
    public void moveOverlay(float x, float y) {
        overlayX = Math.max(4, Math.min(250, x));
        overlayY = Math.max(4, Math.min(150, y));
    }

    /**
     * Normalizes and stores the index against the current count using floorMod, for example stored
     * 5 with 3 blueprints becomes 2; a count of zero or less pins it to 0. Does not bump the
     * revision.
     */
    public int selectedBlueprintIndex(int blueprintCount) {
        if (blueprintCount <= 0) {
            selectedBlueprintIndex = 0;
            return 0;
        }
        selectedBlueprintIndex = Math.floorMod(selectedBlueprintIndex, blueprintCount);
        return selectedBlueprintIndex;
    }

    public void shiftBlueprint(int delta, int blueprintCount) {
        if (blueprintCount <= 0) {
            selectedBlueprintIndex = 0;
        } else {
            // floorMod wraps both ways: index 0, delta -1, count 4 gives 3.
            selectedBlueprintIndex = Math.floorMod(selectedBlueprintIndex + delta, blueprintCount);
        }
        // Bumps the revision even when the count is zero and the index did not move.
        requestRebuild();
    }

    public long revision() {
        return revision;
    }

    private void requestRebuild() {
        revision += 1;
    }

    /**
     * Each tab carries a fixed English label returned by label().
     */
    enum ArcadeMainTab {
        MATCH("Match"),
        TEAM("Team"),
        ROLE("Role"),
        DEPLOY("Deploy"),
        COMBAT("Combat"),
        RESPAWN("Respawn"),
        RESULTS("Results");

        private final String label;

        ArcadeMainTab(@NotNull String label) {
            this.label = label;
        }

        @NotNull
        String label() {
            return label;
        }
    }

    enum OverlayKind {
        NONE,
        DEPLOY_AREA,
        ACTOR_MOUNTS
    }
}
