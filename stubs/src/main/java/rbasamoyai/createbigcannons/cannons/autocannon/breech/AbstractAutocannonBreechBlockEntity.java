// Stand-in for CBC's AbstractAutocannonBreechBlockEntity: an autocannon breech with an input buffer of rounds, a magazine, a fire rate and a firing cooldown.
package rbasamoyai.createbigcannons.cannons.autocannon.breech;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.index.CBCDataComponents;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;

public abstract class AbstractAutocannonBreechBlockEntity extends SmartBlockEntity {
    private final Deque<ItemStack> inputBuffer = new ArrayDeque<>();
    private ItemStack magazine = ItemStack.EMPTY;
    private int firingCooldown;
    /** Redstone strength 0-15 driving the fire rate. */
    private int firePower;

    protected AbstractAutocannonBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Deque<ItemStack> getInputBuffer() {
        return inputBuffer;
    }

    public ItemStack getMagazine() {
        return magazine;
    }

    public void setFirePower(int firePower) {
        this.firePower = firePower;
    }

    /** Rounds per minute: 60 per point of redstone strength. */
    public int getActualFireRate() {
        return firePower * 60;
    }

    /** Counts the cooldown down; true when a round may be fired now. */
    public boolean tickFiring() {
        if (firingCooldown > 0) {
            firingCooldown--;
        }
        return firePower > 0 && firingCooldown <= 0;
    }

    /** Takes the next round, from the input buffer first, then the magazine (main rounds before tracers); starts the cooldown. */
    public ItemStack takeRound() {
        ItemStack round = inputBuffer.isEmpty() ? ItemStack.EMPTY : inputBuffer.poll();
        if (round.isEmpty() && AutocannonAmmoContainerItem.getTotalAmmoCount(magazine) > 0) {
            ItemStack main = AutocannonAmmoContainerItem.getMainAmmoStack(magazine);
            ItemStack tracer = AutocannonAmmoContainerItem.getTracerAmmoStack(magazine);
            round = (main.isEmpty() ? tracer : main).split(1);
            magazine.set(CBCDataComponents.AMMO_CONTAINER, ItemContainerContents.fromItems(List.of(main, tracer)));
        }
        if (!round.isEmpty()) {
            firingCooldown = Math.max(1, 1200 / Math.max(1, getActualFireRate()));
            setChanged();
        }
        return round;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("FiringCooldown", firingCooldown);
        tag.putInt("FirePower", firePower);
        if (!magazine.isEmpty()) {
            tag.put("Magazine", magazine.save(registries));
        }
        ListTag buffer = new ListTag();
        inputBuffer.forEach(stack -> buffer.add(stack.save(registries)));
        tag.put("InputBuffer", buffer);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        firingCooldown = tag.getInt("FiringCooldown");
        firePower = tag.getInt("FirePower");
        magazine = ItemStack.parseOptional(registries, tag.getCompound("Magazine"));
        inputBuffer.clear();
        for (Tag element : tag.getList("InputBuffer", Tag.TAG_COMPOUND)) {
            inputBuffer.add(ItemStack.parseOptional(registries, (CompoundTag) element));
        }
    }
}
