// Stand-in for LowDragLib2's drag handler: the dragged object and where the drag started.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class DragHandler {
    public final UIElement dragSource;
    public final Object draggingObject;
    public final float startX, startY;

    public DragHandler(UIElement dragSource, Object draggingObject, float startX, float startY) {
        this.dragSource = dragSource;
        this.draggingObject = draggingObject;
        this.startX = startX;
        this.startY = startY;
    }
}
