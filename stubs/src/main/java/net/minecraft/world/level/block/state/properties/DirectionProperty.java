// Stand-in for Minecraft's DirectionProperty: an enum property over Direction.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Direction... values) {
        super(name, Arrays.asList(values));
    }

    /**
     * Minecraft also has create overloads taking a Predicate or a Collection; this stub lacks
     * them.
     */
    public static DirectionProperty create(String name) {
        return new DirectionProperty(name, Direction.values());
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, values);
    }
}
