// Stand-in for Minecraft's AbstractContainerMenu: an open container's stacks, synced to the client when they change.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private int stateId;
    private ItemStack carried = ItemStack.EMPTY;
    private List<ItemStack> lastSent = List.of();
    private @Nullable Consumer<AbstractContainerMenu> synchronizer;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** The stacks the menu shows, slot by slot. */
    public abstract List<ItemStack> getItems();

    public ItemStack getCarried() {
        return carried;
    }

    public int incrementStateId() {
        return ++stateId;
    }

    /** Set by the server player: how the full contents are sent to its client. */
    public void setSynchronizer(Consumer<AbstractContainerMenu> synchronizer) {
        this.synchronizer = synchronizer;
        lastSent = List.of();
    }

    /** Sends the full contents when any slot differs from what was last sent. */
    public void broadcastChanges() {
        List<ItemStack> items = getItems();
        boolean same = items.size() == lastSent.size();
        for (int i = 0; same && i < items.size(); i++) {
            same = ItemStack.matches(items.get(i), lastSent.get(i));
        }
        if (!same && synchronizer != null) {
            List<ItemStack> copies = new ArrayList<>();
            items.forEach(stack -> copies.add(stack.copy()));
            lastSent = copies;
            synchronizer.accept(this);
        }
    }

    public void removed(Player player) {
    }
}
