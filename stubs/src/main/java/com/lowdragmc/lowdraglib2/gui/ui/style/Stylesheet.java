// Stand-in for LowDragLib2's stylesheet: a named sheet; its rules are not applied (nothing is drawn).
package com.lowdragmc.lowdraglib2.gui.ui.style;

public record Stylesheet(String id) {
}
