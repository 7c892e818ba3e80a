// Stand-in for LowDragLib2's GraphView: a pannable, zoomable view over a content element.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import dev.vfyjxf.taffy.style.TaffyPosition;
import java.util.function.Consumer;

public class GraphView extends UIElement {
    public final UIElement contentRoot = new UIElement();
    protected final GraphViewStyle graphViewStyle = new GraphViewStyle();

    /** Zoom factor and pan offset of the content. */
    public float scale = 1, offsetX, offsetY;

    public GraphView() {
        contentRoot.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(0).top(0));
        addChild(contentRoot);
        addEventListener("mouseWheel", event -> {
            if (!graphViewStyle.allowZoom) return;
            scale = Math.max(graphViewStyle.minScale, Math.min(graphViewStyle.maxScale, scale * (event.deltaY > 0 ? 1.1F : 1 / 1.1F)));
            event.hasHandler = true;
        });
        addEventListener("mouseDown", event -> {
            if (!graphViewStyle.allowPan || event.button != 0) return;
            startDrag(new float[]{offsetX, offsetY}, null);
            event.hasHandler = true;
        });
        addEventListener("dragSourceUpdate", event -> {
            if (event.dragHandler.draggingObject instanceof float[] start) {
                offsetX = start[0] + event.x - event.dragHandler.startX;
                offsetY = start[1] + event.y - event.dragHandler.startY;
                contentRoot.layout(layout -> layout.left(offsetX).top(offsetY));
            }
        });
    }

    public GraphView addContentChild(UIElement child) {
        contentRoot.addChild(child);
        return this;
    }

    public GraphView graphViewStyle(Consumer<GraphViewStyle> edit) {
        edit.accept(graphViewStyle);
        return this;
    }

    /** Whether and how far the view pans and zooms. */
    public static class GraphViewStyle {
        public boolean allowPan = true, allowZoom = true;
        public float minScale = 0.1F, maxScale = 10, gridSize = 16;

        public GraphViewStyle allowPan(boolean v) { allowPan = v; return this; }
        public GraphViewStyle allowZoom(boolean v) { allowZoom = v; return this; }
        public GraphViewStyle minScale(float v) { minScale = v; return this; }
        public GraphViewStyle maxScale(float v) { maxScale = v; return this; }
        public GraphViewStyle gridSize(float v) { gridSize = v; return this; }
    }
}
