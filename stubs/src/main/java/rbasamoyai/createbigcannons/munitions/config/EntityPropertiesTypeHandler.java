// Stand-in for CBC's EntityPropertiesTypeHandler: the munition properties of each entity type, falling back to the handler's defaults.
package rbasamoyai.createbigcannons.munitions.config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.NotNull;

public class EntityPropertiesTypeHandler<T> {
    private final T defaults;
    private final Map<EntityType<?>, T> properties = new HashMap<>();

    public EntityPropertiesTypeHandler(@NotNull T defaults) {
        this.defaults = defaults;
    }

    public @NotNull T getPropertiesOf(EntityType<?> type) {
        return properties.getOrDefault(type, defaults);
    }
}
