// Stand-in for Minecraft's EntityType: an entity kind with its factory and size.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The factory runs without any check; Minecraft's create returns null when the type's required
 * features are not enabled in the level.
 */
public final class EntityType<T extends Entity> {
    /** Players are made by the server, not by this type. */
    public static final EntityType<Player> PLAYER = register("player", (type, level) -> null, 0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final int updateInterval;

    private EntityType(EntityFactory<T> factory, float width, float height, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        // Both types take the builder defaults of tracking range 5 and update interval 3;
        // Minecraft sets its own range and interval for players and for items.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:" + name, new EntityType<>(factory, width, height, 5, 3));
    }

    /** A new entity of this type in the level, not yet added to it. */
    public @Nullable T create(Level level) {
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** The category only decides natural spawning, which the stand-in has none of. */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** The id is only a label for the data fixer in Minecraft; the registry names the type. */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, width, height, clientTrackingRange, updateInterval);
        }
    }
}
