// Stand-in for LowDragLib2's UI: a root element together with the stylesheets it uses.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import java.util.List;

public record UI(UIElement rootElement, List<Stylesheet> stylesheets) {
    public static UI of(UIElement root, List<Stylesheet> stylesheets) {
        return new UI(root, List.copyOf(stylesheets));
    }
}
