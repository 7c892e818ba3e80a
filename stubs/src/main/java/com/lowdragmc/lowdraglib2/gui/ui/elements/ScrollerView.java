// Stand-in for LowDragLib2's ScrollerView: a view container holding the scrolled children, plus two scroll bars.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import dev.vfyjxf.taffy.style.FlexDirection;
import java.util.function.Consumer;

public class ScrollerView extends UIElement {
    public final UIElement viewContainer = new UIElement();
    public final Scroller horizontalScroller = new Scroller();
    public final Scroller verticalScroller = new Scroller();

    public ScrollerView() {
        layout(layout -> layout.flexDirection(FlexDirection.ROW));
        addChildren(viewContainer, verticalScroller, horizontalScroller);
        addEventListener("mouseWheel", event -> {
            verticalScroller.setNormalizedValue(verticalScroller.getNormalizedValue() - event.deltaY * 0.1F, true);
            event.hasHandler = true;
        });
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        viewContainer.addChild(child);
        return this;
    }

    public ScrollerView clearAllScrollViewChildren() {
        viewContainer.clearAllChildren();
        return this;
    }

    public ScrollerView viewContainer(Consumer<UIElement> edit) {
        edit.accept(viewContainer);
        return this;
    }

    public ScrollerView horizontalScroller(Consumer<Scroller> edit) {
        edit.accept(horizontalScroller);
        return this;
    }

    public ScrollerView verticalScroller(Consumer<Scroller> edit) {
        edit.accept(verticalScroller);
        return this;
    }
}
