// Stand-in for LowDragLib2's Scroller: a scroll bar holding a position between 0 and 1.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

public class Scroller extends UIElement {
    private float normalizedValue;
    private Consumer<Float> onValueChanged = value -> { };

    public float getNormalizedValue() {
        return normalizedValue;
    }

    public Scroller setNormalizedValue(float value, boolean notify) {
        normalizedValue = Math.max(0, Math.min(1, value));
        if (notify) onValueChanged.accept(normalizedValue);
        return this;
    }

    public Scroller setOnValueChanged(Consumer<Float> onValueChanged) {
        this.onValueChanged = onValueChanged;
        return this;
    }
}
