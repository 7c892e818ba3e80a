// Stand-in for LowDragLib2's text style: how a label or button lays out and colours its text.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;

public class TextStyle {
    public boolean adaptiveWidth = true, adaptiveHeight = true, textShadow = true;
    public TextWrap textWrap = TextWrap.NONE;
    public float rollSpeed = 1, fontSize = 9;
    public int textColor = 0xFFFFFF;
    public Horizontal textAlignHorizontal = Horizontal.LEFT;
    public Vertical textAlignVertical = Vertical.TOP;

    public TextStyle adaptiveWidth(boolean v) { adaptiveWidth = v; return this; }
    public TextStyle adaptiveHeight(boolean v) { adaptiveHeight = v; return this; }
    public TextStyle textShadow(boolean v) { textShadow = v; return this; }
    public TextStyle textWrap(TextWrap v) { textWrap = v; return this; }
    public TextStyle rollSpeed(float v) { rollSpeed = v; return this; }
    public TextStyle fontSize(float v) { fontSize = v; return this; }
    public TextStyle textColor(int v) { textColor = v; return this; }
    public TextStyle textAlignHorizontal(Horizontal v) { textAlignHorizontal = v; return this; }
    public TextStyle textAlignVertical(Vertical v) { textAlignVertical = v; return this; }
}
