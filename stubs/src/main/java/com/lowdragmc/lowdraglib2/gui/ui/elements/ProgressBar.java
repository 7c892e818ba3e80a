// Stand-in for LowDragLib2's ProgressBar: a value within a range, with a label child.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

public class ProgressBar extends UIElement {
    public final Label label = new Label();
    public float min = 0, max = 1, progress;

    public ProgressBar() {
        addChild(label);
    }

    public ProgressBar setRange(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ProgressBar setProgress(float progress) {
        this.progress = Math.max(min, Math.min(max, progress));
        return this;
    }

    public ProgressBar label(Consumer<Label> edit) {
        edit.accept(label);
        return this;
    }
}
