// Stand-in for LowDragLib2's StylesheetManager: hands out the built-in stylesheets by name.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.util.HashMap;
import java.util.Map;

public final class StylesheetManager {
    public static final StylesheetManager INSTANCE = new StylesheetManager();
    public static final String MC = "ldlib2:mc";
    public static final String ORE_MERGED = "ldlib2:ore_merged";
    private final Map<String, Stylesheet> sheets = new HashMap<>();

    public Stylesheet getStylesheetSafe(String id) {
        return sheets.computeIfAbsent(id, Stylesheet::new);
    }
}
