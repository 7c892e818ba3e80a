// Stand-in for LowDragLib2's Selector: a drop-down holding candidates and the selected one.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;

public class Selector<T> extends UIElement {
    public final List<T> candidates = new ArrayList<>();
    private UIElementProvider<T> candidateUIProvider = value -> new Label();
    public @Nullable T selected;
    private Consumer<T> onValueChanged = value -> { };
    protected final SelectorStyle selectorStyle = new SelectorStyle();
    /** Shows the selected value, built by the candidate provider. */
    public final UIElement display = new UIElement();

    public Selector() {
        addChild(display);
    }

    public Selector<T> setCandidates(List<T> candidates) {
        this.candidates.clear();
        this.candidates.addAll(candidates);
        return this;
    }

    public Selector<T> setCandidateUIProvider(UIElementProvider<T> provider) {
        this.candidateUIProvider = provider;
        return this;
    }

    public Selector<T> setSelected(@Nullable T value, boolean notify) {
        selected = value;
        display.clearAllChildren();
        display.addChild(candidateUIProvider.createUI(value));
        if (notify) onValueChanged.accept(value);
        return this;
    }

    /** The candidate whose entry in the list shows that text (a label's text, else the value itself). */
    public @Nullable T candidateShowing(String text) {
        for (T candidate : candidates) {
            UIElement entry = candidateUIProvider.createUI(candidate);
            String shown = entry instanceof Label label ? label.getText().getString() : String.valueOf(candidate);
            if (shown.equalsIgnoreCase(text)) return candidate;
        }
        return null;
    }

    public Selector<T> setOnValueChanged(Consumer<T> onValueChanged) {
        this.onValueChanged = onValueChanged;
        return this;
    }

    public Selector<T> selectorStyle(Consumer<SelectorStyle> edit) {
        edit.accept(selectorStyle);
        return this;
    }

    /** How the open list behaves. */
    public static class SelectorStyle {
        public int maxItemCount = 5;
        public boolean closeAfterSelect = true;
        public float scrollerViewHeight = 60;
        public IGuiTexture focusOverlay;

        public SelectorStyle maxItemCount(int v) { maxItemCount = v; return this; }
        public SelectorStyle closeAfterSelect(boolean v) { closeAfterSelect = v; return this; }
        public SelectorStyle scrollerViewHeight(float v) { scrollerViewHeight = v; return this; }
        public SelectorStyle focusOverlay(IGuiTexture v) { focusOverlay = v; return this; }
    }
}
