// Stand-in for LowDragLib2's layout style (Taffy flexbox values of one element); NaN means auto.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

public class LayoutStyle {
    public float width = Float.NaN, height = Float.NaN, minWidth = 0, maxWidth = Float.POSITIVE_INFINITY;
    public boolean widthPercent, heightPercent;
    public float flexGrow, flexShrink = 1, gap;
    public float paddingLeft, paddingRight, paddingTop, paddingBottom, marginTop;
    public float left = Float.NaN, top = Float.NaN;
    public FlexDirection flexDirection = FlexDirection.COLUMN;
    public AlignItems alignItems = AlignItems.STRETCH;
    public AlignContent justifyContent = AlignContent.START;
    public TaffyPosition positionType = TaffyPosition.RELATIVE;

    public LayoutStyle width(float v) { width = v; widthPercent = false; return this; }
    public LayoutStyle height(float v) { height = v; heightPercent = false; return this; }
    public LayoutStyle widthPercent(float v) { width = v; widthPercent = true; return this; }
    public LayoutStyle heightPercent(float v) { height = v; heightPercent = true; return this; }
    public LayoutStyle widthAuto() { width = Float.NaN; return this; }
    public LayoutStyle heightAuto() { height = Float.NaN; return this; }
    public LayoutStyle minWidth(float v) { minWidth = v; return this; }
    public LayoutStyle maxWidth(float v) { maxWidth = v; return this; }
    public LayoutStyle flex(float v) { flexGrow = v; flexShrink = 1; return this; }
    public LayoutStyle flexGrow(float v) { flexGrow = v; return this; }
    public LayoutStyle flexShrink(float v) { flexShrink = v; return this; }
    public LayoutStyle flexBasisAuto() { return this; }
    public LayoutStyle flexDirection(FlexDirection v) { flexDirection = v; return this; }
    public LayoutStyle alignItems(AlignItems v) { alignItems = v; return this; }
    public LayoutStyle justifyContent(AlignContent v) { justifyContent = v; return this; }
    public LayoutStyle positionType(TaffyPosition v) { positionType = v; return this; }
    public LayoutStyle gapAll(float v) { gap = v; return this; }
    public LayoutStyle paddingAll(float v) { paddingHorizontal(v); return paddingVertical(v); }
    public LayoutStyle paddingHorizontal(float v) { paddingLeft = paddingRight = v; return this; }
    public LayoutStyle paddingVertical(float v) { paddingTop = paddingBottom = v; return this; }
    public LayoutStyle marginTop(float v) { marginTop = v; return this; }
    public LayoutStyle left(float v) { left = v; return this; }
    public LayoutStyle top(float v) { top = v; return this; }
}
