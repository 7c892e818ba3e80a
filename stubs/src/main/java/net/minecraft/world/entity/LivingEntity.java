// Stand-in for Minecraft's LivingEntity: an entity with health, equipment and an item being used over ticks.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        // Fixed here; Minecraft reads the max-health attribute, which only defaults to 20.
        return 20.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /** Dies from a generic kill. */
    @Override
    public void kill() {
        // Minecraft's kill deals generic-kill damage through hurt, so death follows from that
        // damage; this stub skips damage and calls die directly.
        die(new DamageSource("generic_kill", null));
    }

    /** Posts LivingDeathEvent; unless a listener cancels it, health drops to 0. */
    public void die(DamageSource source) {
        if (!NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            health = 0.0F;
            stopUsingItem();
        }
    }

    // ---- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- using an item over several ticks (eating, drawing, welding)

    /** Starts holding the hand's item in use for its use duration; the item's onUseTick runs each tick. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        int duration = stack.isEmpty() ? 0 : stack.getItem().getUseDuration(stack, this);
        if (duration > 0 && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = duration;
            usedHand = hand;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getItem().getUseDuration(useItem, this) - useItemRemaining : 0;
    }

    /** Letting go of use: the item hears how many ticks were left, then the use stops. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isUsingItem()) {
            return;
        }
        // Compares stack identity; Minecraft keeps the use going while the hand holds the same
        // item, taking up the new stack.
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        // Minecraft completes the use only on the server.
        if (--useItemRemaining == 0 && isUsingItem()) {
            ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
            stopUsingItem();
            setItemInHand(usedHand, result);
        }
    }
}
