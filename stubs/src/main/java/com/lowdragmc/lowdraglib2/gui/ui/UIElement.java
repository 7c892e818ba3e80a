// Stand-in for LowDragLib2's UIElement: a node of the UI tree holding children, id, classes, layout and
// style values and event listeners; a small flexbox pass gives it a position and size; draws nothing.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.LayoutStyle;
import com.lowdragmc.lowdraglib2.gui.ui.style.Style;
import com.lowdragmc.lowdraglib2.gui.ui.style.Transform2D;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public class UIElement {
    private String id = "";
    public final Set<String> classes = new LinkedHashSet<>();
    public final List<String> localStylesheets = new ArrayList<>();
    private final List<UIElement> children = new ArrayList<>();
    private final Map<String, List<UIEventListener>> listeners = new HashMap<>();
    private @Nullable UIElement parent;
    @Nullable ModularUI modularUI;
    private boolean display = true, visible = true, active = true, stopInteractionEvents;
    protected final LayoutStyle layoutStyle = new LayoutStyle();
    protected final Style style = new Style();
    protected final Transform2D transform = new Transform2D();
    private float positionX, positionY, sizeWidth, sizeHeight;

    public UIElement setId(String id) { this.id = id; return this; }
    public String getId() { return id; }
    public UIElement addClass(String name) { classes.add(name); return this; }
    public UIElement removeClass(String name) { classes.remove(name); return this; }
    public UIElement addLocalStylesheet(String lss) { localStylesheets.add(lss); return this; }
    public UIElement layout(Consumer<LayoutStyle> edit) { edit.accept(layoutStyle); return this; }
    public UIElement style(Consumer<Style> edit) { edit.accept(style); return this; }
    public UIElement transform(Consumer<Transform2D> edit) { edit.accept(transform); return this; }

    public UIElement addChild(UIElement child) {
        if (child.parent != null) child.parent.removeChild(child);
        child.parent = this;
        children.add(child);
        return this;
    }

    public UIElement addChildren(UIElement... elements) {
        for (UIElement child : elements) addChild(child);
        return this;
    }

    public boolean removeChild(UIElement child) {
        if (!children.remove(child)) return false;
        child.parent = null;
        child.onRemoved();
        return true;
    }

    public UIElement clearAllChildren() {
        for (UIElement child : List.copyOf(children)) removeChild(child);
        return this;
    }

    public List<UIElement> getChildren() { return children; }
    public @Nullable UIElement getParent() { return parent; }

    public UIElement setDisplay(boolean display) { this.display = display; return this; }
    public boolean isDisplayed() { return display; }
    public UIElement setVisible(boolean visible) { this.visible = visible; return this; }
    /** Pointer events that reach this element go no further up the tree. */
    public UIElement stopInteractionEventsPropagation() { stopInteractionEvents = true; return this; }
    public UIElement setActive(boolean active) { this.active = active; return this; }
    public boolean isActive() { return active; }
    /** No element holds keyboard focus here: the host enters a field's text whole, through setText. */
    public boolean isFocused() { return false; }

    public UIElement addEventListener(String type, UIEventListener listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
        return this;
    }

    public @Nullable ModularUI getModularUI() {
        return modularUI != null || parent == null ? modularUI : parent.getModularUI();
    }

    /** Makes later pointer moves arrive here as dragSourceUpdate events until the button is released. */
    public void startDrag(@Nullable Object draggingObject, @Nullable IGuiTexture dragTexture) {
        ModularUI ui = getModularUI();
        if (ui != null) ui.dragHandler = new DragHandler(this, draggingObject, ui.mouseX, ui.mouseY);
    }

    public float getPositionX() { return positionX + transform.translateX; }
    public float getPositionY() { return positionY + transform.translateY; }
    public float getSizeWidth() { return sizeWidth; }
    public float getSizeHeight() { return sizeHeight; }

    /** A screen point as an offset from this element's top-left corner. */
    public Vector2f worldToLocalLayoutOffset(Vector2f point) {
        return new Vector2f(point.x - getPositionX(), point.y - getPositionY());
    }

    public boolean isMouseOver(float x, float y) {
        return x >= getPositionX() && y >= getPositionY() && x < getPositionX() + sizeWidth && y < getPositionY() + sizeHeight;
    }

    /** Hooks the tree calls; subclasses extend them. */
    public void screenTick() {
        for (UIElement child : List.copyOf(children)) child.screenTick();
    }

    public void serverTick() {
        for (UIElement child : List.copyOf(children)) child.serverTick();
    }

    public void drawBackgroundAdditional(GUIContext context) {
    }

    protected void onRemoved() {
        for (UIElement child : children) child.onRemoved();
    }

    protected void onMouseDown(UIEvent event) {
    }

    void draw(GUIContext context) {
        if (!display || !visible) return;
        drawBackgroundAdditional(context);
        for (UIElement child : List.copyOf(children)) child.draw(context);
    }

    /** Runs this element's own handling of an event, then its listeners for the event's type. */
    void handle(UIEvent event) {
        event.currentElement = this;
        if ("mouseDown".equals(event.type)) onMouseDown(event);
        for (UIEventListener listener : List.copyOf(listeners.getOrDefault(event.type, List.of()))) {
            if (event.immediatePropagationStopped) return;
            listener.onEvent(event);
        }
        if (stopInteractionEvents && event.type.startsWith("mouse")) event.stopPropagation();
    }

    @Nullable UIElement elementAt(float x, float y) {
        if (!display || !visible) return null;
        for (int i = children.size() - 1; i >= 0; i--) {
            UIElement hit = children.get(i).elementAt(x, y);
            if (hit != null) return hit;
        }
        return isMouseOver(x, y) ? this : null;
    }

    // ---- layout: a reduced flexbox (fixed/percent/auto sizes, grow/shrink, gap, padding, align, absolute) ----

    private static float resolve(float value, boolean percent, float available) {
        return Float.isNaN(value) ? Float.NaN : percent ? value * available / 100F : value;
    }

    /** Size along one axis when nothing fixes it: the children's extent plus padding. */
    protected float contentSize(boolean horizontal) {
        LayoutStyle s = layoutStyle;
        float fixed = horizontal ? (s.widthPercent ? Float.NaN : s.width) : (s.heightPercent ? Float.NaN : s.height);
        if (!Float.isNaN(fixed)) return fixed;
        boolean along = (s.flexDirection == FlexDirection.ROW) == horizontal;
        float total = 0;
        int count = 0;
        for (UIElement child : children) {
            if (!child.display || child.layoutStyle.positionType == TaffyPosition.ABSOLUTE) continue;
            float size = child.contentSize(horizontal);
            total = along ? total + size : Math.max(total, size);
            count++;
        }
        if (along && count > 1) total += s.gap * (count - 1);
        return total + (horizontal ? s.paddingLeft + s.paddingRight : s.paddingTop + s.paddingBottom);
    }

    public void layoutAt(float x, float y, float width, float height) {
        LayoutStyle s = layoutStyle;
        positionX = x;
        positionY = y;
        // In this stub only the width is clamped to minWidth and maxWidth and the height is used
        // as given, whereas flexbox, as Taffy computes it, clamps both axes.
        sizeWidth = Math.max(s.minWidth, Math.min(s.maxWidth, width));
        sizeHeight = height;
        float cx = x + s.paddingLeft, cy = y + s.paddingTop;
        float cw = Math.max(0, sizeWidth - s.paddingLeft - s.paddingRight);
        float ch = Math.max(0, height - s.paddingTop - s.paddingBottom);
        boolean row = s.flexDirection == FlexDirection.ROW;
        float mainAvail = row ? cw : ch, crossAvail = row ? ch : cw;
        List<UIElement> flow = new ArrayList<>();
        for (UIElement child : children) {
            if (!child.display) continue;
            LayoutStyle c = child.layoutStyle;
            if (c.positionType != TaffyPosition.ABSOLUTE) {
                flow.add(child);
                continue;
            }
            float w = resolve(c.width, c.widthPercent, cw), h = resolve(c.height, c.heightPercent, ch);
            child.layoutAt(cx + (Float.isNaN(c.left) ? 0 : c.left), cy + (Float.isNaN(c.top) ? 0 : c.top),
                Float.isNaN(w) ? child.contentSize(true) : w, Float.isNaN(h) ? child.contentSize(false) : h);
        }
        int n = flow.size();
        float[] main = new float[n];
        float used = n > 1 ? s.gap * (n - 1) : 0, grow = 0, shrink = 0;
        for (int i = 0; i < n; i++) {
            LayoutStyle c = flow.get(i).layoutStyle;
            float size = row ? resolve(c.width, c.widthPercent, cw) : resolve(c.height, c.heightPercent, ch);
            // An auto-sized item that grows starts from zero here, not from its content size as a
            // flexbox auto basis would, so growing can leave it smaller than its content.
            if (Float.isNaN(size)) size = c.flexGrow > 0 ? 0 : flow.get(i).contentSize(row);
            main[i] = size;
            // Only marginTop is read: it adds to the main axis in a column and offsets the cross
            // axis in a row. No other side's margin is used, unlike flexbox, which applies margins
            // on all four sides.
            used += size + (row ? 0 : c.marginTop);
            grow += c.flexGrow;
            shrink += c.flexShrink * size;
        }
        float free = mainAvail - used;
        for (int i = 0; i < n; i++) {
            LayoutStyle c = flow.get(i).layoutStyle;
            // Shrinking stops an item only at zero here, whereas flexbox by default stops at the
            // item's minimum content size.
            if (free > 0 && grow > 0) main[i] += free * c.flexGrow / grow;
            else if (free < 0 && shrink > 0) main[i] = Math.max(0, main[i] + free * c.flexShrink * main[i] / shrink);
        }
        float leftover = free > 0 && grow == 0 ? free : 0, pos = 0, extraGap = 0;
        // Only CENTER, END and SPACE_BETWEEN move items; any other justify value packs them at the
        // start. Lines never wrap, unlike full flexbox.
        if (s.justifyContent == AlignContent.CENTER) pos = leftover / 2;
        else if (s.justifyContent == AlignContent.END) pos = leftover;
        else if (s.justifyContent == AlignContent.SPACE_BETWEEN && n > 1) extraGap = leftover / (n - 1);
        for (int i = 0; i < n; i++) {
            UIElement child = flow.get(i);
            LayoutStyle c = child.layoutStyle;
            float cross = row ? resolve(c.height, c.heightPercent, ch) : resolve(c.width, c.widthPercent, cw);
            if (Float.isNaN(cross)) cross = s.alignItems == AlignItems.STRETCH ? crossAvail : child.contentSize(!row);
            float crossPos = switch (s.alignItems) {
                case CENTER -> (crossAvail - cross) / 2;
                case END -> crossAvail - cross;
                default -> 0;
            };
            if (row) {
                child.layoutAt(cx + pos, cy + crossPos + c.marginTop, main[i], cross);
            } else {
                pos += c.marginTop;
                child.layoutAt(cx + crossPos, cy + pos, cross, main[i]);
            }
            pos += main[i] + s.gap + extraGap;
        }
    }
}
