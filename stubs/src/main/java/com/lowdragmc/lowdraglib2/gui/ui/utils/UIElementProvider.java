// Stand-in for LowDragLib2's UIElementProvider: builds the element that shows a value.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

@FunctionalInterface
public interface UIElementProvider<T> {
    UIElement createUI(T value);
}
