// Stand-in for LowDragLib2's InventorySlots: the player's 36 inventory slots as rows of ItemSlots.
package com.lowdragmc.lowdraglib2.gui.ui.elements.inventory;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import dev.vfyjxf.taffy.style.FlexDirection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class InventorySlots extends UIElement {
    private final List<ItemSlot> slots = new ArrayList<>();

    public InventorySlots() {
        for (int row = 0; row < 4; row++) {
            UIElement line = new UIElement().layout(layout -> layout.flexDirection(FlexDirection.ROW));
            for (int i = 0; i < 9; i++) {
                ItemSlot slot = new ItemSlot();
                slots.add(slot);
                line.addChild(slot);
            }
            addChild(line);
        }
    }

    public InventorySlots apply(Consumer<ItemSlot> edit) {
        slots.forEach(edit);
        return this;
    }
}
