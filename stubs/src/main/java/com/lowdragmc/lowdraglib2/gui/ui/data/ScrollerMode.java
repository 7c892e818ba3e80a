// Stand-in for LowDragLib2's ScrollerMode: which axes a scroller view scrolls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollerMode { HORIZONTAL, VERTICAL, BOTH }
