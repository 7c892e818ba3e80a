// Stand-in for LowDragLib2's TextWrap: how text that does not fit is shown.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap { NONE, WRAP, HIDE, ROLL, HOVER_ROLL }
