/*
 * Non-pausing debug screen listing the client view store's revision and slots, then each planned
 * component's debug output and buttons. It rebuilds its text and widgets when the store's applied
 * revision or the plan's component id list changes, checking on every tick and render. A component
 * with no registered renderer gets a default listing of its required slots and whether each is
 * present. The wheel scrolls one line per notch, and long lines are cut to fit beside the button
 * column.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.debug;

import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ArcadeDebugScreen extends Screen {

    private static final int LEFT = 18;
    private static final int TOP = 18;
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Built once when the class loads; only TDM renderers are registered.
     */
    private static final ArcadeDebugComponentRendererRegistry RENDERERS = createRenderers();

    /**
     * Revision and component ids seen at the last rebuild, compared by isDirty.
     */
    private long lastRevision = -1L;
    private List<ResourceLocation> lastComponentIds = List.of();
    private List<String> lines = List.of();
    /**
     * Index of the first shown line, kept between 0 and the last line.
     */
    private int scrollOffset;

    public ArcadeDebugScreen() {
        super(Component.literal("Arcade v4 Debug"));
    }

    @Override
    protected void init() {
        // Runs on open and on resize, so buttons are rebuilt against the current width.
        rebuild();
    }

    @Override
    public void tick() {
        if (isDirty()) {
            rebuild();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Also checked here so a change between ticks shows in the same frame.
        if (isDirty()) {
            rebuild();
        }
        // Panel and header are filled before super.render so the buttons draw on top.
        graphics.fill(10, 10, width - 10, height - 10, 0xD0101420);
        graphics.fill(14, 14, width - 14, 35, 0xE01D2738);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, LEFT, 20, 0xFFE8F0FF, false);
        graphics.drawString(font, Component.literal("G toggles this panel. Buttons send ClientCommandEnvelope."), 148, 20, 0xFF9FB4D8, false);
        int lineY = 44;
        // e.g. height 240 with a 9 px line height: 240-44-18 = 178, so 19 lines fit.
        int available = height - lineY - 18;
        int maxLines = Math.max(1, available / font.lineHeight);
        // With no lines, from and to are both 0 and the loop draws nothing.
        int from = Math.min(scrollOffset, Math.max(0, lines.size() - 1));
        int to = Math.min(lines.size(), from + maxLines);
        for (int index = from; index < to; index++) {
            // Width minus 210 leaves room for the button column, but never below 80 px.
            String line = font.plainSubstrByWidth(lines.get(index), Math.max(80, width - 210));
            graphics.drawString(font, line, LEFT, lineY, colorFor(line), false);
            lineY += font.lineHeight;
        }
        if (lines.size() > maxLines) {
            graphics.drawString(font, Component.literal("lines " + (from + 1) + "-" + to + "/" + lines.size()), LEFT, height - 18, 0xFF9FB4D8, false);
        }
    }

    /**
     * Left empty so the default screen background is not drawn; the panel fill is the only
     * backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxOffset = Math.max(0, lines.size() - 1);
        // One line per notch whatever the scroll amount; positive scrollY moves toward the top.
        scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the panel is open.
        return false;
    }

    private void rebuild() {
        // Old buttons must go before the sink adds new ones, or every rebuild would stack
        // duplicates.
        clearWidgets();
        ClientViewStore store = ArcadeClientSession.store();
        ClientComponentPlan plan = ArcadeClientSession.plan();
        ArcadeDebugUiContext context = new ArcadeDebugUiContext(store);
        ArrayList<String> rebuilt = new ArrayList<>();
        // Single-element holder so the anonymous sink can advance the button column.
        int[] buttonY = {44};
        // Buttons sit 22 px from the right edge, but never left of x = 198.
        int buttonX = Math.max(198, width - BUTTON_WIDTH - 22);

        rebuilt.add("Revision: " + store.lastAppliedRevision());
        rebuilt.add("Slots: " + store.slots().size());
        for (var entry : store.slots().entrySet()) {
            rebuilt.add("  slot " + entry.getKey() + " type=" + entry.getValue().dataType().id());
        }

        rebuilt.add("Components: " + plan.components().size());
        for (ClientViewComponentType component : plan.components()) {
            rebuilt.add("");
            rebuilt.add("# " + component.id());
            // Fallback used for components without a registered renderer.
            ArcadeDebugComponentRenderer renderer = RENDERERS.renderer(component).orElse((ignored, sink) -> {
                sink.line("No renderer registered.");
                component.dataSlots().forEach(slot -> sink.line("requires " + slot.id() + " present=" + store.slots().containsKey(slot.id())));
            });
            renderer.render(context, new ArcadeDebugComponentSink() {
                @Override
                public void line(String text) {
                    // Indented under the component heading; a null line becomes an empty row.
                    rebuilt.add("  " + (text == null ? "" : text));
                }

                @Override
                public void button(String label, Runnable action) {
                    // A null label becomes "Action"; each button lands 24 px below the one before.
                    addRenderableWidget(Button.builder(Component.literal(label == null ? "Action" : label), button -> action.run())
                            .bounds(buttonX, buttonY[0], BUTTON_WIDTH, BUTTON_HEIGHT)
                            .build());
                    buttonY[0] += BUTTON_HEIGHT + 4;
                }
            });
        }
        lines = List.copyOf(rebuilt);
        lastRevision = store.lastAppliedRevision();
        lastComponentIds = componentIds(plan);
        // Keeps the scroll offset in range when the list has shrunk.
        scrollOffset = Math.min(scrollOffset, Math.max(0, lines.size() - 1));
    }

    private boolean isDirty() {
        ClientViewStore store = ArcadeClientSession.store();
        ClientComponentPlan plan = ArcadeClientSession.plan();
        // Dirty when the revision changed or the component ids differ in content or order.
        return lastRevision != store.lastAppliedRevision() || !lastComponentIds.equals(componentIds(plan));
    }

    private static List<ResourceLocation> componentIds(ClientComponentPlan plan) {
        return plan.components().stream().map(ClientViewComponentType::id).toList();
    }

    private static int colorFor(String line) {
        if (line.startsWith("# ")) {
            return 0xFFFFD17A;
        }
        if (line.startsWith("Revision") || line.startsWith("Slots") || line.startsWith("Components")) {
            return 0xFFBFD6FF;
        }
        return 0xFFE8F0FF;
    }

    private static ArcadeDebugComponentRendererRegistry createRenderers() {
        ArcadeDebugComponentRendererRegistry registry = new ArcadeDebugComponentRendererRegistry();
        TdmDebugComponentRenderers.register(registry);
        return registry;
    }
}
