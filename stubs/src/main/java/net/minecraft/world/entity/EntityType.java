// Stand-in for Minecraft's EntityType: a tag for an entity kind; entities are built by their constructors.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>();
}
