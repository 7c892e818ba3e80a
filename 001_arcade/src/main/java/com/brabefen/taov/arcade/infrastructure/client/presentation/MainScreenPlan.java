/*
 * Immutable snapshot of what the main screen shows: a title, tabs, the selected tab, header
 * actions and a signature string, plus the callback that receives tab selections. The compact
 * constructor turns null parts into defaults and copies the lists, so later changes to the
 * caller's lists do not reach the plan. empty() gives a plan with no tabs, no selection and a
 * selector that does nothing.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.TaovArcade;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public record MainScreenPlan(
        Component title,
        List<MainTabPlan> tabs,
        Optional<MainTabId> selectedTabId,
        Consumer<MainTabId> tabSelector,
        List<MainHeaderAction> headerActions,
        String signature
) {
    public MainScreenPlan {
        title = title == null ? TaovArcade.UI_TEXT.text("main.title") : title;
        // List.copyOf throws on null elements, so every tab entry must be non-null; the same holds
        // for header actions below.
        tabs = tabs == null ? List.of() : List.copyOf(tabs);
        selectedTabId = selectedTabId == null ? Optional.empty() : selectedTabId;
        // Only the selector is mandatory; every other null part has a default.
        Objects.requireNonNull(tabSelector, "tabSelector");
        headerActions = headerActions == null ? List.of() : List.copyOf(headerActions);
        signature = signature == null ? "" : signature;
    }

    public static MainScreenPlan empty() {
        return new MainScreenPlan(
                TaovArcade.UI_TEXT.text("main.title"),
                List.of(),
                Optional.empty(),
                ignored ->
                {
                },
                List.of(),
                "empty"
        );
    }
}
