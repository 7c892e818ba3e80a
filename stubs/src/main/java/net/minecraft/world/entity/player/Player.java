// Stand-in for Minecraft's Player: a named living entity with an inventory, item cooldowns and a game mode; eyes at 1.62 blocks; sneaking gets it off what it rides.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    /** The open container, or inventoryMenu when none is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    /** Shows a message in chat, or above the hotbar when actionBar; a plain player shows nothing. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Hands and armour live in the inventory: main hand = selected hotbar slot. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.getFirst();
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.setItem(Inventory.INVENTORY_SIZE + slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
            default -> {
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        // Sneaking while seated gets off the seat, and the sneak is spent on it.
        if (!level().isClientSide() && isPassenger() && isShiftKeyDown()) {
            stopRiding();
            setShiftKeyDown(false);
        }
    }
}
