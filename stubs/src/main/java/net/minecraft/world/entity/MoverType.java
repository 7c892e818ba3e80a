// Stand-in for Minecraft's MoverType: what an entity's move comes from; SELF is its own walking.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
