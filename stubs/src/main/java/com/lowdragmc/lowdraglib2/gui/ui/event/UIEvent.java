// Stand-in for LowDragLib2's UIEvent: one input event bubbling from its target up the element tree.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class UIEvent {
    public final String type;
    public UIElement target;
    public UIElement currentElement;
    public float x, y, deltaX, deltaY;
    public int button = -1, keyCode = -1;
    public boolean hasHandler;
    public DragHandler dragHandler;
    public boolean propagationStopped, immediatePropagationStopped;

    public UIEvent(String type, UIElement target) {
        this.type = type;
        this.target = target;
    }

    public void stopPropagation() {
        propagationStopped = true;
    }

    public void stopImmediatePropagation() {
        propagationStopped = true;
        immediatePropagationStopped = true;
    }
}
