// Stand-in for LowDragLib2's UI event listener: called with each event of the type it was added for.
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onEvent(UIEvent event);
}
