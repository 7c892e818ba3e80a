// Stand-in for LowDragLib2's element transform: a 2D translation applied when drawing.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public class Transform2D {
    public float translateX, translateY;

    public Transform2D translate(float x, float y) {
        translateX = x;
        translateY = y;
        return this;
    }

    public Transform2D setIdentity() {
        return translate(0, 0);
    }
}
