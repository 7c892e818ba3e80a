// Stand-in for LowDragLib2's ItemSlot: shows the stack of a handler slot, or a stack set on it directly.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ItemSlot extends UIElement {
    public static final IGuiTexture ITEM_SLOT_TEXTURE = new SlotTexture();
    public final @Nullable ItemHandlerSlot slot;
    public ItemStack item = ItemStack.EMPTY;
    protected final SlotStyle slotStyle = new SlotStyle();

    public ItemSlot() {
        this(null);
    }

    public ItemSlot(@Nullable ItemHandlerSlot slot) {
        this.slot = slot;
    }

    public ItemSlot setItem(ItemStack stack, boolean notify) {
        item = stack;
        return this;
    }

    public ItemSlot slotStyle(Consumer<SlotStyle> edit) {
        edit.accept(slotStyle);
        return this;
    }

    /** The slot's overlay and quick-move behaviour. */
    public static class SlotStyle {
        public @Nullable IGuiTexture slotOverlay;
        public boolean showSlotOverlayOnlyEmpty, acceptQuickMove = true, isPlayerSlot;
        public int quickMovePriority;

        public SlotStyle slotOverlay(IGuiTexture v) { slotOverlay = v; return this; }
        public SlotStyle showSlotOverlayOnlyEmpty(boolean v) { showSlotOverlayOnlyEmpty = v; return this; }
        public SlotStyle acceptQuickMove(boolean v) { acceptQuickMove = v; return this; }
        public SlotStyle isPlayerSlot(boolean v) { isPlayerSlot = v; return this; }
        public SlotStyle quickMovePriority(int v) { quickMovePriority = v; return this; }
    }

    private record SlotTexture() implements IGuiTexture {
        @Override
        public IGuiTexture copy() {
            return new SlotTexture();
        }
    }
}
