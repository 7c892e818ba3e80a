// Stand-in for Minecraft's ClientboundContainerSetContentPacket: a container's full contents sent to a client.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetContentPacket implements Packet<Object> {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    /** Copies the stacks, so later edits to the container don't change what was sent. */
    public ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.items = items.stream().map(ItemStack::copy).toList();
        this.carriedItem = carriedItem.copy();
    }

    public int getContainerId() {
        return containerId;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public ItemStack getCarriedItem() {
        return carriedItem;
    }
}
