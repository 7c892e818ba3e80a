// Stand-in for LowDragLib2's ModularUI: a UI opened for a player; lays the tree out on the screen,
// ticks it and dispatches input events through it (target first, then up the parents).
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIWidget;
import com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class ModularUI {
    private final UI ui;
    public final @Nullable Player player;
    private final ModularUIWidget widget = new ModularUIWidget(this);
    public boolean drawTooltips = true, drawDrag = true;
    public int screenWidth, screenHeight;
    @Nullable DragHandler dragHandler;
    float mouseX, mouseY;

    public ModularUI(UI ui, @Nullable Player player) {
        this.ui = ui;
        this.player = player;
        ui.rootElement().modularUI = this;
    }

    public static ModularUI of(UI ui, @Nullable Player player) {
        return new ModularUI(ui, player);
    }

    public ModularUIWidget getWidget() { return widget; }
    public void setDrawTooltips(boolean drawTooltips) { this.drawTooltips = drawTooltips; }
    public void setDrawDrag(boolean drawDrag) { this.drawDrag = drawDrag; }

    /** Centres the root on a screen of the given size and lays the tree out. */
    public void init(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        layout();
    }

    public void layout() {
        UIElement root = ui.rootElement();
        var s = root.layoutStyle;
        float w = s.widthPercent ? s.width * screenWidth / 100F : Float.isNaN(s.width) ? root.contentSize(true) : s.width;
        float h = s.heightPercent ? s.height * screenHeight / 100F : Float.isNaN(s.height) ? root.contentSize(false) : s.height;
        root.layoutAt((screenWidth - w) / 2F, (screenHeight - h) / 2F, w, h);
    }

    /** The shown elements, each before its children: what the player can find on the screen. */
    public List<UIElement> shownElements() {
        List<UIElement> shown = new ArrayList<>();
        addShown(ui.rootElement(), shown);
        return shown;
    }

    private static void addShown(UIElement element, List<UIElement> shown) {
        if (!element.isDisplayed()) return;
        shown.add(element);
        for (UIElement child : element.getChildren()) addShown(child, shown);
    }

    public void tick() {
        ui.rootElement().screenTick();
        layout();
    }

    public void render(GUIContext context) {
        ui.rootElement().draw(context);
    }

    public void onRemoved() {
        ui.rootElement().onRemoved();
    }

    /**
     * Sends a pointer event ("mouseDown", "mouseUp", "mouseMove", "mouseWheel") to the element under
     * the pointer. While a drag runs, moves go to the drag source as "dragSourceUpdate" and the
     * release as "dragEnd". Returns whether a listener handled it.
     */
    public boolean mouseEvent(String type, float x, float y, int button, float wheelDelta) {
        mouseX = x;
        mouseY = y;
        DragHandler drag = dragHandler;
        if (drag != null && (type.equals("mouseMove") || type.equals("mouseUp"))) {
            if (type.equals("mouseUp")) dragHandler = null;
            UIEvent event = new UIEvent(type.equals("mouseUp") ? "dragEnd" : "dragSourceUpdate", drag.dragSource);
            event.x = x;
            event.y = y;
            event.button = button;
            event.dragHandler = drag;
            return dispatch(event);
        }
        UIElement target = ui.rootElement().elementAt(x, y);
        if (target == null) return false;
        UIEvent event = new UIEvent(type, target);
        event.x = x;
        event.y = y;
        event.button = button;
        event.deltaY = wheelDelta;
        event.dragHandler = drag;
        return dispatch(event);
    }

    /** Sends "keyDown" to every shown element, deepest first, until one stops it. */
    public boolean keyDown(int keyCode) {
        UIEvent event = new UIEvent("keyDown", ui.rootElement());
        event.keyCode = keyCode;
        dispatchDown(ui.rootElement(), event);
        return event.hasHandler || event.propagationStopped;
    }

    private void dispatchDown(UIElement element, UIEvent event) {
        if (!element.isDisplayed()) return;
        for (UIElement child : List.copyOf(element.getChildren())) {
            if (event.propagationStopped) return;
            dispatchDown(child, event);
        }
        if (!event.propagationStopped) element.handle(event);
    }

    /** Bubbles from the target to the root; a listener that changes the target moves the event there. */
    public boolean dispatch(UIEvent event) {
        UIElement element = event.target;
        while (element != null && !event.propagationStopped) {
            UIElement before = event.target;
            element.handle(event);
            element = event.target != before ? event.target : element.getParent();
        }
        return event.hasHandler;
    }
}
