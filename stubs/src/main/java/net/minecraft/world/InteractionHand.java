// Stand-in for Minecraft's InteractionHand: which hand holds the item used.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
