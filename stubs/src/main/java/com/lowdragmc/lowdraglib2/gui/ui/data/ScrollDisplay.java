// Stand-in for LowDragLib2's ScrollDisplay: when a scroll bar is shown.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollDisplay { ALWAYS, AUTO, NEVER }
