/*
 * Wraps element and text providers so that a null value, or a null result from the wrapped
 * provider, gives a placeholder element or an empty component instead of null.
 */
package com.brabefen.taov.weapons.content.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public final class LdLibSelectorUtil {
    private LdLibSelectorUtil() {
    }

    public static <T> @NotNull UIElementProvider<T> nullableCandidate(@NotNull UIElementProvider<T> provider) {
        // The wrapped provider is never called with null.
        return value -> {
            if (value == null)
                return emptyCandidate();
            UIElement element = provider.createUI(value);
            return element == null ? emptyCandidate() : element;
        };
    }

    public static <T> @NotNull Function<T, Component> nullableDisplay(@NotNull Function<T, Component> provider) {
        return value -> {
            if (value == null)
                return Component.empty();
            Component text = provider.apply(value);
            return text == null ? Component.empty() : text;
        };
    }

    /**
     * Returns a new 1x1 element that does not shrink, so each use gets its own placeholder that
     * takes almost no room.
     */
    public static @NotNull UIElement emptyCandidate() {
        return new UIElement().layout(layout -> {
            layout.width(1);
            layout.height(1);
            layout.flexShrink(0);
        });
    }
}
